/*
 * Checks quest markers above NPCs and hidden_if through scripted sessions. Runnables placed among
 * the steps record, on the client side, each NPC's marker and whether the ghost is hidden for the
 * viewer, while the log records dialog screens and entity lookups. The sage's markers come from
 * its answer conditions on the taken flag. The ghost is hidden from a survival player once a
 * player-scope flag is set. The trader's has_item condition is seen only by the periodic poll.
 */
package com.quadavik.legendarynpc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.quadavik.legendarynpc.Game;
import com.quadavik.legendarynpc.client.QuestMarkerClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quest markers over NPCs (QuestMarkerService -> QuestMarkerPacket -> QuestMarkerClient), hidden_if. */
class QuestMarkerJobsTest {
    /**
     * The first answer shows quest_available while taken is exactly 0, and the second shows
     * quest_complete once taken is set. The "Bye" answer's remove marker never becomes a shown
     * marker.
     */
    static final String SAGE_DIALOGS = """
            { "dialogs": { "hello": { "text": "Greetings.", "answers": [
                { "text": "Any work?", "if": [ { "type": "flag", "flag": "taken", "compare": "exactly", "value": 0 } ],
                  "quest_marker": "quest_available" },
                { "text": "Done!", "if": [ { "type": "flag", "flag": "taken" } ], "do": [ { "quest_marker": "quest_complete" } ] },
                { "text": "Bye", "do": [ { "quest_marker": "remove" } ] } ] } } }
            """;
    /**
     * The ghost is hidden while Dev's own banished flag is set.
     */
    static final String GHOST = """
            { "name": "Ghost", "attributes": { "hidden_if": [ { "type": "flag", "flag": "banished", "scope": "player" } ] } }
            """;
    // Sage is entity 3, Ghost entity 4.
    static final List<String> START = List.of("op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"sage\"}",
            "summon legendarynpc:npc 2 0 3 {DefinitionId:\"ghost\"}");

    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        Game.config(dir, "npcs/sage/npc.json", "{ \"name\": \"Sage\" }");
        Game.config(dir, "npcs/sage/dialogs.json", SAGE_DIALOGS);
        Game.config(dir, "npcs/ghost/npc.json", GHOST);
        Game.config(dir, "npcs/ghost/dialogs.json", "{ \"dialogs\": { \"boo\": { \"text\": \"Boo!\" } } }");
    }

    @Test
    void markersFollowTheFlagsAndHiddenIfHidesTheNpcFromSurvivalPlayers() {
        List<String> seen = new ArrayList<>();
        // The snapshot format is marker of 3, marker of 4, then the ghost's hidden state, joined
        // by bars. It runs in the middle of the session because it is one of the steps.
        Runnable look = () -> seen.add(QuestMarkerClient.get(3) + "|" + QuestMarkerClient.get(4) + "|"
                + QuestMarkerClient.isHiddenForViewer(4));
        List<Object> steps = new ArrayList<>(START);
        steps.addAll(List.of("tick 25", look, "/npc flag set sage taken 1", "tick 25", look,
                "look 4", "use", "screen", "key 256", "/npc flag set player banished 1", "tick 25", "look 4",
                "mode creative", "tick 25", look, "look 4", "tp 0 0 100", "tick 25", look, "quit"));
        String out = Game.play(dir, steps.toArray());
        // The snapshots are: the start, after taken is set, creative with banished set, and after
        // Dev moves 100 blocks away, where no marker or hidden state is held.
        assertEquals(List.of("quest_available||false", "quest_complete||false", "quest_complete||true", "||false"), seen);
        // Before the flag Dev sees the ghost and talks to it; after it the client has no such entity.
        assertTrue(out.contains("screen DialogScreen\ntext 128 165 \"▶ Ghost\""), out);
        // Once banished is set in survival, aiming at the ghost fails because the client has no
        // entity 4.
        assertTrue(out.contains("[cmd] Set player / banished = 1\n[error] no entity 4\n"), out);
        // In creative the ghost is shown again (as a ghost: hidden for the viewer) and can be aimed at.
        assertEquals(1, out.split("no entity 4", -1).length - 1, out);
    }

    @Test
    void markersOfConditionsBeyondFlagsArePolledAndRemoveAnswersAreSkipped() {
        // The trader opens "rich" only when Dev holds an emerald, and "poor" otherwise.
        Game.config(dir, "npcs/trader/npc.json", "{ \"name\": \"Trader\" }");
        Game.config(dir, "npcs/trader/dialogs.json", """
                { "start": [ { "screen": "rich", "if": [ { "type": "has_item", "item": "minecraft:emerald" } ] },
                             { "screen": "poor" } ],
                  "dialogs": {
                    "poor": { "text": "Hm.", "answers": [ { "text": "Bye", "do": [ { "quest_marker": "remove" } ] },
                                                          { "text": "Later", "quest_marker": "quest_locked" } ] },
                    "rich": { "text": "Ah!", "answers": [ { "text": "Deal", "quest_marker": "quest_available" } ] } } }
                """);
        List<String> seen = new ArrayList<>();
        Runnable look = () -> seen.add(QuestMarkerClient.get(3));
        // No flag changes: only the poll pass (every 100 ticks) sees the emerald.
        Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"trader\"}", "tick 25", look,
                "give minecraft:emerald", "tick 105", look, "quit");
        // Without an emerald, the poor screen's "Later" answer sets quest_locked and its remove
        // answer is skipped. After the emerald, the poll within the 105 ticks switches the marker
        // to quest_available.
        assertEquals(List.of("quest_locked", "quest_available"), seen);
    }
}
