/*
 * Mutable data types for the dialog graph screens: nodes with their answers, text, position and
 * lists of condition and action data, tooltips pinned to one node, and edges between node ids. The
 * fields are package-private, so screens in this package read and change them directly.
 */
package com.quadavik.legendarynpc.client.screen;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public final class DialogGraphModel {

    private DialogGraphModel() {}

    public record AnswerRef(String text, String open) {}

    /**
     * The int holds an answer position within a node, paired with a display line.
     */
    public record ActionRef(int answer, String line) {}

    public record ConditionRef(int answer, String line) {}

    public static final class DialogNode {
        final String id;
        String preview;
        final List<AnswerRef> answers = new ArrayList<>();
        int x;
        int y;
        boolean entry;
        boolean silent;
        boolean missing;

        boolean hasConditions;
        boolean hasActions;
        boolean hasFlags;
        String fullText = "";
        /**
         * Null until a position is stored.
         */
        int[] savedPos = null;

        final List<String> conditionLines = new ArrayList<>();
        final List<String> actionLines = new ArrayList<>();
        final List<DialogSummary.FlagRef> flagRefs = new ArrayList<>();

        final List<ActionRef> actionRefs = new ArrayList<>();
        final List<ConditionRef> conditionRefs = new ArrayList<>();
        final List<String> startConditionLines = new ArrayList<>();

        /**
         * Raw JSON arrays kept next to the display lines, so they can be edited without reparsing
         * text.
         */
        JsonArray entryConditions = new JsonArray();
        JsonArray onOpenActions = new JsonArray();
        final List<JsonArray> answerActions = new ArrayList<>();
        final List<JsonArray> answerConditions = new ArrayList<>();
        final List<JsonArray> answerElse = new ArrayList<>();
        final List<String> answerMarkers = new ArrayList<>();

        public DialogNode(String id, String preview) {
            this.id = id;
            this.preview = preview;
        }
    }

    public static final class PinnedTip {
        final DialogNode node;
        final int index;
        /**
         * Holds a world position in floats next to integer x, y, w and h, plus its own scroll
         * value.
         */
        float worldX;
        float worldY;
        int x;
        int y;
        int w;
        int h;
        int scroll;

        public PinnedTip(DialogNode node, int index) {
            this.node = node;
            this.index = index;
        }
    }

    /**
     * Edges join node ids as strings, and conditional marks an edge that is gated.
     */
    public record DialogEdge(String from, String to, boolean conditional) {}
}
