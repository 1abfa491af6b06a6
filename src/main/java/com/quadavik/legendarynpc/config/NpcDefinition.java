package com.quadavik.legendarynpc.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Parsed NPC definition file. */
public class NpcDefinition {

    /**
     * Keys absent from the file keep these initial values, so every field below doubles as the
     * default for a sparse definition.
     */
    public String name = "NPC";
    /** Optional subtitle shown with {@link #name}. Blank/null = no title row. */
    public String title;
    public String category = "";
    public String sign = "";
    /** When true, the floating name is not drawn. */
    @SerializedName("name_hidden") public boolean nameHidden = false;
    /** When true, the floating title is not drawn. */
    @SerializedName("title_hidden") public boolean titleHidden = false;
    /** Extra blocks added to the marker's float height. Negative pulls it down. */
    @SerializedName("marker_offset") public float markerOffset = 0f;
    /** Extra blocks added to {@link #name}'s float height only. */
    @SerializedName("name_offset") public float nameOffset = 0f;
    /** Animation → sound cues. See {@link AnimationSound}. */
    @SerializedName("animation_sounds") public List<AnimationSound> animationSounds = new ArrayList<>();

    public Attributes attributes = new Attributes();
    public Appearance appearance = new Appearance();
    public Triggers triggers = new Triggers();
    public List<Routine> routines = new ArrayList<>();

