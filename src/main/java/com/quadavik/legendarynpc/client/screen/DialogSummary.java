package com.quadavik.legendarynpc.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.dialog.FlagScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.quadavik.legendarynpc.client.screen.NpcEditorScreen.isNegated;
import static com.quadavik.legendarynpc.client.screen.NpcEditorScreen.num;
import static com.quadavik.legendarynpc.client.screen.NpcEditorScreen.str;

/** Presentation helpers for the prompt (graph) editor that summarise a dialog's conditions, actions and
 *  flags in plain language — pure functions over the JSON data model, no per-node state, no screen
 *  dependencies. */
public final class DialogSummary {
    private DialogSummary() {}

    /** A flag mentioned in a dialog: which answer set it, its name, the value it is set/added to (or
     *  {@code "(cleared)"}), any author tooltip ({@code flag_description}, may be empty),
     *  and whether it is player-scoped rather than a per-dialog flag. */
    public record FlagRef(int answer, String name, String value, String description, boolean playerScope) {}

    /** Renders a condition (single JSON object, JSON array, or structural node like {@code any_of})
     *  into plain-language lines, indented under {@code indent}. Known condition types get readable
     *  descriptions; structural nodes list their children one level deeper. */
    public static void formatConditions(JsonElement element, List<String> out, String indent) {
        if (element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) formatConditions(e, out, indent);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        String type = str(obj, "type", "?");
        // The NOT marker goes on this node's own first line, so structural nodes get "- NOT any_of
        // :" and their children stay unmarked.
        int mark = out.size(); // if negated, this node's own first line gets a leading NOT
        switch (type) {
            // Takes the operator from "compare", else from "op", and leaves it out when both are
            // missing or empty, e.g. {flag:"met", compare:">=", value:2} gives `- flag "met" >=
            // 2`.
            case "flag" ->
                    out.add(indent + "- flag \"" + str(obj, "flag", "?") + "\" "
                            + (str(obj, "compare", str(obj, "op", "")).isEmpty() ? "" : str(obj, "compare", str(obj, "op", "")) + " ")
                            + num(obj, "value", "1"));
            case "held_item" ->
                    out.add(indent + "- held_item \"" + str(obj, "item", str(obj, "tag", "?")) + "\"");
            // A count of "1" is left out, so only larger (or non-default) counts show after the
            // item.
            case "has_item" -> {
                String count = num(obj, "count", "1");
                out.add(indent + "- has_item \"" + str(obj, "item", str(obj, "tag", "?")) + "\""
                        + (count.equals("1") ? "" : " " + count));
            }
            case "has_quest_item" -> {
                String count = num(obj, "count", "1");
                out.add(indent + "- has_quest_item \"" + str(obj, "item", "?") + "\""
                        + (count.equals("1") ? "" : " " + count));
            }
            case "advancement" ->
                    out.add(indent + "- advancement " + str(obj, "advancement", str(obj, "id", "?")));
            case "scoreboard" ->
                    out.add(indent + "- scoreboard " + str(obj, "objective", "?") + " "
                            + str(obj, "compare", "at_least") + " " + num(obj, "value", "1"));
            case "xp_level" ->
                    out.add(indent + "- xp_level " + str(obj, "compare", str(obj, "op", "at_least"))
                            + " " + num(obj, "value", "1"));
            case "season" ->
                    out.add(indent + "- season " + str(obj, "value", str(obj, "season", "?")));
            // A range is shown when either bound is present, with the missing one filled from the
            // full day, e.g. only min 13000 gives "13000-24000".
            case "time_of_day" -> {
                if (obj.has("min") || obj.has("max"))
                    out.add(indent + "- time_of_day " + num(obj, "min", "0") + "-" + num(obj, "max", "24000"));
                else out.add(indent + "- time_of_day " + str(obj, "is", str(obj, "value", "?")));
            }
            case "weather" ->
                    out.add(indent + "- weather " + str(obj, "is", str(obj, "value", "?")));
            case "dimension" ->
                    out.add(indent + "- dimension " + str(obj, "dimension", "?"));
            case "reskillable_level" ->
                    out.add(indent + "- reskillable_level " + str(obj, "skill", "?") + " "
                            + str(obj, "compare", "at_least") + " " + num(obj, "level", "1"));
            case "temperature" ->
                    out.add(indent + "- temperature " + str(obj, "op", ">=") + " " + num(obj, "value", "0"));
            // Children are rendered one level deeper, after this header line, so the header stays
            // at the mark index used for negation.
            case "any_of", "all_of" -> {
                out.add(indent + "- " + type + " :");
                formatConditions(obj.get("conditions"), out, indent + "  ");
            }
            case "not" -> {
                out.add(indent + "- not :");
                // Accepts either a single "condition" or a "conditions" element, which may be an
                // array.
                formatConditions(obj.has("condition") ? obj.get("condition") : obj.get("conditions"), out, indent + "  ");
            }
            // Unknown types still produce a line with their bare name, so nothing in the data is
            // silently dropped.
            default ->
                    out.add(indent + "- " + type);
        }
        // Negation is applied after the switch so that it covers every case. The size check guards
        // against a case that adds no line.
        if (isNegated(obj) && out.size() > mark) {
            // The first "- " in the line is the bullet, because the indent holds only spaces.
            out.set(mark, out.get(mark).replaceFirst("- ", "- NOT "));
        }
    }

