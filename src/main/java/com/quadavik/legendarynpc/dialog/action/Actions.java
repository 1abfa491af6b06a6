package com.quadavik.legendarynpc.dialog.action;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.ConfigLootManager;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.DialogArgs;
import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.FlagScope;
import com.quadavik.legendarynpc.dialog.ItemMatcher;
import com.quadavik.legendarynpc.dialog.compat.BackpackScanner;
import com.quadavik.legendarynpc.dialog.compat.PlayerGive;
import com.quadavik.legendarynpc.dialog.conditions.Conditions;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.BossMusic;
import com.quadavik.legendarynpc.event.NpcMovingToolEvents;
import com.quadavik.legendarynpc.event.TransformResets;
import com.quadavik.legendarynpc.quest.QuestItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.registries.ForgeRegistries;

/** Type-string registry of the actions a dialog button or trigger can perform. */
public final class Actions {

    /** What the server should do with the dialog after actions run. */
    public static class Outcome {
        /**
         * Set by "open"; ignored when openStart is also set, if the caller checks openStart first.
         */
        public String nextScreen;
        public boolean openStart;
        public boolean close;
        public boolean deny;
        public String denyMessage = "Conditions not met";
        /** Board to open after the actions run. */
        public String openBoard;
        /** Definition id of another NPC to hand the player over to. */
        public String switchNpc;
        /** Screen to open on that NPC. */
        public String switchScreen;
        /** Search range for that NPC. */
        public double switchRange = 16.0;
    }

    @FunctionalInterface
    public interface Act {
        void run(Map<String, Object> args, DialogContext ctx, Outcome out);
    }

    private static final Map<String, Act> REGISTRY = new HashMap<>();

    private Actions() {}

    /**
     * Registering a type again replaces the earlier action.
     */
    public static void register(String type, Act act) {
        REGISTRY.put(type, act);
    }

