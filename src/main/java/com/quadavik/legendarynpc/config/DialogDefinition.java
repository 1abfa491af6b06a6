package com.quadavik.legendarynpc.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GSON model for an npc's dialog: start entries choosing the first screen, and the screens
 * keyed by name.
 *
 * <pre>
 * {
 *   "start": [
 *     { "if": [ { "flag": "metCook", "equals": 1 } ], "screen": "act2_intro" },
 *     { "screen": "intro" }
 *   ],
 *   "dialogs": {
 *     "intro": {
 *       "text": "...",
 *       "answers": [
 *         { "text": "...",
 *           "if": [ ... ],
 *           "open": "other_screen",
 *           "quest_marker": "...",
 *           "do": [ { "type": "set_flag", "flag": "metCook", "value": 1 } ],
 *           "else": { ... }
 *         }
 *       ],
 *       "on_open": [ ... ],
 *       "silent": false
 *     }
 *   }
 * }
 * </pre>
 */
public class DialogDefinition {

    /**
     * Empty defaults, so a file without these keys gives empty collections rather than null.
     */
    public List<StartEntry> start = new ArrayList<>();
    public Map<String, Screen> dialogs = new LinkedHashMap<>();

    public static class StartEntry {
        /**
         * A key into dialogs.
         */
        public String screen;
        /** Same predicate format as {@link Answer#conditions}. */
        @SerializedName("if") public List<Map<String, Object>> conditions = new ArrayList<>();
    }

    public static class Screen {
        public String text = "";
        public List<Answer> answers = new ArrayList<>();
        /** Actions for when the screen opens, e.g. {@code [{"type":"chance","then":[...]}]}. */
        @SerializedName("on_open") public List<Map<String, Object>> onOpen = new ArrayList<>();
        /**
         * False unless the JSON sets it.
         */
        public boolean silent;
    }

    public static class Answer {
        public String text = "";
        /** Conditions ("if") of this answer. */
        @SerializedName("if") public List<Map<String, Object>> conditions = new ArrayList<>();
        /** Screen opened by this answer. */
        @SerializedName("open") public String openScreen;
        /** Optional quest marker for this answer. */
        @SerializedName("quest_marker") public String questMarker;
        /**
         * Actions of this answer.
         *
         * <p>Typed as {@code Object}: GSON yields a {@code List} for a JSON array and a
         * {@code Map} for a JSON object.
         */
        @SerializedName("do") public Object doActions;
        /** The answer's "else" block, kept as raw GSON data like {@link #doActions}. */
        @SerializedName("else") public Object elseAction;
    }
}
