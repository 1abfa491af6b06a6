/*
 * Builds the Forge client config spec in a static initializer and exposes each setting as a public
 * static handle. Dialog settings go under the "dialog" section and quest log settings under
 * "quests". Each push is closed by a pop before the next section starts, so keys land in the right
 * group. SPEC is built last, after every define call, so it contains all five values.
 */
package com.quadavik.legendarynpc.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client display and quest log settings.
 */
public final class ClientConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue DIALOG_EXTRA_CLEARANCE;
    public static final ForgeConfigSpec.BooleanValue DIALOG_TEXT_SHADOW;
    public static final ForgeConfigSpec.BooleanValue QUEST_BUTTON_ENABLED;
    public static final ForgeConfigSpec.BooleanValue QUEST_ITEM_CHAT;
    public static final ForgeConfigSpec.ConfigValue<String> QUEST_ITEM_SORT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("LegendaryNPC client display settings").push("dialog");
        // Defaults to 0; defineInRange limits stored values to -200..400.
        DIALOG_EXTRA_CLEARANCE = b
                .comment("Move the dialog menu up or down.",
                        "Negative values lower the panel. The vanilla HUD (health, food, armor, air, xp) is cleared automatically.")
                .defineInRange("extra_clearance", 0, -200, 400);
        DIALOG_TEXT_SHADOW = b
                .comment("Draw a drop shadow under the NPC name, dialog text and answers.")
                .define("text_shadow", true);
        // Closes "dialog" so that "quests" becomes a sibling section instead of nesting inside it.
        b.pop();

        b.comment("LegendaryNPC quest log settings").push("quests");
        QUEST_BUTTON_ENABLED = b
                .comment("Show the quest button in the player inventory screen.", "The quest log stays reachable with the quest log keybind when this is off.")
                .define("inventory_button", true);
        QUEST_ITEM_CHAT = b
                .comment("Post a chat line with a clickable link when a quest item is added to the quest journal.", "When off, quest items are added silently.")
                .define("item_chat_message", true);
        // Plain define accepts any string, unlike defineInRange above, so code reading this gets
        // no range check from the spec.
        QUEST_ITEM_SORT = b
                .comment("Sort order of the Quest Inventory: date, name or rarity. Changed from the journal buttons.")
                .define("item_sort", "date");
        b.pop();

        SPEC = b.build();
    }

    private ClientConfig() {}
}
