package com.quadavik.legendarynpc.dialog;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.board.BoardManager;
import com.quadavik.legendarynpc.config.DialogDefinition;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.action.Actions;
import com.quadavik.legendarynpc.dialog.conditions.Conditions;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.QuestMarkerService;
import com.quadavik.legendarynpc.network.CloseDialogPacket;
import com.quadavik.legendarynpc.network.DenyDialogPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenDialogPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side dialogue navigation: opening a conversation, resolving screen
 * conditions, running a chosen answer's actions, and jumping to the next screen.
 *
 * <p>All decisions run on the server against definitions + flags; the client only
 * renders whatever {@link OpenDialogPacket} it is sent. Thread this assumption
 * through every method — nothing here should trust client-supplied state.
 */
public final class DialogManager {

    private DialogManager() {}

    /**
     * Begins a conversation with {@code npc} for {@code player}: resolves the entry
     * screen via the {@code start} conditions, opens a {@link DialogSession}, and
     * sends the first screen.
     */
    public static void openFor(ServerPlayer player, NpcEntity npc) {
        // Drop this player's cached quest marker for the NPC being talked to so it
        // is re-evaluated after the conversation.
        QuestMarkerService.invalidate(player.m_20148_(), npc.m_19879_());

        String defId = npc.getDefinitionId();
        DialogDefinition dialog = NpcDefinitionManager.getDialog(defId);
        if (dialog == null || dialog.dialogs.isEmpty()) {
            return;
        }

        DialogContext ctx = new DialogContext(player, defId, npc);
        String screenName = DialogLogic.resolveStart(dialog, ctx);
        if (screenName == null || !dialog.dialogs.containsKey(screenName)) {
            return;
        }
        DialogDefinition.Screen screen = dialog.dialogs.get(screenName);
        // A silent start never opens a session, so answer packets that arrive later are ignored by
        // handleAnswer.
        if (screen.silent) {
            // Start resolved to a silent rule: just run its actions — never open a
            // screen or draw its empty UI shell.
            runSilent(screen, ctx);
            return;
        }
        DialogSession.open(player.m_20148_(), defId, npc, screenName);
        sendScreen(player, defId, npc.m_7755_().getString(), dialog, screenName, ctx);
    }

    /** Opens {@code npc}'s dialogue directly at {@code screenName} (for {@code NPC open}). Falls back to the normal start screen if that screen is missing. */
    public static void openAt(ServerPlayer player, NpcEntity npc, String screenName) {
        QuestMarkerService.invalidate(player.m_20148_(), npc.m_19879_());

        String defId = npc.getDefinitionId();
        DialogDefinition dialog = NpcDefinitionManager.getDialog(defId);
        if (dialog == null || screenName == null || !dialog.dialogs.containsKey(screenName)) {
            openFor(player, npc); // missing screen → the normal start, never a crash
            return;
        }
        DialogContext ctx = new DialogContext(player, defId, npc);
        DialogDefinition.Screen screen = dialog.dialogs.get(screenName);
        if (screen.silent) {
            runSilent(screen, ctx);
            return;
        }
        DialogSession.open(player.m_20148_(), defId, npc, screenName);
        sendScreen(player, defId, npc.m_7755_().getString(), dialog, screenName, ctx);
    }

