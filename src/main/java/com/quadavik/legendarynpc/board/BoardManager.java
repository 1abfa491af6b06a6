/*
 * Server side of a merchant board. open looks up the board, closes any open dialog, clears this
 * player's sale counters when the board's server-wide reset point has changed, records a
 * BoardSession and sends an OpenBoardPacket. handleBuy reads that session to find the board again.
 * It checks the unlock level, the sell limit, the cost and the inventory space, then moves items,
 * adds merchant XP, plays sounds and resends the board. Sale counters and XP are kept per player
 * and board in NpcProgress. The reset point comes from BoardRotationData through globalLast, which
 * both the restock and the countdown read.
 */
package com.quadavik.legendarynpc.board;

import com.quadavik.legendarynpc.config.BoardDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.data.BoardRotationData;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.data.PlayerNpcProgress;
import com.quadavik.legendarynpc.dialog.DialogSession;
import com.quadavik.legendarynpc.dialog.compat.BackpackScanner;
import com.quadavik.legendarynpc.dialog.compat.PlayerGive;
import com.quadavik.legendarynpc.network.DenyTradePacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenBoardPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/** Sendet die gewählte Tafel an den Client und führt Kauf-Bestätigungen durch. */
public final class BoardManager {

    /**
     * Text sent when the board's message is null or blank.
     */
    private static final String DEFAULT_MESSAGE = "Shop can be\nleveled up\nby trading\nwares.";

    private BoardManager() {}

    /**
     * Returns before creating a session when the board does not exist. The restock runs before
     * sendBoard so the first view already shows cleared counters, and xpGained is 0 because
     * nothing was bought.
     */
    public static void open(ServerPlayer player, String definitionId, int npcEntityId, String boardId) {
        BoardDefinition board = NpcDefinitionManager.getBoard(definitionId, boardId);
        if (board == null) return;
        DialogSession.close(player.m_20148_());
        restockIfDue(player, definitionId, boardId, board);
        BoardSession.open(player.m_20148_(), definitionId, boardId, npcEntityId);
        sendBoard(player, definitionId, boardId, board, 0);
    }