    /** Renders the effects (action JSON) into plain-language lines (one per change), indented under
     *  {@code indent}. An action's {@code else} branch is listed after it, one level deeper. */
    public static void formatActions(JsonElement element, List<String> out, String indent) {
        if (element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) formatActions(e, out, indent);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        String type = str(obj, "type", "?");
        switch (type) {
            case "set_flag", "add_flag" ->
                    out.add(indent + type + " \"" + str(obj, "flag", "?") + "\" " + num(obj, "value", "1"));
            case "clear_flag" ->
                    out.add(indent + "clear_flag \"" + str(obj, "flag", "?") + "\"");
            case "command" -> {
                String cmd = str(obj, "command", "");
                // A leading slash is added only when it is missing, so "/say hi" and "say hi"
                // render the same; an empty command shows as "/".
                out.add(indent + "command " + (cmd.startsWith("/") ? cmd : "/" + cmd));
            }
            case "open" -> {
                String npc = str(obj, "npc", "");
                // The default screen depends on the target: a same-NPC open with no screen shows
                // "?", while {npc:"smith"} alone shows "open smith / start".
                out.add(indent + "open " + (npc.isEmpty() ? "" : npc + " / ") + str(obj, "screen", npc.isEmpty() ? "?" : "start"));
            }
            case "transform" ->
                    out.add(indent + "transform into " + str(obj, "entity", "?"));
            case "set_entity" ->
                    out.add(indent + "set_entity " + str(obj, "property", "?") + " = " + str(obj, "value", "?"));
            case "set_block" ->
                    out.add(indent + "set_block " + str(obj, "block", "?")
                            + (obj.has("replace") ? " over " + str(obj, "replace", "?") : ""));
            case "open_random" -> {
                List<String> picks = randomScreens(obj.get("screens"));
                out.add(indent + "open_random " + (picks.isEmpty() ? "?" : String.join(", ", picks)));
            }
            case "open_board" ->
                    out.add(indent + "open_board " + str(obj, "board", "?"));
            case "give_item", "take_item" -> {
                String count = num(obj, "count", "1");
                out.add(indent + type + " " + str(obj, "item", "?")
                        + (count.equals("1") ? "" : " x" + count));
            }
            case "give_quest_item", "take_quest_item" -> {
                String count = num(obj, "count", "1");
                // "all" matches only the value true or the string "true", and it wins over any
                // count.
                boolean all = str(obj, "all", "false").equals("true");
                out.add(indent + type + " " + str(obj, "item", "?")
                        + (all ? " (all)" : count.equals("1") ? "" : " x" + count));
            }
            case "give_loot" ->
                    out.add(indent + "give_loot " + str(obj, "table", "?"));
            case "play_animation" ->
                    out.add(indent + "play_animation " + str(obj, "animation", str(obj, "name", "?")));
            case "play_sound" ->
                    out.add(indent + "play_sound " + str(obj, "sound", "?"));
            case "start_counter" ->
                    out.add(indent + "start_counter " + str(obj, "flag", "?") + " "
                            + str(obj, "count_type", "kill") + " " + str(obj, "filter", "*"));
            case "stop_counter" ->
                    out.add(indent + "stop_counter " + str(obj, "flag", "?"));
            case "map" ->
                    out.add(indent + "map " + str(obj, "map", str(obj, "structure", "?")));
            case "teleport" -> {
                // A non-empty "return" takes precedence, and any coordinates in the same object
                // are then ignored.
                String back = str(obj, "return", "");
                if (!back.isEmpty()) out.add(indent + "teleport back to " + back);
                else {
                    String dim = str(obj, "dimension", "");
                    out.add(indent + "teleport " + str(obj, "target", "player") + " to "
                            + num(obj, "x", "~") + " " + num(obj, "y", "~") + " " + num(obj, "z", "~")
                            + (dim.isEmpty() ? "" : " in " + dim));
                }
            }
            case "timer" -> {
                out.add(indent + "timer " + num(obj, "ticks", "20") + " ticks :");
                formatActions(obj.get("do"), out, indent + "  ");
            }
            case "close", "deny" ->
                    out.add(indent + type);
            default ->
                    out.add(indent + type);
        }
        // Any action type may carry an else branch. It is listed after the action's own lines,
        // including after a timer's nested "do" lines.
        if (obj.has("else")) { out.add(indent + "else :"); formatActions(obj.get("else"), out, indent + "  "); }
    }