    /**
     * Re-draws the dialog UI at {@code screenName} without marking it seen or running
     * its {@code on_open}: the visible answers are rebuilt from the current definition
     * and a session is opened on that screen (if the live script no longer has that
     * screen, fall back to the start).
     */
    public static void reopenAt(ServerPlayer player, NpcEntity npc, String screenName) {
        String defId = npc.getDefinitionId();
        DialogDefinition dialog = NpcDefinitionManager.getDialog(defId);
        if (dialog == null || !dialog.dialogs.containsKey(screenName)) {
            openFor(player, npc); // screen gone from the live script → normal start
            return;
        }
        DialogDefinition.Screen screen = dialog.dialogs.get(screenName);
        if (screen.silent) {
            // openFor re-resolves the start rather than running this screen's actions directly.
            openFor(player, npc); // reresolve a (now?) silent rule without drawing
            return;
        }

        DialogContext ctx = new DialogContext(player, defId, npc);
        // open replaces any existing session for this player, so the answer index is checked
        // against this screen.
        DialogSession.open(player.m_20148_(), defId, npc, screenName); // keep session on this screen; no seen-mark
        List<String> texts = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (int i : DialogLogic.visibleAnswers(screen, ctx)) {
            texts.add(DialogArgs.colors(screen.answers.get(i).text));
            indices.add(i);
        }
        // firstView is always false here because the screen was not marked seen.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenDialogPacket(defId, screenName, npc.m_19879_(),
                        npc.m_7755_().getString(), DialogArgs.colors(screen.text),
                        texts, indices, false, true));
    }

    /** Applies a <em>deferred</em> answer's outcome: board, deny, close or next screen. */
    public static void applyDelayedOutcome(ServerPlayer player, String definitionId,
                                           Entity npc, Actions.Outcome outcome) {
        if (outcome == null) {
            return;
        }
        if (outcome.openBoard != null) {
            // -1 stands for "no NPC" when the NPC entity is absent.
            int npcId = npc != null ? npc.m_19879_() : -1;
            BoardManager.open(player, definitionId, npcId, outcome.openBoard);
            return;
        }
        if (outcome.deny) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new DenyDialogPacket(outcome.denyMessage));
            return;
        }
        if (outcome.close) {
            handleClose(player);
            return;
        }
        if (outcome.nextScreen == null) {
            return;
        }

        DialogDefinition dialog = NpcDefinitionManager.getDialog(definitionId);
        if (dialog == null || !dialog.dialogs.containsKey(outcome.nextScreen)) {
            return;
        }
        DialogContext ctx = new DialogContext(player, definitionId, npc);
        DialogDefinition.Screen screen = dialog.dialogs.get(outcome.nextScreen);
        if (screen.silent) {
            runSilent(screen, ctx);
            return;
        }
        DialogSession session = DialogSession.get(player.m_20148_());
        if (session == null || !session.definitionId.equals(definitionId)) {
            // Without an existing session or an NPC entity there is nothing to bind a new session
            // to, so the outcome is dropped.
            if (npc == null) {
                return;
            }
            DialogSession.open(player.m_20148_(), definitionId, npc, outcome.nextScreen);
        } else {
            session.currentScreen = outcome.nextScreen;
        }
        String name = npc != null ? npc.m_7755_().getString() : definitionId;
        sendScreen(player, definitionId, name, dialog, outcome.nextScreen, ctx);
    }

    /**
     * Resolves the player's chosen answer: route to a locked fallback if its
     * conditions fail, otherwise run its {@code do:} actions and advance to the
     * answer's {@code open_screen} (or close if none).
     */
    public static void handleAnswer(ServerPlayer player, int answerIndex) {
        DialogSession session = DialogSession.get(player.m_20148_());
        if (session == null) {
            return; // stale packet, no open dialog
        }
        DialogDefinition dialog = NpcDefinitionManager.getDialog(session.definitionId);
        if (dialog == null) {
            handleClose(player);
            return;
        }
        DialogDefinition.Screen screen = dialog.dialogs.get(session.currentScreen);
        if (screen == null || answerIndex < 0 || answerIndex >= screen.answers.size()) {
            return; // stale or tampered index, ignore
        }
        DialogDefinition.Answer answer = screen.answers.get(answerIndex);
        // The NPC may be null here if the entity is gone; actions still run against a context
        // without it.
        Entity npc = player.m_9236_().m_6815_(session.npcEntityId);
        DialogContext ctx = new DialogContext(player, session.definitionId, npc);
        boolean pass = Conditions.testAll(answer.conditions, ctx);

        Actions.Outcome outcome;
        String nextScreen;
        if (pass) {
            outcome = Actions.run(answer.doActions, ctx);
            nextScreen = outcome.nextScreen != null ? outcome.nextScreen : answer.openScreen;
        } else if (answer.elseAction != null) {
            outcome = Actions.run(answer.elseAction, ctx);
            // On the else path, only the fallback's own next screen counts; answer.openScreen is
            // ignored.
            nextScreen = outcome.nextScreen;
        } else {
            return; // locked with no fallback; the button shouldn't have been offered
        }
        // A bare `open` (no screen) goes back to the start screen.
        if (outcome.nextScreen == null && outcome.openStart) nextScreen = DialogLogic.resolveStart(dialog, ctx);

        // Denied: play the denied sound, send the deny message, and stay put.
        if (outcome.deny) {
            // A deny keeps the session on the current screen, so the player can choose again.
            player.m_6330_(ModSounds.DENIED.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new DenyDialogPacket(outcome.denyMessage));
            return;
        }

        // Confirm the answer with its sound.
        player.m_6330_(ModSounds.ANSWER.get(), SoundSource.PLAYERS, 1.0f, randomPitch(player));

        // An answer that opens a board brings the board up instead of advancing
        // to another screen.
        if (outcome.openBoard != null) {
            BoardManager.open(player, session.definitionId, session.npcEntityId, outcome.openBoard);
            return;
        }

        // `open npc:`: this answer hands the conversation to another NPC, so the
        // current dialog closes and the other NPC's dialog opens in its place.
        if (outcome.switchNpc != null && !outcome.switchNpc.isEmpty()) {
            // The current dialog closes first so its on_dialog_close trigger runs and its session
            // is removed before the other NPC's session is opened.
            handleClose(player);
            switchTo(player, outcome.switchNpc, outcome.switchScreen, outcome.switchRange);
            return;
        }

        if (outcome.close) {
            handleClose(player); // the answer ends the conversation
            return;
        }

        if (nextScreen != null && dialog.dialogs.containsKey(nextScreen)) {
            DialogDefinition.Screen next = dialog.dialogs.get(nextScreen);
            if (next.silent) {
                // Silent screen: run its actions, then close — it is never drawn.
                runSilent(next, ctx);
                // The conversation ends after a silent screen; the session is not moved to it.
                handleClose(player);
                return;
            }
            session.currentScreen = nextScreen;
            sendScreen(player, session.definitionId, npcName(player, session), dialog, nextScreen, ctx);
        } else {
            // A missing or unknown next screen ends the conversation.
            handleClose(player);
        }
    }

    /**
     * Opens ANOTHER NPC's dialog for {@code player}: finds the nearest
     * {@link NpcEntity} with definition {@code defId} within {@code range} of the
     * player and drives the normal {@link #openFor}/{@link #openAt} flow against it.
     * Returns whether such an NPC was found (logs a warn and no-ops otherwise).
     */
    public static boolean switchTo(ServerPlayer player, String defId, String screen, double range) {
        NpcEntity target = null;
        double best = Double.MAX_VALUE;
        for (NpcEntity candidate : player.m_284548_().m_6443_(NpcEntity.class,
                player.m_20191_().m_82400_(range),
                n -> defId.equals(n.getDefinitionId()))) {
            // Candidates are ranked by this value; on a tie the first one found is kept.
            double d = candidate.m_20280_(player);
            if (d < best) { best = d; target = candidate; }
        }
        if (target == null) {
            LegendaryNPC.LOG.warn("open: no '{}' NPC within {} blocks of {}",
                    defId, range, player.m_7755_().getString());
            return false;
        }
        if (screen != null && !screen.isEmpty()) {
            openAt(player, target, screen);
        } else {
            openFor(player, target);
        }
        return true;
    }

    /**
     * Ends the player's current conversation: runs the NPC's
     * {@code triggers.on_dialog_close} actions, then clears the session and tells
     * the client to close its GUI. Idempotent — safe to call when no session exists.
     */
    public static void handleClose(ServerPlayer player) {
        DialogSession session = DialogSession.get(player.m_20148_());
        if (session != null) {
            // The dialog may have changed quest state; drop the cached marker so it
            // is re-evaluated for this NPC once the conversation ends.
            QuestMarkerService.invalidate(player.m_20148_(), session.npcEntityId);

            // Triggers run before the session is removed, so DialogSession.get still returns it
            // while they run.
            NpcDefinition def = NpcDefinitionManager.get(session.definitionId);
            if (def != null && !def.triggers.onDialogClose.isEmpty()) {
                Entity npc = player.m_9236_().m_6815_(session.npcEntityId);
                TriggerRunner.run(def.triggers.onDialogClose, player, session.definitionId, npc);
            }
        }
        // The session is removed and the close packet is sent even when there was no session,
        // which is what makes this call idempotent.
        DialogSession.close(player.m_20148_());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CloseDialogPacket());
    }

    /**
     * Runs a {@code silent: true} screen's actions and draws NOTHING. Used whenever
     * the dialogue resolves or routes to a silent screen.
     */
    private static void runSilent(DialogDefinition.Screen screen, DialogContext ctx) {
        // Only on_open runs; answers are never evaluated and no packet is sent.
        if (screen.onOpen != null && !screen.onOpen.isEmpty()) {
            Actions.run(screen.onOpen, ctx);
        }
    }

    /** A small random pitch between 0.9 and 1.1. */
    private static float randomPitch(ServerPlayer player) {
        // This gives a pitch between 0.9 and 1.1; for example, a draw of 0.25 gives 0.95.
        return 0.9f + player.m_217043_().m_188501_() * 0.2f;
    }

    /** Runs the screen's {@code on_open}, then sends the filtered answers to the client. */
    private static void sendScreen(ServerPlayer player, String defId, String npcName,
                                   DialogDefinition dialog, String screenName, DialogContext ctx) {
        DialogDefinition.Screen screen = dialog.dialogs.get(screenName);
        // on_open runs before the answers are filtered, so flags it sets already decide which
        // answers are visible.
        if (screen.onOpen != null && !screen.onOpen.isEmpty()) {
            Actions.run(screen.onOpen, ctx);
        }
        // True only the first time this player sees this screen of this NPC.
        boolean firstView = NpcProgress.markSeenFirstTime(player, defId, screenName);
        List<String> texts = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (int i : DialogLogic.visibleAnswers(screen, ctx)) {
            texts.add(DialogArgs.colors(screen.answers.get(i).text));
            indices.add(i);
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenDialogPacket(defId, screenName,
                        ctx.npc == null ? -1 : ctx.npc.m_19879_(), npcName,
                        DialogArgs.colors(screen.text), texts, indices, firstView));
    }

    private static String npcName(ServerPlayer player, DialogSession session) {
        Entity npc = player.m_9236_().m_6815_(session.npcEntityId);
        // Returns an empty name once the NPC entity is gone.
        return npc != null ? npc.m_7755_().getString() : "";
    }
}
