/*
 * Reads the world temperature at a block position through Legendary Survival Overhaul's
 * TemperatureUtil by reflection. The static "internal" object and its getWorldTemperature method
 * are resolved once, on the first call. It returns null when that lookup failed or the call
 * throws, and the temperature condition treats null as failing.
 */
package com.quadavik.legendarynpc.dialog.conditions;

import com.quadavik.legendarynpc.LegendaryNPC;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SurvivalOverhaulBridge {

    private SurvivalOverhaulBridge() {}

    private static boolean resolved = false;
    private static Object internal;
    private static java.lang.reflect.Method getWorldTemperature;

    private static void resolve() {
        if (resolved) return;
        // Set first so a failed lookup is not retried; on failure both cached values are cleared,
        // so getWorldTemperature returns null from then on.
        resolved = true;
        try {
            Class<?> util = Class.forName("sfiomn.legendarysurvivaloverhaul.api.temperature.TemperatureUtil");
            internal = util.getField("internal").get(null);
            getWorldTemperature = internal.getClass().getMethod("getWorldTemperature", Level.class, BlockPos.class);
        } catch (Throwable t) {
            LegendaryNPC.LOG.info("Legendary Survival Overhaul not found, temperature condition disabled");
            internal = null;
            getWorldTemperature = null;
        }
    }

    public static Float getWorldTemperature(Level level, BlockPos pos) {
        resolve();
        if (internal == null || getWorldTemperature == null) return null;
        try {
            // The result is cast to Float; any exception, including a failed cast, is caught and
            // yields null.
            return (Float) getWorldTemperature.invoke(internal, level, pos);
        } catch (Throwable t) {
            return null;
        }
    }
}