    /** Bestätigter Kauf an tradeIndex. */
    public static void handleBuy(ServerPlayer player, int tradeIndex) {
        BoardSession session = BoardSession.get(player.m_20148_());
        if (session == null) return;
        BoardDefinition board = NpcDefinitionManager.getBoard(session.definitionId, session.boardId);
        // If the definitions no longer contain the board, the stale session is dropped instead of
        // buying.
        if (board == null) { handleClose(player); return; }

        List<BoardDefinition.ResolvedTrade> trades = board.resolvedTrades();
        // Out-of-range indices are ignored without a deny packet.
        if (tradeIndex < 0 || tradeIndex >= trades.size()) return;
        BoardDefinition.ResolvedTrade trade = trades.get(tradeIndex);

        int beforeXp = NpcProgress.getMerchantXp(player, session.definitionId, session.boardId);
        int beforeLevel = levelFor(board, beforeXp);

        PlayerNpcProgress.SellData sell = NpcProgress.sells(player, session.definitionId, session.boardId);
        // Trade 0 is never level-locked; other trades need the level before this purchase to reach
        // unlockLevel. A maxSells of 0 or less means unlimited; maxSells 3 with 3 sold gives
        // soldOut.
        boolean locked = tradeIndex != 0 && beforeLevel < trade.unlockLevel;
        boolean soldOut = trade.maxSells > 0 && sell.soldCount(tradeIndex) >= trade.maxSells;
        if (locked || soldOut) {
            denyTrade(player, tradeIndex);
            return;
        }

        // Every cost stack must be fully present before anything is taken, so a failed check
        // leaves the inventory untouched.
        if (!hasCost(player, trade.cost)) {
            denyTrade(player, tradeIndex);
            return;
        }
        takeCost(player, trade.cost);
        // Reicht der Platz für das Ergebnis nicht, werden die Kosten zurückgegeben
        // und der Kauf abgebrochen.
        if (PlayerGive.spaceFor(player, trade.result) < trade.result.m_41613_()) {
            for (ItemStack refund : trade.cost) giveResult(player, refund.m_41777_());
            player.m_5661_(Component.m_237113_("Not enough inventory space").m_130940_(ChatFormatting.RED), true);
            denyTrade(player, tradeIndex);
            return;
        }
        // The sale is counted only after the result is handed out, so denied or refunded buys use
        // up no stock.
        giveResult(player, trade.result);
        sell.increment(tradeIndex);

        // XP is added before afterXp is read, so levelFor sees the new total.
        NpcProgress.addMerchantXp(player, session.definitionId, session.boardId, trade.xp);
        NpcProgress.markDirty(player);
        int afterXp = NpcProgress.getMerchantXp(player, session.definitionId, session.boardId);
        int afterLevel = levelFor(board, afterXp);

        player.m_6330_(ModSounds.BUY.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));
        // Reaching max_level plays MAX_LEVEL instead of LEVELUP, so one purchase never plays both;
        // with max_level 5, going from level 4 to 5 plays only MAX_LEVEL.
        boolean maxedBefore = beforeLevel >= board.max_level;
        boolean maxedAfter = afterLevel >= board.max_level;
        if (!maxedBefore && maxedAfter) {
            player.m_6330_(ModSounds.MAX_LEVEL.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));
        } else if (afterLevel > beforeLevel) {
            player.m_6330_(ModSounds.LEVELUP.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));
        }
        // UNLOCKED plays once if any trade after index 0 had an unlockLevel above the old level
        // and at or below the new one; going from level 2 to 3 unlocks a trade with unlockLevel 3.
        if (afterLevel > beforeLevel) {
            boolean unlocked = false;
            for (int i = 0; i < trades.size(); i++) {
                int ul = trades.get(i).unlockLevel;
                boolean wasLocked = i != 0 && beforeLevel < ul;
                boolean nowLocked = i != 0 && afterLevel < ul;
                if (wasLocked && !nowLocked) { unlocked = true; break; }
            }
            if (unlocked) {
                player.m_6330_(ModSounds.UNLOCKED.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));
            }
        }
        // The refreshed board carries trade.xp as xpGained; the deny paths never resend the board.
        sendBoard(player, session.definitionId, session.boardId, board, trade.xp);
    }

    /** Ablehnen-Sound + DenyTradePacket an den Client. */
    private static void denyTrade(ServerPlayer player, int tradeIndex) {
        player.m_6330_(ModSounds.DENIED.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DenyTradePacket(tradeIndex));
    }

    /** Zufällige Tonhöhe (0.9–1.1). */
    private static float randomPitch(ServerPlayer player) {
        // Scales the random draw by 0.2 and adds 0.9, so a draw of 0.5 gives a pitch of 1.0.
        return 0.9f + player.m_217043_().m_188501_() * 0.2f;
    }

    /**
     * The level is start_level plus the levels earned from XP, capped at max_level and at 99 and
     * floored at 0. With start 1, earned 3 and max 5 it gives 4, while earned 10 gives 5.
     * sendBoard repeats this formula inline, so both must change together.
     */
    private static int levelFor(BoardDefinition board, int xp) {
        int earned = board.earnedLevels(xp);
        return Math.max(0, Math.min(Math.min(board.max_level, 99), board.start_level + earned));
    }

    public static void handleClose(ServerPlayer player) {
        BoardSession.close(player.m_20148_());
    }

    // --- Restock nach Serverzeit ---

    /** Leert die Verkaufszähler, wenn sich der globale Reset-Zeitpunkt der Tafel geändert hat. */
    private static void restockIfDue(ServerPlayer player, String defId, String boardId, BoardDefinition board) {
        // A restock_time of 0 or less disables restocking, so sale counters for that board are
        // never cleared.
        if (board.restock_time <= 0) return; // 0 = nie
        long global = globalLast(player, defId, boardId);
        PlayerNpcProgress.SellData sell = NpcProgress.sells(player, defId, boardId);
        // Any difference, not only a later value, clears all counters for this player and board
        // and stores the new point.
        if (sell.lastRotationDay != global) {
            sell.sold.clear();
            sell.lastRotationDay = global;
            NpcProgress.markDirty(player);
        }
    }

    /** Globaler "letzter Reset"-Zeitpunkt (server-weit). Fehlt er, gilt die aktuelle Spielzeit. */
    private static long globalLast(ServerPlayer player, String defId, String boardId) {
        long last = BoardRotationData.get(player.f_8924_).last(BoardRotationData.key(defId, boardId));
        // A negative stored value means no reset point exists yet, so the value of m_46467_ on the
        // player's level is used instead.
        return last < 0 ? player.m_9236_().m_46467_() : last;
    }

    /**
     * Builds the whole view from stored progress, so it can be called again after each buy;
     * xpGained is only passed through to the packet.
     */
    private static void sendBoard(ServerPlayer player, String defId, String boardId, BoardDefinition board, int xpGained) {
        int xp = NpcProgress.getMerchantXp(player, defId, boardId);
        int earned = board.earnedLevels(xp);
        int displayLevel = Math.max(0, Math.min(Math.min(board.max_level, 99), board.start_level + earned));
        boolean maxedOut = displayLevel >= board.max_level;
        // cur and next are the cumulative XP thresholds of the current and the next earned level;
        // thresholds 100 and 250 with xp 180 give xpCurrent 80 and xpNeeded 150.
        int cur = board.cumulativeXp(earned);
        int next = board.cumulativeXp(earned + 1);
        int xpCurrent = Math.max(0, xp - cur);
        int xpNeeded = Math.max(0, next - cur);

        PlayerNpcProgress.SellData sell = NpcProgress.sells(player, defId, boardId);
        // Zeit bis zum globalen Reset (-1 = nie).
        // Nutzt denselben globalen Reset-Zeitpunkt wie der Restock.
        int daysUntilReset = -1;
        if (board.restock_time > 0) {
            long now = player.m_9236_().m_46467_();
            // The remaining time is the last reset plus restock_time minus now, worked out in long
            // and floored at 0; last 1000, restock_time 500 and now 1200 give 300.
            daysUntilReset = (int) Math.max(0, globalLast(player, defId, boardId) + (long) board.restock_time - now);
        }

        List<BoardDefinition.ResolvedTrade> trades = board.resolvedTrades();
        List<OpenBoardPacket.TradeView> views = new ArrayList<>();
        for (int i = 0; i < trades.size(); i++) {
            BoardDefinition.ResolvedTrade t = trades.get(i);
            // These flags use displayLevel and mirror the checks in handleBuy.
            boolean locked = i != 0 && displayLevel < t.unlockLevel;
            boolean soldOut = t.maxSells > 0 && sell.soldCount(i) >= t.maxSells;
            // stock is the fraction still available, and 1 for unlimited trades. maxSells 4 with 1
            // sold gives 0.75 and stockLeft 3, while an unlimited trade sends stockLeft 0 and
            // maxSells 0.
            float stock = t.maxSells <= 0 ? 1f
                    : Math.max(0f, Math.min(1f, (float) (t.maxSells - sell.soldCount(i)) / t.maxSells));
            int stockLeft = t.maxSells <= 0 ? 0 : Math.max(0, t.maxSells - sell.soldCount(i));
            views.add(new OpenBoardPacket.TradeView(
                    new ArrayList<>(t.cost), t.result.m_41777_(), locked, soldOut, t.unlockLevel, t.xp, stock, stockLeft, Math.max(0, t.maxSells)));
        }

        // Without a title, the name of the session's NPC entity is used, or "Trades" when there is
        // no session or no entity.
        String title = board.title != null && !board.title.isBlank() ? board.title : npcName(player, BoardSession.get(player.m_20148_()));
        String message = board.message != null && !board.message.isBlank() ? board.message : DEFAULT_MESSAGE;
        // At max level the bar is sent full; the color is "red" when unset.
        float xpProgress = maxedOut ? 1.0f : board.levelProgress(xp);
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenBoardPacket(defId, title, message, board.color != null ? board.color : "red",
                        board.isLeveled(), displayLevel, xpProgress, maxedOut,
                        board.max_level, xpCurrent, xpNeeded, xpGained, daysUntilReset, views));
    }

    private static String npcName(ServerPlayer player, BoardSession session) {
        if (session == null) return "Trades";
        Entity npc = player.m_9236_().m_6815_(session.npcEntityId);
        return npc != null ? npc.m_7755_().getString() : "Trades";
    }

    // --- Inventar-Helfer ---

    private static boolean hasCost(ServerPlayer player, List<ItemStack> cost) {
        for (ItemStack need : cost) {
            if (countItem(player, need) < need.m_41613_()) return false;
        }
        return true;
    }

    private static int countItem(ServerPlayer player, ItemStack like) {
        return BackpackScanner.countMatching(player, like);
    }

    private static void takeCost(ServerPlayer player, List<ItemStack> cost) {
        // Takes each cost stack's full count without checking what take returns, so hasCost must
        // pass first.
        for (ItemStack need : cost) BackpackScanner.take(player, need, need.m_41613_());
    }

    /** Gibt dem Spieler das Ergebnis. */
    private static void giveResult(ServerPlayer player, ItemStack result) {
        PlayerGive.give(player, result);
    }
}