    /** Collects the explicit local-screen {@code open} targets in an action (sub)tree — walking into
     *  timers, else branches and {@code open_random} pools. */
    public static void collectOpenTargets(JsonElement element, List<String> out) {
        if (element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) collectOpenTargets(e, out);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        String type = str(obj, "type", "");
        // Only same-NPC opens with an explicit "screen" key count. Unlike formatActions, no
        // default screen is assumed here.
        if (type.equals("open") && obj.has("screen") && str(obj, "npc", "").isEmpty()) {
            String screen = str(obj, "screen", "");
            // Duplicates are skipped, so the list keeps first-appearance order, with each screen
            // once.
            if (!screen.isEmpty() && !out.contains(screen)) out.add(screen);
        }
        if (type.equals("open_random")) {
            for (String s : randomScreens(obj.get("screens"))) if (!out.contains(s)) out.add(s);
        }
        // Every object is walked into, including open actions themselves, so nested targets
        // anywhere are found.
        collectOpenTargets(obj.get("do"), out);
        collectOpenTargets(obj.get("else"), out);
    }

    /** The screen list of an {@code open_random} action — either a {@code [{screen, weight?}]} array
     *  (weights aren't shown) or the {@code "a,b,c"} comma-list shorthand. */
    public static List<String> randomScreens(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element == null) return out;
        // The shorthand form is split on commas, trimmed, and blank parts are dropped, e.g. "a,
        // b,,c" gives [a, b, c].
        if (element.isJsonPrimitive()) {
            for (String part : element.getAsString().split(",")) {
                String s = part.trim();
                if (!s.isEmpty()) out.add(s);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                // Array entries may be plain strings or {screen} objects. Other shapes, and blank
                // names, are skipped.
                if (e.isJsonPrimitive()) {
                    String s = e.getAsString().trim();
                    if (!s.isEmpty()) out.add(s);
                } else if (e.isJsonObject()) {
                    String s = str(e.getAsJsonObject(), "screen", "").trim();
                    if (!s.isEmpty()) out.add(s);
                }
            }
        }
        return out;
    }

    /** Searches an action (sub)tree for the first LOCAL (same-NPC) {@code open} and returns its screen
     *  id, or "" if there isn't one. Cross-character opens ({@code npc} set) and {@code open_board}
     *  are not matched. */
    public static String findOpenTarget(JsonElement element) {
        if (element == null) return "";
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                String found = findOpenTarget(e);
                if (!found.isEmpty()) return found;
            }
            return "";
        }
        if (!element.isJsonObject()) return "";
        JsonObject obj = element.getAsJsonObject();
        // The search is depth-first. An object's own open beats its "do" branch, and "do" is
        // searched before "else". open_random is not matched.
        if ("open".equals(str(obj, "type", "")) && obj.has("screen") && str(obj, "npc", "").isEmpty()) {
            return str(obj, "screen", "");
        }
        String nested = findOpenTarget(obj.get("do"));
        if (!nested.isEmpty()) return nested;
        return findOpenTarget(obj.get("else"));
    }

    /** Collects every flag an action (sub)tree sets/adds/clears, tagged with the answer that fires it,
     *  walking into the {@code do} and {@code else} branches of non-flag actions. */
    public static void collectFlags(JsonElement element, List<FlagRef> out, int answerNum) {
        if (element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) collectFlags(e, out, answerNum);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        String type = str(obj, "type", "");
        // Flag actions are leaves here: any do/else they carry is not searched.
        if (type.equals("set_flag") || type.equals("add_flag") || type.equals("clear_flag")) {
            String name = str(obj, "flag", "?");
            String value = type.equals("clear_flag") ? "(cleared)" : str(obj, "value", "1");
            String description = str(obj, "flag_description", "");
            boolean playerScope = FlagScope.isPlayerKeyword(str(obj, "scope", ""));
            out.add(new FlagRef(answerNum, name, value, description, playerScope));
        } else {
            // Only do/else branches are followed, so flags inside other nested shapes are not
            // collected.
            if (obj.has("do")) collectFlags(obj.get("do"), out, answerNum);
            if (obj.has("else")) collectFlags(obj.get("else"), out, answerNum);
        }
    }

    /** Renders an action/condition JSON (single object or array) into a list of terse one-liners for
     *  the action inspector — one per object. Each line shows the type plus its other fields, with
     *  long values cut at 24 characters and the whole line at 60. */
    public static void summarize(JsonElement element, List<String> out, String prefix) {
        if (element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) summarize(e, out, prefix);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(str(obj, "type", "?"));
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (e.getKey().equals("type")) continue;
            // Nested objects and arrays are shown as their JSON text. Fields appear in the
            // object's own entry order.
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
            // A 30-character value becomes its first 24 characters plus "..", 26 characters in
            // all.
            if (v.length() > 24) v = v.substring(0, 24) + "..";
            sb.append(' ').append(e.getKey()).append('=').append(v);
        }
        String line = sb.toString();
        // The prefix counts toward the 60-character limit, so a cut line is at most 62 characters.
        out.add(line.length() > 60 ? line.substring(0, 60) + ".." : line);
    }
}
