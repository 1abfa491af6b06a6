/*
 * Looks up the optional Serene Seasons SeasonHelper by reflection on first use. For a given level
 * it returns the season and sub-season as a two-element string array. It returns null when the
 * class or method is missing, when the state is null, or when any reflective call throws.
 */
package com.quadavik.legendarynpc.dialog.conditions;

import com.quadavik.legendarynpc.LegendaryNPC;

import net.minecraft.world.level.Level;

public final class SereneSeasonsBridge {

    private SereneSeasonsBridge() {}

    private static boolean resolved = false;
    private static java.lang.reflect.Method getSeasonState;
    private static java.lang.reflect.Method getSeason;
    private static java.lang.reflect.Method getSubSeason;

    public static String[] getSeasons(Level level) {
        try {
            if (!resolved) {
                // Set before the lookup, so a missing class is tried and logged only once.
                resolved = true;
                try {
                    Class<?> helper = Class.forName("sereneseasons.api.season.SeasonHelper");
                    getSeasonState = helper.getMethod("getSeasonState", Level.class);
                } catch (Throwable t) {
                    LegendaryNPC.LOG.info("Serene Seasons not found, season condition disabled");
                }
            }
            if (getSeasonState == null) return null;
            Object state = getSeasonState.invoke(null, level);
            if (state == null) return null;
            if (getSeason == null) {
                // Taken from the first state's runtime class and reused for every later state.
                getSeason = state.getClass().getMethod("getSeason");
                getSubSeason = state.getClass().getMethod("getSubSeason");
            }
            Object season = getSeason.invoke(state);
            Object sub = getSubSeason.invoke(state);
            // Null season parts become empty strings, so both slots always hold a string.
            return new String[]{season == null ? "" : season.toString(), sub == null ? "" : sub.toString()};
        } catch (Throwable t) {
            return null;
        }
    }
}
