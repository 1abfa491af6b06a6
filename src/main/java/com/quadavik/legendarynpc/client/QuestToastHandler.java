/*
 * Turns a quest notification from the server into feedback on the client. show raises the journal
 * alert for every kind, then switches on the kind. Started, finished and updated quests point
 * QuestScreen at the quest and go through notify for a sound plus a gold action-bar line. Quest
 * items instead post a chat line whose clickable part runs the journal command, and only when the
 * client config allows it.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.QuestScreen;
import com.quadavik.legendarynpc.config.ClientConfig;
import com.quadavik.legendarynpc.network.QuestToastPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;

/**
 * Client side of {@link QuestToastPacket}: plays the quest sound, shows the news above the
 * hotbar, raises the journal alert and deep-links the next opened journal to the quest.
 */
public final class QuestToastHandler {

    /** Run by the chat link of a new quest item; any player may use it. */
    private static final String JOURNAL_INVENTORY_COMMAND = "/legendarynpc journal inventory";

    private QuestToastHandler() {}

    /**
     * @param questId  "definition:quest" for quest kinds, the item id for {@code KIND_ITEM}
     * @param subtitle the objective text for {@code KIND_UPDATED}, the item texture for {@code KIND_ITEM}
     */
    public static void show(String questId, String name, int kind, String subtitle) {
        // The client singleton; its player field f_91074_ is used without a null check below, so
        // this must run while a player is in the world.
        Minecraft mc = Minecraft.m_91087_();
        // The inventory's quest button blinks until the journal is next opened.
        ClientQuestLog.raiseAlert();
        // A kind that matches no case only raises the alert and shows nothing.
        switch (kind) {
            case QuestToastPacket.KIND_STARTED -> {
                QuestScreen.focusQuest(questId);
                notify(mc, ModSounds.QUEST_START.get(), "Quest started: " + name);
            }
            case QuestToastPacket.KIND_FINISHED -> {
                // The journal still picks the list from the quest's state (pending rewards stay active).
                QuestScreen.focusQuest(questId);
                // Called after focusQuest, so a finished quest also asks the journal for its
                // completed list.
                QuestScreen.focusCompleted();
                notify(mc, ModSounds.QUEST_END.get(), "Quest completed: " + name);
            }
            case QuestToastPacket.KIND_UPDATED -> {
                QuestScreen.focusQuest(questId);
                // Example: subtitle "Collect 3 logs" and name "Lost Axe" show "Objective done:
                // Collect 3 logs (Lost Axe)".
                notify(mc, ModSounds.OBJECTIVE_DONE.get(), "Objective done: " + subtitle + " (" + name + ")");
            }
            case QuestToastPacket.KIND_ITEM -> {
                // With the chat line off the item joins the journal silently (the alert still shows).
                if (!ClientConfig.QUEST_ITEM_CHAT.get()) return;
                // The link's RUN_COMMAND click event sends the journal command as if the player
                // typed it; questId and subtitle are not used for this kind.
                Component link = Component.m_237113_("[Open journal]")
                        .m_130948_(Style.f_131099_.m_131142_(
                                new ClickEvent(ClickEvent.Action.RUN_COMMAND, JOURNAL_INVENTORY_COMMAND)))
                        .m_130940_(ChatFormatting.GREEN);
                // The false flag sends the message to chat instead of the action bar, where the
                // link could not be clicked.
                mc.f_91074_.m_5661_(Component.m_237113_("Quest item added to your journal: ")
                        .m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(name + " "))
                        .m_7220_(link), false);
            }
        }
    }

    /** Plays the sound and shows the text on the action bar. */
    private static void notify(Minecraft mc, SoundEvent sound, String text) {
        // m_119752_ builds a UI sound that is not placed in the world, at pitch 1.0, and the sound
        // manager plays it at once.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, 1.0F));
        // The true flag puts the line on the action bar, so a second notification replaces the
        // first instead of stacking in chat.
        mc.f_91074_.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.GOLD), true);
    }
}
