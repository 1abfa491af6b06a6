package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.network.QuestLogDataPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/**
 * Client cache of the player's quests, updated from {@link com.quadavik.legendarynpc.network.QuestLogDataPacket},
 * plus the quest alert and the rejection feedback.
 */
public final class ClientQuestLog {

    /**
     * Replaced wholesale by apply(); the getters hand out these live lists, not copies.
     */
    private static List<QuestLogDataPacket.Entry> entries = new ArrayList<>();
    private static boolean alert = false;

    /** Tutorials unlocked for the player. */
    private static List<String> unlockedTutorials = new ArrayList<>();

    public static List<String> unlockedTutorials() { return unlockedTutorials; }

    /** Items received with the quest log data. */
    private static List<QuestLogDataPacket.Item> items = new ArrayList<>();

    public static List<QuestLogDataPacket.Item> items() { return items; }

    /**
     * Each list is copied, so later changes to the received lists do not reach the cache.
     */
    public static void apply(List<QuestLogDataPacket.Entry> received, List<String> tutorials,
                             List<QuestLogDataPacket.Item> receivedItems) {
        entries = new ArrayList<>(received);
        unlockedTutorials = new ArrayList<>(tutorials);
        items = new ArrayList<>(receivedItems);
        // apply() can only raise the alert, never clear it; clearing is left to clearAlert().
        for (QuestLogDataPacket.Entry entry : entries) {
            if (entry.rewardsPending) {
                alert = true;
                break;
            }
        }
    }

    public static void raiseAlert() {
        alert = true;
    }

    public static void clearAlert() {
        alert = false;
    }

    public static boolean hasAlert() {
        return alert;
    }

    public static List<QuestLogDataPacket.Entry> entries() {
        return entries;
    }

    // ---- Rejection feedback (red blink + toast) -----------------------------
    /** "questId#slot" → client-time (ms) until which that cell should blink red. */
    private static final Map<String, Long> denied = new HashMap<>();
    private static long messageUntil = 0L;
    /**
     * Only one toast exists; a newer flash overwrites both text and deadline.
     */
    private static String message = "";

    /** Pulse a red blink on a server-denied reward cell and show an inventory-full toast. */
    public static void markDenied(String questId, int slot) {
        flash(questId, slot, "Your inventory is full", 4000L);
    }

    /** Pulse a red blink + toast on a quest that is not finished yet. */
    public static void markLocked(String questId, int slot) {
        flash(questId, slot, "This quest is not finished", 3000L);
    }

    private static void flash(String questId, int slot, String text, long messageMs) {
        long now = System.currentTimeMillis();
        // With now = 10000, the cell blinks red until 11200 and a markDenied toast shows until
        // 14000.
        denied.put(questId + "#" + slot, now + 1200L); // ~1.2s red blink
        message = text;
        messageUntil = now + messageMs;
        // Negative audio cue for the failed interaction.
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(ModSounds.DENIED.get(), 1.0F));
    }

    /** The currently active failure toast message, or {@code null} if none. */
    public static String activeMessage() {
        // Uses wall-clock time, so the toast expires even while the game is paused.
        return messageUntil > System.currentTimeMillis() ? message : null;
    }

    /** True while this cell should render red. */
    public static boolean isDenied(String questId, int slot) {
        Long until = denied.get(questId + "#" + slot);
        return until != null && until > System.currentTimeMillis();
    }

    private ClientQuestLog() {}
}