    /** Parses a sound source name, falling back to neutral. */
    private static SoundSource soundSource(String name) {
        for (SoundSource s : SoundSource.values()) {
            // Compared case-insensitively against each source's name. Unknown names fall back to
            // NEUTRAL.
            if (s.m_12676_().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return SoundSource.NEUTRAL;
    }

    /** Action types that need a player. They are skipped when run without one. */
    private static final Set<String> PLAYER_REQUIRED = Set.of(
            "set_flag", "clear_flag", "add_flag", "open", "open_random", "close", "deny", "open_board",
            "start_counter", "stop_counter",
            "take_item", "give_item", "give_loot", "map", "set_property", "give_quest_item", "take_quest_item");

    /**
     * Counter keys are COUNTER_PREFIX + type + ":" + filter + COUNTER_SPLIT + flag. The flag is
     * always the part after the last split.
     */
    public static final String COUNTER_PREFIX = "__count:";
    public static final String COUNTER_SPLIT = ">";
    /**
     * Pick slots are this prefix plus either "key" or the hash of the screen list.
     */
    public static final String LAST_PICK_PREFIX = "__pick:";

    /** Persistent data keys that transform stores on the entity it spawns. */
    public static final String KILL_FLAG_NAME = "LegendaryNpcKillFlag";
    public static final String KILL_FLAG_OWNER = "LegendaryNpcKillOwner";
    public static final String KILL_FLAG_PLAYER = "LegendaryNpcKillPlayer";
    public static final String KILL_FLAG_RADIUS = "LegendaryNpcKillRadius";
    public static final String KILL_COMMAND = "LegendaryNpcKillCommand";

    /**
     * Accepts one action map or a list of them. Anything else runs nothing and returns a blank
     * Outcome.
     */
    public static Outcome run(Object doField, DialogContext ctx) {
        Outcome out = new Outcome();
        for (Map<String, Object> action : normalize(doField)) {
            String type = DialogArgs.str(action, "type", "");
            Act act = REGISTRY.get(type);
            if (act == null) {
                LegendaryNPC.LOG.warn("Unknown dialog action type '{}'", type);
                continue;
            }
            // Skipping here also drops any delayed copy, because the delay is read further down.
            if (!ctx.hasPlayer() && PLAYER_REQUIRED.contains(type)) {
                // Checked before any delay, so delayed copies are skipped as well.
                LegendaryNPC.LOG.warn("Action '{}' needs a player and was skipped (triggered without one)", type);
                continue;
            }
            // Delays are read after the player check but before "if", so a delayed entry's
            // conditions are tested when its timer fires, not now.
            int delay = DialogArgs.integer(action, "delay", 0);
            if (delay > 0) {
                // Defer the whole entry, including its "if", to a timer.
                Map<String, Object> copy = new HashMap<>(action);
                // Without removing "delay", the copy would reschedule itself again each time it
                // ran and never execute.
                copy.remove("delay");
                // -1 stands for "no NPC" when the entry is handed to the timer.
                int npcId = ctx.npc != null ? ctx.npc.m_19879_() : -1;
                DialogTimers.schedule(ctx.player, ctx.definitionId, npcId, List.of(copy), delay);
                continue;
            }
            if (!passes(action, ctx)) {
                continue;
            }
            // Entries run in list order on one shared Outcome, so a later "open", "deny" or
            // "open_board" overwrites what an earlier one set.
            act.run(action, ctx, out);
        }
        return out;
    }

    /** Optional "if": a single condition or a list of conditions, tested together. */
    private static boolean passes(Map<String, Object> action, DialogContext ctx) {
        Object raw = action.get("if");
        if (raw == null) {
            return true;
        }
        List<Map<String, Object>> conditions = new ArrayList<>();
        if (raw instanceof Map<?, ?> single) {
            conditions.add((Map<String, Object>) single);
        } else if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    conditions.add((Map<String, Object>) m);
                }
            }
        }
        // An "if" that is neither a map nor a list, or a list with no maps in it, counts as no
        // condition, and the action runs.
        if (conditions.isEmpty()) {
            return true;
        }
        if (!ctx.hasPlayer()) {
            LegendaryNPC.LOG.warn("Action '{}' has conditions but was triggered without a player, skipped",
                    DialogArgs.str(action, "type", ""));
            // A real condition cannot be judged without a player, so the action is skipped rather
            // than run.
            return false;
        }
        return Conditions.testAll(conditions, ctx);
    }

    /** Reads the "screens" list of open_random into parallel screen and weight lists. */
    private static void readScreens(Object raw, List<String> screens, List<Integer> weights) {
        // In the string form every name has weight 1 and blank parts are dropped, so "a, ,b" gives
        // two screens.
        if (raw instanceof String s) {
            for (String part : s.split(",")) {
                String name = part.trim();
                if (!name.isEmpty()) {
                    screens.add(name);
                    weights.add(1);
                }
            }
            return;
        }
        if (!(raw instanceof List<?> list)) {
            return;
        }
        for (Object entry : list) {
            if (entry instanceof String s) {
                String name = s.trim();
                if (name.isEmpty()) {
                    continue;
                }
                screens.add(name);
                weights.add(1);
            } else if (entry instanceof Map<?, ?> m) {
                Object name = m.get("screen");
                if (!(name instanceof String s) || s.trim().isEmpty()) {
                    continue;
                }
                Object weight = m.get("weight");
                // Numbers are truncated and strings are parsed as decimals and truncated, so "2.9"
                // gives 2. An unparsable string falls back to 1, and negatives are stored as 0.
                int w = 1;
                if (weight instanceof Number n) {
                    w = n.intValue();
                } else if (weight instanceof String ws) {
                    try {
                        w = (int) Double.parseDouble(ws.trim());
                    } catch (NumberFormatException ignored) {
                        w = 1;
                    }
                }
                screens.add(s.trim());
                weights.add(Math.max(0, w));
            }
        }
    }

    /** Player flag that remembers which screen of open_random was shown last, for no_repeat. */
    private static String pickKey(Map<String, Object> args, List<String> screens) {
        String explicit = DialogArgs.str(args, "key", "");
        if (!explicit.isEmpty()) {
            return explicit;
        }
        // Derived from the names in list order, so the same list always maps to the same slot.
        // Renaming, adding or reordering screens gives a new slot, and the remembered pick starts
        // over.
        return Integer.toUnsignedString(String.join("|", screens).hashCode(), 36);
    }

    private static List<Map<String, Object>> normalize(Object doField) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (doField instanceof Map<?, ?> m) {
            out.add((Map<String, Object>) m);
        } else if (doField instanceof List<?> list) {
            for (Object o : list) {
                // Entries that are not maps are dropped without a warning.
                if (o instanceof Map<?, ?> m) {
                    out.add((Map<String, Object>) m);
                }
            }
        }
        return out;
    }

    static {
        /*
            Sets a progress flag to a value. The default value is 1.
            "expires_in" above 0 makes the flag expire after that time.
            {
                "type": "set_flag",
                "flag": "met_npc",
                "value": 6,
                "expires_in": 30
            },
        */
        register("set_flag", (a, ctx, out) -> {
        String owner = FlagScope.owner(a, ctx);
        String flag = DialogArgs.str(a, "flag", "");
        int value = DialogArgs.integer(a, "value", 1);
        int expiresIn = DialogArgs.integer(a, "expires_in", 0);
        // An "expires_in" of 0 or below stores a flag that does not expire.
        if (expiresIn > 0) {
            NpcProgress.setFlagFor(ctx.player, owner, flag, value, expiresIn);
        } else {
            NpcProgress.setFlag(ctx.player, owner, flag, value);
        }
    });

        /*
            Resets a progress flag back to 0.
            {
                "type": "clear_flag",
                "flag": "frod_dead"
            },
        */
        register("clear_flag", (a, ctx, out) ->
                NpcProgress.setFlag(ctx.player, FlagScope.owner(a, ctx), DialogArgs.str(a, "flag", ""), 0));

        /*
            Adds "value" to a progress flag.
            The default step is +1.
            A negative number will decrement the flag value.
            {
                "type": "add_flag",
                "flag": "mat_progress",
                "value": 1
            },
        */
        register("add_flag", (a, ctx, out) -> NpcProgress.addFlag(ctx.player, FlagScope.owner(a, ctx),
                DialogArgs.str(a, "flag", ""), DialogArgs.integer(a, "value", 1)));

        /*
            {
                "type": "command",
                "command": "say A Chosen One has been found, woah!",
                "as": "player"
            },
            Runs a server command at permission level 2 with its output suppressed.
            The "as" field determines the command source.
            "player" (the default) runs it as the player, or as the NPC when there is no player.
            "npc" runs it as the NPC, or as the player when there is no NPC.
        */
        register("command", (a, ctx, out) -> {
            String command = DialogArgs.str(a, "command", "");
            if (command.isEmpty()) {
                return;
            }
            String as = DialogArgs.str(a, "as", "player");
            CommandSourceStack source;
            // This parses as (not "npc" and a player exists) or no NPC exists. So "player" with no
            // player but an NPC falls through to the NPC branch, and "npc" with no NPC falls back
            // to the player.
            if (!as.equalsIgnoreCase("npc") && ctx.player != null || ctx.npc == null) {
                // Only reached with neither a player nor an NPC, so there is no entity to build a
                // source from.
                if (ctx.player == null) {
                    return;
                }
                source = ctx.player.m_20203_().m_81325_(2).m_81324_();
            } else {
                source = ctx.npc.m_20203_().m_81325_(2).m_81324_();
            }
            MinecraftServer server = ctx.server();
            if (server != null) {
                server.m_129892_().m_230957_(source, command);
            }
        });

        /*
            Replaces this NPC with a freshly spawned entity of "entity" at the same position and facing.
            {
                "type": "transform",
                "entity": "minecraft:cow",
                "health": 10,
                "name": "Guardian",
                "on_transform": "say I have changed!",
                "kill_flag": "transformed_npc_kill",
                "kill_command": "say The guardian has been vanquished!",
                "kill_radius": 100,
                "reset": true,
                "reset_radius": 100,
                "reset_delay": 20,
                "reset_command": "say The guardian has returned to their form!",
                "music": "minecraft:music.dragon",
                "music_radius": 48
            },
            "health" above 0 sets the max health and health of a living form.
            "name" gives the form a visible custom name.
            "kill_flag" and "kill_command" are stored on the form together with the flag owner,
            the triggering player and "kill_radius".
            "reset" arms a reset of the form back into this NPC. It needs "reset_radius" (or "kill_radius") above 0.
            "reset_delay" defaults to 100 ticks.
            "music" arms boss music around the form, "music_radius" defaults to 48.
            "on_transform" is a command run as the new form after it has spawned.
         */
        register("transform", (a, ctx, out) -> {
            String entityId = DialogArgs.str(a, "entity", "");
            ResourceLocation typeId = new ResourceLocation(entityId);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(typeId)
                    ? ForgeRegistries.ENTITY_TYPES.getValue(typeId) : null;
            if (type == null) {
                LegendaryNPC.LOG.warn("transform: unknown entity {}", entityId);
                return;
            }
            // Checked after the entity lookup, so an unknown entity id is logged even when the
            // context has no NPC.
            if (!(ctx.npc instanceof NpcEntity npc) || !(npc.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            Entity fresh = type.m_20615_(level);
            if (fresh == null) {
                LegendaryNPC.LOG.warn("transform: could not create {}", entityId);
                return;
            }

            fresh.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), npc.m_146908_(), npc.m_146909_());
            fresh.m_5616_(npc.m_146908_());
            if (fresh instanceof Mob mob) {
                mob.f_20883_ = npc.m_146908_();
                mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
                mob.m_21530_();
            }

            double health = DialogArgs.dbl(a, "health", 0);
            // Max health is set first so the new health value is not held under the old maximum.
            if (health > 0 && fresh instanceof LivingEntity living) {
                AttributeInstance max = living.m_21051_(Attributes.f_22276_);
                if (max != null) {
                    max.m_22100_(health);
                }
                living.m_21153_((float) health);
            }

            String name = DialogArgs.str(a, "name", "");
            if (!name.isEmpty()) {
                fresh.m_6593_(Component.m_237113_(name));
                fresh.m_20340_(true);
            }

            String killFlag = DialogArgs.str(a, "kill_flag", "");
            String killCommand = DialogArgs.str(a, "kill_command", "");
            // Both strings are stored even when only one is set, so the empty one reads back as
            // "".
            if (!killFlag.isEmpty() || !killCommand.isEmpty()) {
                CompoundTag data = fresh.getPersistentData();
                data.m_128359_(KILL_FLAG_NAME, killFlag);
                data.m_128359_(KILL_COMMAND, killCommand);
                data.m_128359_(KILL_FLAG_OWNER, FlagScope.owner(a, ctx));
                // Without a player, no player id is written and only the owner identifies who the
                // kill counts for.
                if (ctx.player != null) {
                    data.m_128362_(KILL_FLAG_PLAYER, ctx.player.m_20148_());
                }
                data.m_128347_(KILL_FLAG_RADIUS, DialogArgs.integer(a, "kill_radius", 0));
            }

            if (DialogArgs.bool(a, "reset", false)) {
                // "reset_radius" falls back to "kill_radius", so one radius can serve both.
                int range = DialogArgs.integer(a, "reset_radius", DialogArgs.integer(a, "kill_radius", 0));
                if (range > 0) {
                    CompoundTag definition = new CompoundTag();
                    // The reset is armed only when the NPC reports that it wrote its data into the
                    // tag. Otherwise there is nothing to rebuild it from.
                    if (npc.m_20086_(definition)) {
                        TransformResets.arm(fresh, definition, range,
                                DialogArgs.integer(a, "reset_delay", 100),
                                DialogArgs.str(a, "reset_command", ""));
                    }
                } else {
                    LegendaryNPC.LOG.warn("transform: reset needs reset_radius or kill_radius above 0");
                }
            }

            String music = DialogArgs.str(a, "music", "");
            if (!music.isEmpty()) {
                BossMusic.arm(fresh, music, DialogArgs.dbl(a, "music_radius", 48.0));
            }

            // Kill data, reset and music are all attached before the form is added to the level.
            // The NPC is removed only after the form exists.
            level.m_7967_(fresh);
            npc.m_146870_();

            // Runs as the new form after it has spawned.
            String onTransform = DialogArgs.str(a, "on_transform", "");
            if (!onTransform.isEmpty()) {
                MinecraftServer server = ctx.server();
                if (server != null) {
                    server.m_129892_().m_230957_(fresh.m_20203_().m_81325_(2).m_81324_(), onTransform);
                }
            }
        });

        /*
            {
                "type": "set_entity",
                "property": "damage",
                "value": "2.6"
            },
            Sets a runtime setting on this NPC.
            "property" is the setting name, eg "roam_radius".
            "value" of "true"/"false" becomes a boolean, a number becomes a double
            (except for "routine"), anything else a string.
        */
        register("set_entity", (a, ctx, out) -> {
            String property = DialogArgs.str(a, "property", "");
            if (property.isEmpty() || !(ctx.npc instanceof NpcEntity npc)) {
                return;
            }
            String raw = DialogArgs.str(a, "value", "").trim();
            boolean ok;
            // Checked before "routine", so a routine value of "true" or "false" still becomes a
            // boolean. Double.parseDouble also accepts "NaN" and "Infinity", which are passed on
            // as numbers.
            if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) {
                ok = npc.setLiveProperty(property, raw.equalsIgnoreCase("true"));
            } else if (property.equals("routine")) {
                ok = npc.setLiveProperty(property, raw);
            } else {
                try {
                    ok = npc.setLiveProperty(property, Double.parseDouble(raw));
                } catch (NumberFormatException notANumber) {
                    ok = npc.setLiveProperty(property, raw);
                }
            }
            // The moving tool is refreshed only when the property was actually accepted.
            if (!ok) {
                LegendaryNPC.LOG.warn("set_entity: cannot set {} to {}", property, raw);
            } else if ((property.equals("roam") || property.equals("roam_radius")) && ctx.player != null) {
                // Roam changes refresh the player's moving tool selection.
                NpcMovingToolEvents.refreshSelection(ctx.player);
            }
        });

        /*
            {
                "type": "set_block",
                "block": "minecraft:stone",
                "replace": "minecraft:air",
                "range": 4,
                "height": 1,
                "count": 1
            },
            Sets "block" at up to "count" random positions near the NPC (or the player without one).
            Scans a box of "range" horizontally and "height" vertically (each at most 32)
            for blocks matching "replace", or air when "replace" is left out.
        */
        register("set_block", (a, ctx, out) -> {
            Block target = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(DialogArgs.str(a, "block", "")));
            if (target == null) {
                LegendaryNPC.LOG.warn("set_block: unknown block {}", DialogArgs.str(a, "block", ""));
                return;
            }
            String replaceId = DialogArgs.str(a, "replace", "");
            Block only = null;
            if (!replaceId.isEmpty()) {
                only = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(replaceId));
                if (only == null) {
                    LegendaryNPC.LOG.warn("set_block: unknown replace block {}", replaceId);
                    return;
                }
            }
            // Range and height are clamped to 0..32, so the box is at most 65 × 65 × 65 blocks.
            // The defaults, range 4 and height 1, scan 9 × 3 × 9 = 243 positions.
            int range = Math.max(0, Math.min(32, DialogArgs.integer(a, "range", 4)));
            int height = Math.max(0, Math.min(32, DialogArgs.integer(a, "height", 1)));
            // "count" of 0 or below still places one block.
            int count = Math.max(1, DialogArgs.integer(a, "count", 1));
            ServerLevel level = ctx.level();
            if (level == null) {
                return;
            }
            BlockPos center = ctx.npc != null ? ctx.npc.m_20183_() : ctx.player.m_20183_();
            List<BlockPos> candidates = new ArrayList<>();
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-range, -height, -range),
                    center.m_7918_(range, height, range))) {
                BlockState state = level.m_8055_(pos);
                // With "replace" set, only that block is replaced. Without it, only air is
                // replaced.
                if (only != null ? !state.m_60713_(only) : !state.m_60795_()) {
                    continue;
                }
                // Each candidate is stored as its own copy, because the box iteration may reuse
                // one mutable position for every step.
                candidates.add(pos.m_7949_());
            }
            if (candidates.isEmpty()) {
                return;
            }
            for (int placed = 0; placed < count && !candidates.isEmpty(); placed++) {
                // Removing the chosen index means a position is never picked twice. Placement
                // stops early when there are fewer candidates than "count".
                BlockPos pos = candidates.remove(level.f_46441_.m_188503_(candidates.size()));
                level.m_7731_(pos, target.m_49966_(), 3);
            }
        });

        /*
            {
                "type": "timer",
                "ticks": 40,
                "do": [
                    {
                        "type": "command",
                        "command": "say Ha, time's up!"
                    }
                ]
            }
            Runs the "do" actions after "ticks" ticks (default 20) for the same player, NPC and definition.
        */
        register("timer", (a, ctx, out) -> {
        // "ticks" is passed on as written. The body may be a single action or a list, and is
        // handed over unchanged.
        int ticks = DialogArgs.integer(a, "ticks", 20);
        Object body = a.get("do");
        // A timer with no "do" schedules nothing.
        if (body == null) {
            return;
        }
        int entityId = ctx.npc != null ? ctx.npc.m_19879_() : -1;
        DialogTimers.schedule(ctx.player, ctx.definitionId, entityId, body, ticks);
    });

        /*
            Opens another screen.
            Leave "screen" out to open the start screen.
            {
                "type": "open",
                "screen": "posture_correction"
            }
            Give "npc" to hand the player over to a different NPC definition id.
            "self" or the current id opens a screen on this NPC.
            "npc_range" defaults to 16.
            {
                "type": "open",
                "screen": "first_meeting",
                "npc": "other_npc",
                "npc_range": 8
            },
        */
        register("open", (a, ctx, out) -> {
            String other = DialogArgs.str(a, "npc", "").trim();
            // A different definition id hands over to that NPC and returns, so "screen" then names
            // a screen on the other NPC.
            if (!other.isEmpty() && !"self".equalsIgnoreCase(other) && !other.equals(ctx.definitionId)) {
                out.switchNpc = other;
                out.switchScreen = DialogArgs.str(a, "screen", "");
                out.switchRange = DialogArgs.dbl(a, "npc_range", 16.0);
                return;
            }
            String screen = DialogArgs.str(a, "screen", "").trim();
            // A blank "screen" opens the start screen instead of a named one.
            if (screen.isEmpty()) {
                out.openStart = true;
            } else {
                out.nextScreen = screen;
            }
        });

        /*
            Opens one of several screens, picked at random by weight.
            {
                "type": "open_random",
                "screens": [
                    { "screen": "hu_iron", "weight": 5 },
                    { "screen": "hu_copper", "weight": 25 },
                    "hu_empty",
                    { "screen": "hu_charcoal", "weight": 3 }
                ],
                "no_repeat": true
            } // Weight defaults to 1.
            "screens" may also be a comma separated string.
            "no_repeat" leaves out the screen this player got last time, unless nothing else has weight.
            When every option has zero weight, nothing is opened.
            "key" names the slot that remembers the last pick.
            Without "key" the slot is derived from the list of screen names.
        */
        register("open_random", (a, ctx, out) -> {
            List<String> screens = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            readScreens(a.get("screens"), screens, weights);
            if (screens.isEmpty()) {
                LegendaryNPC.LOG.warn("open_random: no screens listed");
                return;
            }
            String owner = FlagScope.owner(a, ctx);
            // With one screen there is nothing to alternate with, so no_repeat is ignored and no
            // pick is remembered.
            boolean reroll = DialogArgs.bool(a, "no_repeat", false) && screens.size() > 1;
            String pickKey = null;
            int skip = -1;
            if (reroll) {
                pickKey = LAST_PICK_PREFIX + pickKey(a, screens);
                // Stored 1-based so 0 keeps meaning that this has never been rolled.
                skip = NpcProgress.getFlag(ctx.player, owner, pickKey) - 1;
            }
            int total = 0;
            for (int i = 0; i < screens.size(); i++) {
                if (i != skip) {
                    total += Math.max(0, weights.get(i));
                }
            }
            // Reached when every screen except the skipped one has weight 0. The totals are
            // recounted with nothing skipped.
            if (total <= 0) {
                // Only the remembered screen had weight, so allow it again.
                skip = -1;
                total = 0;
                for (int w : weights) {
                    total += Math.max(0, w);
                }
            }
            // Every weight is 0, so nothing can be rolled and no screen opens.
            if (total <= 0) {
                return;
            }
            // Walks the cumulative weights. With weights 5, 25, 1 and 3 the total is 34; a roll of
            // 7 leaves 2 after the first entry and -23 after the second, so index 1 is picked. A
            // weight of 0 never takes the roll below 0, so that entry is never chosen.
            int roll = ctx.player.m_217043_().m_188503_(total);
            int picked = -1;
            for (int i = 0; i < screens.size(); i++) {
                if (i == skip) {
                    continue;
                }
                roll -= Math.max(0, weights.get(i));
                if (roll < 0) {
                    picked = i;
                    break;
                }
            }
            if (picked < 0) {
                return;
            }
            if (pickKey != null) {
                // Stored as picked + 1 to match the 1-based read above.
                NpcProgress.setFlag(ctx.player, owner, pickKey, picked + 1);
            }
            out.nextScreen = screens.get(picked);
        });

        // "close": {"type": "close"}
        register("close", (a, ctx, out) -> out.close = true);

        /*
            Denies the player with a message.
            "message" defaults to "Conditions not met".
            {"type": "deny", "message": "You are missing an item."}
        */
        register("deny", (a, ctx, out) -> {
            out.deny = true;
            // Uses the same default text as Outcome, so a "deny" with no message reads like one
            // that was never given text.
            out.denyMessage = DialogArgs.str(a, "message", "Conditions not met");
        });

        // {"type": "open_board", "board": "herbalist_board"}
        register("open_board", (a, ctx, out) -> out.openBoard = DialogArgs.str(a, "board", null));

        /*
            Sets an animation on the NPC.
            {
                "type": "play_animation",
                "animation": "wave",
                "controller": "tool",
                "revert": "idle",
                "revert_after": 14
            }
            "controller" names the animation controller.
            "revert" names the animation to set "revert_after" ticks later on the same controller.
        */
        register("play_animation", (a, ctx, out) -> {
            if (!(ctx.npc instanceof NpcEntity npc)) {
                return;
            }
            String animation = DialogArgs.str(a, "animation", "");
            String controller = DialogArgs.str(a, "controller", "");
            // The key is per NPC entity, so any later play_animation on the same NPC cancels a
            // revert that is still pending. The revert entry carries no "revert" of its own, so it
            // schedules nothing further.
            String key = "anim:" + npc.m_19879_();
            DialogTimers.cancel(key); // A new animation cancels the pending revert
            npc.setAnimation(animation, controller);
            String revert = DialogArgs.str(a, "revert", "");
            int after = DialogArgs.integer(a, "revert_after", 0);
            if (!revert.isEmpty() && after > 0) {
                Map<String, Object> back = new HashMap<>();
                back.put("type", "play_animation");
                back.put("animation", revert);
                back.put("controller", controller);
                // Scheduled under the cancel key so a newer animation can drop it before it fires.
                DialogTimers.schedule(ctx.player, ctx.definitionId, npc.m_19879_(), List.of(back), after, key);
            }
        });

        /*
            Plays a sound with a pitch between 0.9 and 1.1.
            {
                "type": "play_sound",
                "sound": "minecraft:block.note_block.harp",
                "volume": 0.6,
                "chance": 0.4,
                "source": "ambient",
                "private": true
            }
            "sound" is the one required. Any sound event id.
            "chance" is the odds to play the sound, which defaults to 1, so always.
            "volume" defaults to 1.
            "source" defaults to "neutral".
            "private" makes the sound go to the player only.
            Sounds from the NPC's position, or the player's when there is no NPC.
        */
        register("play_sound", (a, ctx, out) -> {
            double chance = DialogArgs.dbl(a, "chance", 1.0);
            // A chance of 1 or more skips the draw. A chance of 0 never plays, because the draw is
            // never below 0. With 0.4, about 4 calls in 10 play.
            if (chance < 1.0 && ctx.random().m_188500_() >= chance) {
                return;
            }
            String id = DialogArgs.str(a, "sound", "");
            if (id.isEmpty()) {
                return;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(id.trim());
            // Malformed ids are rejected here, so the holder lookup below only sees valid
            // locations.
            if (rl == null) {
                LegendaryNPC.LOG.warn("play_sound: invalid sound id '{}'", id);
                return;
            }
            // An id that is not registered still builds a direct holder.
            Holder<SoundEvent> sound = ForgeRegistries.SOUND_EVENTS.getHolder(rl)
                    .orElseGet(() -> Holder.m_205709_(SoundEvent.m_262824_(rl)));
            float volume = (float) DialogArgs.dbl(a, "volume", 1.0);
            // Gives a pitch from 0.9 up to, but not including, 1.1.
            float pitch = 0.9f + ctx.random().m_188501_() * 0.2f;
            SoundSource source = soundSource(DialogArgs.str(a, "source", "neutral"));
            Entity anchor = ctx.npc != null ? ctx.npc : ctx.player;
            ServerLevel level = ctx.level();
            if (anchor == null || level == null) {
                return;
            }
            long seed = level.m_213780_().m_188505_();
            // "private" with no player falls back to playing the sound for everyone nearby.
            if (DialogArgs.bool(a, "private", false) && ctx.player != null) {
                ctx.player.f_8906_.m_9829_(new ClientboundSoundPacket(sound, source, anchor.m_20185_(),
                        anchor.m_20186_(), anchor.m_20189_(), volume, pitch, seed));
            } else {
                level.m_262808_(null, anchor.m_20185_(), anchor.m_20186_(), anchor.m_20189_(), sound, source, volume, pitch, seed);
            }
        });

        /*
            {
                "type": "start_counter",
                "flag": "mat_progress",
                "count_type": "kill",
                "filter": "twilightforest:naga",
                "reset": true
            },
            Starts counting kills or block breaks matching "filter" (default "*") into "flag" for this player.
            "count_type" is "kill" (default) or "block".
            "reset" (default true) sets the flag back to 0 first.
            Stays on until stop_counter.
        */
        register("start_counter", (a, ctx, out) -> {
            String flag = DialogArgs.str(a, "flag", "");
            if (flag.isEmpty()) {
                return;
            }
            String type = DialogArgs.str(a, "count_type", "kill").toLowerCase(Locale.ROOT);
            if (!type.equals("kill") && !type.equals("block")) {
                return;                                 // only kill and block counters exist
            }
            String filter = DialogArgs.str(a, "filter", "*");
            if (DialogArgs.bool(a, "reset", true)) {
                // Counters always live under this NPC definition, not under the scope that
                // FlagScope would give other flag actions.
                NpcProgress.setFlag(ctx.player, ctx.definitionId, flag, 0);
            }
            // Only one counter per flag: stop any others that already aim at it.
            for (String key : NpcProgress.allFlags(ctx.player, ctx.definitionId).keySet()) {
                // Counter keys look like "__count:kill:twilightforest:naga>mat_progress". Matching
                // on ">" plus the flag finds every counter that feeds this flag, whatever its type
                // or filter.
                if (key.startsWith(COUNTER_PREFIX) && key.endsWith(COUNTER_SPLIT + flag)) {
                    // Stopped counters are set to 0 rather than removed. Anything reading these
                    // keys must treat 0 as off.
                    NpcProgress.setFlag(ctx.player, ctx.definitionId, key, 0);
                }
            }
            NpcProgress.setFlag(ctx.player, ctx.definitionId,
                    COUNTER_PREFIX + type + ":" + filter + COUNTER_SPLIT + flag, 1);
        });

        // {"type": "stop_counter", "flag": "mat_progress"} // Stops the counters feeding this flag.
        register("stop_counter", (a, ctx, out) -> {
            String flag = DialogArgs.str(a, "flag", "");
            if (flag.isEmpty()) {
                return;
            }
            for (String key : NpcProgress.allFlags(ctx.player, ctx.definitionId).keySet()) {
                if (key.startsWith(COUNTER_PREFIX) && key.endsWith(COUNTER_SPLIT + flag)) {
                    // Uses the same key match as start_counter, so both must agree on the counter
                    // key format.
                    NpcProgress.setFlag(ctx.player, ctx.definitionId, key, 0);
                }
            }
        });

        /*
            Removes "count" items matching "item" from the player.
            "same_item" takes them all from a single item type that matches.
        */
        register("take_item", (a, ctx, out) -> {
            Predicate<ItemStack> match = ItemMatcher.forId(DialogArgs.str(a, "item", ""));
            // An item id with no matcher takes nothing.
            if (match == null) {
                return;
            }
            int count = DialogArgs.integer(a, "count", 1);
            if (DialogArgs.bool(a, "same_item", false)) {
                // Picks one item type able to cover "count" on its own. Nothing is taken if none
                // exists.
                Item best = BackpackScanner.bestSameItem(ctx.player, match, count);
                if (best == null) {
                    return;
                }
                // Takes only that one item type, even if other items also match.
                BackpackScanner.take(ctx.player, s -> s.m_150930_(best), count);
            } else {
                BackpackScanner.take(ctx.player, match, count);
            }
        });

        /*
            Gives items to the player through PlayerGive, split into full stacks.
            {
                "type": "give_item",
                "item": "minecraft:bread",
                "count": 2
            },
        */
        register("give_item", (a, ctx, out) -> {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(DialogArgs.str(a, "item", "")));
            if (item == null) {
                return;
            }
            int remaining = DialogArgs.integer(a, "count", 1);
            while (remaining > 0) {
                // Splits into stacks of the item's own maximum. A count of 100 bread gives 64 and
                // then 36. A count of 0 or below gives nothing.
                int stack = Math.min(remaining, item.m_41459_());
                PlayerGive.give(ctx.player, new ItemStack(item, stack));
                remaining -= stack;
            }
        });

        /*
            {
                "type": "give_quest_item",
                "item": "ring",
                "count": 1
            },
            Gives a quest item from this NPC.
        */
        register("give_quest_item", (a, ctx, out) -> QuestItems.give(
                ctx.player, DialogArgs.str(a, "item", ""), DialogArgs.integer(a, "count", 1),
                ctx.npc, ctx.definitionId));

        /*
            {
                "type": "take_quest_item",
                "item": "ring",
                "count": 1,
                "all": true
            },
            Takes quest items. "all" takes every one instead of "count".
        */
        register("take_quest_item", (a, ctx, out) -> QuestItems.take(
                ctx.player, DialogArgs.str(a, "item", ""),
                DialogArgs.bool(a, "all", false) ? -1 : DialogArgs.integer(a, "count", 1),
                ctx.npc, ctx.definitionId));

        /*
            {
                "type": "give_loot",
                "table": "rewards"
            },
            Rolls a config loot table of this NPC and gives the drops to the player.
        */
        register("give_loot", (a, ctx, out) -> {
            String table = DialogArgs.str(a, "table", "");
            if (table.isEmpty()) {
                return;
            }
            LootTable loot = ConfigLootManager.get(ctx.definitionId, table);
            // Tables are looked up per definition, so the same table name can differ between NPCs.
            if (loot == null) {
                LegendaryNPC.LOG.warn("give_loot: unknown config loot table '{}'", table);
                return;
            }
            LootParams params = new LootParams.Builder(ctx.player.m_284548_())
                    .m_287286_(LootContextParams.f_81455_, ctx.player)
                    .m_287286_(LootContextParams.f_81460_, ctx.player.m_20182_())
                    .m_287239_(ctx.player.m_36336_())                        // luck
                    .m_287235_(LootContextParamSets.f_81416_);
            for (ItemStack drop : loot.m_287195_(params)) {
                PlayerGive.give(ctx.player, drop);
            }
        });

        /*
            Gives the player a map to the nearest matching structure within "radius" (default 100).
            The target is "map" or "structure": a structure id or a #tag.
            {
                "type": "map",
                "structure": "#on_map",
                "radius": 400,
                "name": "§6Strange map found",
                "skip_known": true
            },
         */
        register("map", (a, ctx, out) -> {
            // "map" wins over "structure" when both are given.
            String target = DialogArgs.str(a, "map", DialogArgs.str(a, "structure", ""));
            if (target.isEmpty()) {
                return;
            }
            int radius = DialogArgs.integer(a, "radius", 100);
            boolean skipKnown = DialogArgs.bool(a, "skip_known", true);
            String name = DialogArgs.str(a, "name", "");
            ServerLevel level = ctx.player.m_284548_();
            Registry<Structure> reg = level.m_9598_().m_175515_(Registries.f_256944_);
            HolderSet<Structure> targets = null;
            // The "#" marks a tag. A plain id is tried as a structure first and then as a tag of
            // the same name.
            String tag = target.startsWith("#") ? target.substring(1) : target;
            ResourceLocation rl = ResourceLocation.m_135820_(tag);
            if (rl == null) {
                return;
            }
            if (!target.startsWith("#")) {
                var holder = reg.m_203636_(ResourceKey.m_135785_(Registries.f_256944_, rl));
                if (holder.isPresent()) {
                    targets = HolderSet.m_205809_(holder.get());
                }
            }
            if (targets == null) {
                var tagged = reg.m_203431_(TagKey.m_203882_(Registries.f_256944_, rl));
                if (tagged.isPresent()) {
                    targets = tagged.get();
                }
            }
            if (targets == null) {
                LegendaryNPC.LOG.warn("map action: unknown structure or tag {}", target);
                return;
            }
            var found = level.m_7726_().m_8481_().m_223037_(level, targets,
                    ctx.player.m_20183_(), radius, skipKnown);
            // Nothing was found within "radius", so no map is given.
            if (found == null) {
                LegendaryNPC.LOG.warn("map action: no structure {} found near player", target);
                return;
            }
            BlockPos pos = found.getFirst();
            ItemStack map = MapItem.m_42886_(level, pos.m_123341_(), pos.m_123343_(), (byte) 2, true, true);
            MapItem.m_42850_(level, map);
            MapItemSavedData.m_77925_(map, pos, "+", MapDecoration.Type.RED_X);
            if (!name.isEmpty()) {
                map.m_41714_(Component.m_237113_(name));
            }
            PlayerGive.give(ctx.player, map);
        });

        /*
            Changes a property of this NPC's definition and reapplies the definition to the NPC.
            "path" is read when "property" is left out.
            {
                "type": "set_property",
                "property": "xyz",
                "value": 10
            }
         */
        register("set_property", (a, ctx, out) -> {
            // "property" wins when both it and "path" are given.
            String property = DialogArgs.str(a, "property", DialogArgs.str(a, "path", ""));
            if (property.isEmpty()) {
                return;
            }
            // The NPC is reapplied only when the definition really changed and the context has an
            // NpcEntity.
            boolean changed = NpcDefinitionManager.setProperty(ctx.definitionId, property, a.get("value"));
            if (changed && ctx.npc instanceof NpcEntity npc) {
                NpcDefinition def = NpcDefinitionManager.get(ctx.definitionId);
                if (def != null) {
                    npc.applyDefinition(def);
                }
            }
        });

        /*
            Moves the player or the NPC.
            {
                "type": "teleport",
                "target": "player",
                "dimension": "minecraft:the_end",
                "x": 0, "y": 100, "z": 0,
                "remember": "pre_end"
            }
            "target": "npc" moves the NPC instead of the player.
            "x", "y", "z", "yaw" and "pitch" default to the subject's own values.
            "relative" makes "x", "y" and "z" offsets from where the subject stands.
            "remember" saves the player's position in a named slot before the move.
            "return" sends the player back to a saved slot instead; "clear": false keeps the slot.
        */
        register("teleport", (a, ctx, out) -> {
        String targetName = DialogArgs.str(a, "target", "player").trim().toLowerCase(Locale.ROOT);
        // Any target other than "npc" moves the player.
        Entity subject = targetName.equals("npc") ? ctx.npc : ctx.player;
        if (subject == null) {
            LegendaryNPC.LOG.warn("teleport: no {} available", targetName);
            return;
        }
        ServerLevel here = ctx.level();
        if (here == null) {
            return;
        }

        // "return" is handled before everything else, and dimension, coordinates and "remember"
        // are then ignored.
        String returnSlot = DialogArgs.str(a, "return", "").trim();
        if (!returnSlot.isEmpty()) {
            if (subject instanceof ServerPlayer player) {
                if (!TeleportSlots.returnTo(player, returnSlot, DialogArgs.bool(a, "clear", true))) {
                    LegendaryNPC.LOG.warn("teleport: no saved position '{}' for {}", returnSlot,
                            player.m_7755_().getString());
                }
            } else {
                LegendaryNPC.LOG.warn("teleport: return only works for players");
            }
            return;
        }

        ServerLevel destination = here;
        String dimension = DialogArgs.str(a, "dimension", "").trim();
        if (!dimension.isEmpty()) {
            ResourceLocation dimensionId = ResourceLocation.m_135820_(dimension);
            // A malformed id and a dimension that is not loaded both give null and stop the
            // teleport.
            destination = dimensionId == null ? null
                    : here.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
            if (destination == null) {
                LegendaryNPC.LOG.warn("teleport: unknown dimension '{}'", dimension);
                return;
            }
        }

        boolean relative = DialogArgs.bool(a, "relative", false);
        // In relative mode a missing axis is an offset of 0. Otherwise a missing axis keeps the
        // subject's current value. Standing at y 64 with "relative" and "y": 5 gives y 69.
        double x = DialogArgs.dbl(a, "x", relative ? 0 : subject.m_20185_());
        double y = DialogArgs.dbl(a, "y", relative ? 0 : subject.m_20186_());
        double z = DialogArgs.dbl(a, "z", relative ? 0 : subject.m_20189_());
        if (relative) {
            x += subject.m_20185_();
            y += subject.m_20186_();
            z += subject.m_20189_();
        }
        float yaw = (float) DialogArgs.dbl(a, "yaw", subject.m_146908_());
        float pitch = (float) DialogArgs.dbl(a, "pitch", subject.m_146909_());

        // Saved before the move, so the slot holds where the player stood before teleporting. NPCs
        // never save a slot.
        String remember = DialogArgs.str(a, "remember", "").trim();
        if (!remember.isEmpty() && subject instanceof ServerPlayer player) {
            TeleportSlots.save(player, remember);
        }

        if (subject instanceof ServerPlayer player) {
            player.m_8999_(destination, x, y, z, yaw, pitch);
        } else {
            // Non-players are moved with an empty set of relative flags, because the values above
            // are already absolute.
            subject.m_264318_(destination, x, y, z, Set.of(), yaw, pitch);
        }
    });
    }
}
