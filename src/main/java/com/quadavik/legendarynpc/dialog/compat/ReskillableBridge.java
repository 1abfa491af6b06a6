package com.quadavik.legendarynpc.dialog.compat;

import com.quadavik.legendarynpc.LegendaryNPC;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Reflective bridge to Reskillable's per-player SkillModel so dialog conditions can gate on
 * skill levels without a compile-time dependency. Probes once per session and yields -1 when
 * reskillable is absent or the API changed shape.
 */
public final class ReskillableBridge {

    /**
     * Static state, filled on first use and never reset for the session.
     */
    private static boolean initialized = false;
    private static boolean available = false;

    private static Method getModel;        // SkillModel.get(Player)
    private static Method fromString;      // Skill.fromString(String) -> static enum, may be null
    private static Method getSkillLevel;   // model.getSkillLevel(Skill) -> int
    private static Method getCustomLevel;  // model.getCustomSkillLevel(String) -> int (no enum)

    private ReskillableBridge() {}

    private static void init() {
        if (initialized) {
            return;
        }
        // Set first so a failed probe is not retried. available then stays false and every lookup
        // returns -1.
        initialized = true;
        if (!ModList.get().isLoaded("reskillable")) {
            return;
        }
        try {
            Class<?> model = Class.forName("net.bandit.reskillable.common.capabilities.SkillModel");
            Class<?> skill = Class.forName("net.bandit.reskillable.common.commands.skills.Skill");
            getModel = model.getMethod("get", Player.class);
            fromString = skill.getMethod("fromString", String.class);
            getSkillLevel = model.getMethod("getSkillLevel", skill);
            getCustomLevel = model.getMethod("getCustomSkillLevel", String.class);
            // available becomes true only after all four methods resolve. If any one is missing,
            // the whole bridge is off.
            available = true;
        } catch (Exception e) {
            LegendaryNPC.LOG.warn("reskillable present but API not found: {}", e.getMessage());
            available = false;
        }
    }

    public static boolean available() {
        init();
        return available;
    }

    /**
     * The player's level in a skill, by name. Resolves built-in skill enums first (by the
     * upper-cased name), then falls back to reading a custom skill by that same name.
     * @return the level, or -1 if unavailable or the lookup fails
     */
    public static int getLevel(ServerPlayer player, String skillName) {
        init();
        if (!available) {
            return -1;
        }
        try {
            Object model = getModel.invoke(null, player);
            // The built-in lookup gets the upper-cased name, while the custom lookup below gets
            // the name exactly as passed.
            Object skill = fromString.invoke(null, skillName.toUpperCase());
            if (skill != null) {
                // A null result fails on unboxing and lands in the catch, which gives -1.
                return (Integer) getSkillLevel.invoke(model, skill);
            }
            // Not a built-in skill: try a custom skill by name.
            return (Integer) getCustomLevel.invoke(model, skillName);
        } catch (Exception e) {
            return -1;
        }
    }
}
