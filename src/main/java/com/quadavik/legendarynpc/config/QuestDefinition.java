package com.quadavik.legendarynpc.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parsed quests.json entry — quest defs keyed by id. */
public class QuestDefinition {

    /**
     * Keys absent from quests.json keep these initial values.
     */
    public String name = "Quest";
    public String category = "General";
    public String description = "";
    public boolean repeatable = false;

    @SerializedName("auto_complete") public boolean autoComplete = false;
    /** Flag ("scope:flag") that activates this quest. */
    @SerializedName("active_flag") public String activeFlag = "";
    /** Flag ("scope:flag") that completes this quest. */
    @SerializedName("completed_flag") public String completedFlag = "";

    public List<Objective> objectives = new ArrayList<>();
    public Rewards rewards = new Rewards();

    public static class Objective {
        public String text = "";
        /** Flag whose value tracks this objective's progress. */
        public String flag = "";
        public String item = "";
        /** Target value for the objective. */
        public int count = 1;
        /** Reference that keeps this objective hidden until reached. */
        @SerializedName("hidden_until") public String hiddenUntil = "";
        @SerializedName("hidden_until_count") public int hiddenUntilCount = 1;
        public String scope = "";
        @SerializedName("hidden_until_scope") public String hiddenUntilScope = "";
    }

    /** Only 13 reward slots fit the menu. */
    public static class Rewards {
        public int xp = 0;
        /**
         * QuestManager rebuilds this list on load. More than 13 entries only logs a warning; the
         * list is not cut.
         */
        public List<RewardItem> items = new ArrayList<>();
    }

    /** A reward slot: an item, or with questItem a quest item. */
    public static class RewardItem {
        public String item = "";
        @SerializedName("quest_item") public String questItem = "";
        /**
         * For rewards whose item resolves in the item registry, QuestManager raises values below 1
         * to 1.
         */
        public int count = 1;

        public boolean isQuestItem() {
            // Only null or empty counts as a plain item. A whitespace-only quest_item still counts
            // as a quest item.
            return questItem != null && !questItem.isEmpty();
        }
    }

    public static class QuestFile {
        public Map<String, QuestDefinition> quests = new HashMap<>();
    }
}