    /**
     * Parse a time of day into a Minecraft world tick (0..23999), shared by routine windows
     * ("from"/"until") and time triggers ("at"). Accepts the named anchors
     * {@code "sunrise"/"morning"/"day" = 0}, {@code "noon"/"midday" = 6000},
     * {@code "sunset"/"evening"/"night" = 13000}, {@code "midnight" = 18000}, or a raw integer
     * tick, which wraps into 0..23999. Null, blank or unparseable returns {@code fallback}.
     * Examples: {@code parseDayTime("sunset", 0)} = 13000, {@code parseDayTime("12000", 0)} = 12000.
     */
    public static long parseDayTime(String raw, long fallback) {
        if (raw == null) return fallback;
        // Locale.ROOT keeps the anchor-name match independent of the server's default locale.
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.isEmpty()) return fallback;
        if (v.equals("noon") || v.equals("midday")) return 6000L;
        if (v.equals("sunset") || v.equals("evening") || v.equals("night")) return 13000L;
        if (v.equals("midnight")) return 18000L;
        if (v.equals("sunrise") || v.equals("morning") || v.equals("day")) return 0L;
        try {
            // Decimals, suffixed text like "6pm", and integers too large for a long all throw here
            // and fall through to the fallback.
            long t = Long.parseLong(v);
            // Java's % keeps the sign of the dividend, so the value is shifted by a day before the
            // second modulo: -1000 gives 23000 and 25000 gives 1000.
            return ((t % 24000L) + 24000L) % 24000L;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** A named schedule of points. A routine is active only while enabled and holding points;
     *  with both {@code from} and {@code until} set it is further limited to that time window,
     *  otherwise it is active at all times. */
    public static class Routine {
        public String name = "routine";
        public boolean enabled = true;
        /** Time window begin→end, as a time name or raw tick (see {@link #parseDayTime}).
         *  BOTH must be filled to enforce a window — leave either blank and the routine runs all
         *  the time. A window whose begin equals its end is also treated as no window. A window
         *  whose begin is after its end wraps across midnight. */
        public String from = "";
        public String until = "";
        /** cycle · once · pingpong; anything else is treated as cycle. */
        public String loop = "cycle";
        /** Walk speed for this routine's points. */
        public double speed = 1.0;
        public List<RoutinePoint> points = new ArrayList<>();

        /** Begin/end resolved to world ticks once, on first use. */
        private transient boolean windowParsed = false;
        /**
         * False means the routine is active at all times. This is used both for a blank end and
         * for equal ticks.
         */
        private transient boolean windowed = false;
        private transient long fromTick = 0;
        private transient long untilTick = 0;

        /**
         * This runs once per instance. Changing from or until after the first call has no effect,
         * because the resolved ticks are cached.
         */
        private void parseWindow() {
            windowParsed = true;
            windowed = from != null && !from.trim().isEmpty()
                    && until != null && !until.trim().isEmpty();
            if (!windowed) return;
            // A non-blank but unparseable name resolves to 0 rather than disabling the window. For
            // example, from "dusk" until "noon" becomes 0..6000.
            fromTick = NpcDefinition.parseDayTime(from, 0L);
            untilTick = NpcDefinition.parseDayTime(until, 0L);
            // Equal begin/end means no actual window to enforce — run all the time.
            if (fromTick == untilTick) windowed = false;
        }

        /** Blank "from" or "until" means no window — the routine is active at all times. */
        public boolean hasWindow() {
            if (!windowParsed) parseWindow();
            return windowed;
        }

        public boolean activeAt(long dayTime) {
            // A disabled routine, or one with no points, is never active, even inside its window.
            if (!enabled || points == null || points.isEmpty()) return false;
            if (!hasWindow()) return true;   // no window = active at ALL times
            // dayTime may exceed one day or be negative. It is reduced to 0..23999 the same way
            // parseDayTime does.
            long t = ((dayTime % 24000L) + 24000L) % 24000L;
            // The window is half-open: from is included and until is excluded. With from 6000 and
            // until 13000, tick 12999 is active and tick 13000 is not.
            if (fromTick < untilTick) return t >= fromTick && t < untilTick;
            // This is the wrapped case. With from 18000 and until 6000, ticks 18000..23999 and
            // 0..5999 are active.
            return t >= fromTick || t < untilTick;
        }

        /**
         * The value is trimmed and case-insensitive. Null or unknown values yield "cycle", so
         * callers only ever see the three lowercase names.
         */
        public String loopMode() {
            if (loop == null) return "cycle";
            String v = loop.trim().toLowerCase(java.util.Locale.ROOT);
            return (v.equals("pingpong") || v.equals("once")) ? v : "cycle";
        }
    }

    public static class RoutinePoint {
        public double x = 0, y = 0, z = 0;
        /** Ticks to pause at this point before continuing. */
        public int wait = 0;
        public String animation = "";   // animation name to play when arriving at this point
        /**
         * This is a boxed Double so that an absent key stays null, distinct from a real yaw of 0.
         */
        @SerializedName("look_yaw") public Double lookYaw = null;  // horizontal facing on arrival (null = unchanged)
        @SerializedName("do") public List<Map<String, Object>> actions = new ArrayList<>(); // actions fired on arrival
    }

    public static class Attributes {
        @SerializedName("max_health") public double maxHealth = 20;
        public boolean vulnerable = false;
        @SerializedName("looks_at_player") public boolean looksAtPlayer = false;
        public boolean movable = false;
        public boolean gravity = true;
        public boolean invisible = false;
        public boolean untargetable = false;

        public boolean roam = false;
        @SerializedName("roam_speed") public double roamSpeed = 0.25;
        @SerializedName("roam_radius") public int roamRadius = 10;

        public boolean follow = false;
        @SerializedName("follow_radius") public int followRadius = 10;

        public boolean hostile = false;
        @SerializedName("attack_damage") public double attackDamage = 2;
        @SerializedName("hitbox_width") public double hitboxWidth = 0.6;
        @SerializedName("hitbox_height") public double hitboxHeight = 1.95;

        /** Run away for a while whenever the NPC takes a hit. */
        @SerializedName("panic_on_hurt") public boolean panicOnHurt = false;
        /** Fight back against whatever hurt it, using attack_damage. */
        public boolean retaliate = false;

        /** Entity to flee when within avoid_distance. */
        @SerializedName("avoid_entity") public String avoidEntity = "";
        @SerializedName("avoid_distance") public double avoidDistance = 8;
        @SerializedName("avoid_sun") public boolean avoidSun = false;
        /** Entity ids/tags the NPC attacks. */
        @SerializedName("attack_targets") public String attackTargets = "";

        public boolean swim = true;
        @SerializedName("avoid_water") public boolean avoidWater = true;
        @SerializedName("open_doors") public boolean openDoors = false;
        @SerializedName("break_doors") public boolean breakDoors = false;
        @SerializedName("look_around") public boolean lookAround = false;

        @SerializedName("lock_body") public boolean lockBody = false;
        @SerializedName("max_head_yaw") public int maxHeadYaw = 80;
        @SerializedName("chase_speed") public double chaseSpeed = 1.2;

        @SerializedName("climb_ladders") public boolean climbLadders = true;
        /** Max block-heights the NPC may step up without a jump (0.6 = slab, 1.0 = full block). */
        @SerializedName("step_height") public double stepHeight = 0.6;

        @SerializedName("roam_interval") public int roamInterval = 120;

        /** Conditions that, when any matches, hide the NPC. */
        @SerializedName("hidden_if") public List<Map<String, Object>> hiddenIf = new ArrayList<>();
    }

    public static class Appearance {
        public String model = "minecraft:villager";
        /** Skin texture; null = the model's default. */
        public String skin = null;
        /** Animation to loop while idle. */
        public String animation = "idle";
        /** Animation used while walking. */
        @SerializedName("walk_animation") public String walkAnimation = "";
        @SerializedName("animation_controller") public String animationController = "controller";
        // Equipment slots.
        public String helmet = "";
        public String chestplate = "";
        public String leggings = "";
        public String boots = "";
        @SerializedName("main_hand") public String mainHand = "";
        @SerializedName("off_hand") public String offHand = "";
        public String nbt = "";
        public double scale = 1.0;
        public boolean slim = false;
        /** Model-part pose overrides keyed by part name. */
        public Map<String, PosePart> pose = new LinkedHashMap<>();
    }

    public static class PosePart {
        public double x = 0, y = 0, z = 0;
        @SerializedName("offset_x") public double offsetX = 0;
        @SerializedName("offset_y") public double offsetY = 0;
        @SerializedName("offset_z") public double offsetZ = 0;
        public boolean additive = false;
    }

    public static class Triggers {
        @SerializedName("on_first_interact") public List<Map<String, Object>> onFirstInteract = new ArrayList<>();
        @SerializedName("on_interact") public List<Map<String, Object>> onInteract = new ArrayList<>();
        /** Fires when the dialog for an interaction closes. */
        @SerializedName("on_dialog_close") public List<Map<String, Object>> onDialogClose = new ArrayList<>();
        @SerializedName("on_death") public List<Map<String, Object>> onDeath = new ArrayList<>();
        /** Fires whenever the NPC takes damage. */
        @SerializedName("on_hurt") public List<Map<String, Object>> onHurt = new ArrayList<>();
        /**
         * This defaults to null rather than an empty Proximity, so readers must check for null
         * before use.
         */
        @SerializedName("on_proximity") public Proximity onProximity = null;
        /** Events fired when the world time reaches "at". */
        @SerializedName("on_time") public List<TimeTrigger> onTime = new ArrayList<>();
    }

    /** Maps an animation to a sound emitted from the NPC on a repeating schedule. */
    public static class AnimationSound {
        /** Animation the cue listens to. */
        public String animation = "";
        /** Sound emitted from the NPC (e.g. "minecraft:item.trident.hit"). */
        public String sound = "";
        /** Repeat interval in ticks: 10 = every 1/2 sec, 20 = every 1 sec. */
        @SerializedName("period_ticks") public int periodTicks = 20;
        /** Ticks after a playback starts before the schedule begins. */
        @SerializedName("offset_ticks") public int offsetTicks = 0;
    }

    /** Fires its actions whenever the world time hits "at". */
    public static class TimeTrigger {
        /** Time name or raw tick, see {@link NpcDefinition#parseDayTime}. */
        public String at = "night";
        @SerializedName("do") public List<Map<String, Object>> actions = new ArrayList<>();
        /** World tick for {@link #at}; unparseable falls back to 13000. */
        public long tick() {
            // The fallback of 13000 matches "night", so the default at and an unparseable value
            // fire at the same tick.
            return NpcDefinition.parseDayTime(at, 13000L);
        }
    }

    public static class Proximity {
        public double radius = 6;
        public boolean refire = true;
        public boolean repeat = false;
        /** Ticks between repeats. */
        public int cooldown = 200;
        @SerializedName("do") public List<Map<String, Object>> actions = new ArrayList<>();
    }
}
