package com.quadavik.legendarynpc.dialog;

import com.quadavik.legendarynpc.board.BoardManager;
import com.quadavik.legendarynpc.dialog.action.Actions;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Runs a definition-level trigger's action list and returns its outcome, or
 * {@code null} when there is nothing to run.
 */
public final class TriggerRunner {

    private TriggerRunner() {}

    public static Actions.Outcome run(List<Map<String, Object>> actionList,
                                      ServerPlayer player, String definitionId, Entity npc) {
        // Null means nothing ran; callers must check for it before reading the outcome.
        if (actionList == null || actionList.isEmpty()) return null;
        DialogContext ctx = new DialogContext(player, definitionId, npc);
        Actions.Outcome outcome = Actions.run(actionList, ctx);
        // Open any board the actions asked for on this NPC.
        if (outcome.openBoard != null && npc != null) {
            BoardManager.open(player, definitionId, npc.m_19879_(), outcome.openBoard);
        }
        return outcome;
    }
}
