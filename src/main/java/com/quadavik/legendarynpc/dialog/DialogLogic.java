package com.quadavik.legendarynpc.dialog;

import com.quadavik.legendarynpc.config.DialogDefinition;
import com.quadavik.legendarynpc.dialog.conditions.Conditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pure part of dialog navigation: resolving where a conversation starts,
 * which answers are visible, and which quest marker belongs beside an NPC.
 *
 * <p>Everything here runs only condition <em>predicates</em> — it never executes
 * {@code do:} actions. {@link #markerFor} uses this to show markers safely in
 * the world (per player and NPC), not just inside an open dialogue.
 */
public final class DialogLogic {

    private DialogLogic() {}

    /** The first {@code start} entry whose conditions pass, else the first screen. */
    public static String resolveStart(DialogDefinition def, DialogContext ctx) {
        if (def.start != null) {
            for (DialogDefinition.StartEntry entry : def.start) {
                if (Conditions.testAll(entry.conditions, ctx)) return entry.screen;
            }
        }
        if (!def.dialogs.isEmpty()) {
            return def.dialogs.keySet().iterator().next();
        }
        // Null only when the script has no screens at all.
        return null;
    }

    /**
     * Indices (into {@code screen.answers}) of the answers the player is
     * currently allowed to see. An answer shows when its conditions pass,
     * unless it defines an {@code else:} fallback — then it always shows and
     * routes elsewhere when locked.
     */
    public static List<Integer> visibleAnswers(DialogDefinition.Screen screen, DialogContext ctx) {
        List<Integer> visible = new ArrayList<>();
        for (int i = 0; i < screen.answers.size(); i++) {
            DialogDefinition.Answer ans = screen.answers.get(i);
            boolean pass = Conditions.testAll(ans.conditions, ctx);
            if (pass || ans.elseAction != null) {
                visible.add(i);
            }
        }
        return visible;
    }

    /**
     * Quest marker shown beside an NPC for {@code ctx}, read-only. It resolves the
     * entry screen the same way an opening dialogue does, then returns the marker of
     * the first answer on that screen whose conditions pass and which sets a marker
     * other than {@code remove}.
     *
     * <p>Returns the empty string when no marker applies.
     */
    public static String markerFor(DialogDefinition def, DialogContext ctx) {
        String screenName = resolveStart(def, ctx);
        if (screenName == null) return "";
        DialogDefinition.Screen screen = def.dialogs.get(screenName);
        if (screen == null) return "";

        for (DialogDefinition.Answer ans : screen.answers) {
            // A locked answer never supplies a marker, even when it has an else fallback.
            if (!Conditions.testAll(ans.conditions, ctx)) continue;

            String marker = markerOf(ans);
            // "remove" in any letter case is skipped, and the search moves on to the next answer
            // instead of stopping.
            if (!marker.isEmpty() && !marker.equalsIgnoreCase("remove")) {
                return marker;
            }
        }
        return "";
    }

    /**
     * The marker an answer emits toward the player, if any: its direct
     * {@code questMarker} field, or a {@code quest_marker} in its {@code do:} block.
     */
    private static String markerOf(DialogDefinition.Answer ans) {
        // A non-blank direct field wins over the do: block; only this value is trimmed.
        if (ans.questMarker != null && !ans.questMarker.isBlank()) {
            return ans.questMarker.trim();
        }
        return extractMarker(ans.doActions);
    }

    /** Reads a marker from a {@code do:} block (a map or a list of maps). */
    private static String extractMarker(Object doActions) {
        // A single map returns its value as is, which may be the empty string.
        if (doActions instanceof Map<?, ?> m) {
            return str(m.get("quest_marker"));
        }
        if (doActions instanceof List<?> list) {
            // In a list, the first map with a non-empty quest_marker wins; non-map entries are
            // ignored.
            for (Object o : list) {
                if (o instanceof Map<?, ?> inner) {
                    String v = str(inner.get("quest_marker"));
                    if (!v.isEmpty()) return v;
                }
            }
        }
        return "";
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Conditions that are pure flag checks. Any condition NOT listed here can change
     * out-of-band and forces polling.
     */
    private static final Set<String> FLAG_ONLY_CONDITIONS = Set.of("flag");

    /**
     * Conditions whose truth is a boolean combination of their nested
     * {@code conditions:} (AND/OR/NOT). They are flag-only — and so safe — exactly
     * when every nested condition is, so we recurse into them; otherwise they force
     * polling like any other dynamic condition.
     */
    private static final Set<String> COMPOSITE_CONDITIONS = Set.of("all_of", "any_of", "not");

    /**
     * Whether this NPC's marker must be <em>re-evaluated</em> because at least one
     * condition it depends on can change without a flag write.
     *
     * <p>Scans the conditions of the {@code start} entries and of every answer.
     * Unknown or malformed conditions count as dynamic.
     */
    public static boolean markerNeedsPolling(DialogDefinition def) {
        if (def == null) return false;
        if (def.start != null) {
            for (DialogDefinition.StartEntry entry : def.start) {
                if (needsPolling(entry.conditions)) return true;
            }
        }
        for (DialogDefinition.Screen screen : def.dialogs.values()) {
            for (DialogDefinition.Answer ans : screen.answers) {
                if (needsPolling(ans.conditions)) return true;
            }
        }
        return false;
    }

    private static boolean needsPolling(List<Map<String, Object>> conditions) {
        if (conditions == null) return false;
        for (Map<String, Object> condition : conditions) {
            if (conditionNeedsPolling(condition)) return true;
        }
        return false;
    }

    private static boolean conditionNeedsPolling(Object condition) {
        if (condition instanceof Map<?, ?> map) {
            Object type = map.get("type");
            // Malformed condition: treat conservatively as dynamic (safe over cached).
            if (!(type instanceof String name)) return true;
            if (FLAG_ONLY_CONDITIONS.contains(name)) return false;
            // Composites inherit their nested conditions' dynamism.
            if (COMPOSITE_CONDITIONS.contains(name)) {
                Object nested = map.get("conditions");
                // The plural key takes precedence when both are present.
                if (nested == null) nested = map.get("condition");
                if (nested instanceof List<?> list) {
                    // An empty nested list counts as flag-only.
                    for (Object child : list) if (conditionNeedsPolling(child)) return true;
                    return false;
                }
                return conditionNeedsPolling(nested);
            }
            return true; // any other condition type
        }
        // Malformed condition entry: fail safe as dynamic.
        return true;
    }

    /**
     * Whether <em>any</em> answer in the script would set a quest marker toward the
     * player (its direct {@code questMarker} or a {@code quest_marker} field in its
     * {@code do:} block), ignoring conditions. Markers actually shown are resolved
     * from the player's state by {@link #markerFor}.
     */
    public static boolean dialogHasMarker(DialogDefinition def) {
        if (def == null) return false;
        for (DialogDefinition.Screen screen : def.dialogs.values()) {
            for (DialogDefinition.Answer ans : screen.answers) {
                String m = markerOf(ans);
                if (!m.isEmpty() && !m.equalsIgnoreCase("remove")) return true;
            }
        }
        return false;
    }
}
