/*
 * Scripts a creative player placing and editing a WIP sign, then plays on and checks screens,
 * action-bar text, entity lists and permissions. play prepends the shared place-and-edit steps and
 * appends quit, so each test lists only what follows the edit. The NPC definition is written
 * either before start or mid-game through a Runnable step ahead of a reload.
 */
package com.quadavik.legendarynpc.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WIP sign. A creative right-click edits it (WipSignScreen -> SaveWipSignPacket); others read its
 * message; once its id names an NPC, a survival player near it turns it into that NPC.
 */
class WipSignJobsTest {
    // The sign goes on the block 2 -1 3, so it stands at 2 0 3; its editor's message box is at 240 120.
    static final String[] PLACE_AND_EDIT = {"op", "mode creative", "hold legendarynpc:wip_sign", "use 2 -1 3",
        "use 2 0 3", "type Pat", "click 240 120", "type Coming soon"};

    @TempDir
    Path dir;

    private String play(Object... steps) {
        // Example: two steps give the eight shared lines, those two steps, then quit.
        Object[] all = new Object[PLACE_AND_EDIT.length + steps.length + 1];
        System.arraycopy(PLACE_AND_EDIT, 0, all, 0, PLACE_AND_EDIT.length);
        System.arraycopy(steps, 0, all, PLACE_AND_EDIT.length, steps.length);
        all[all.length - 1] = "quit";
        return Game.play(dir, all);
    }

    @Test
    void signIsEditedReadAndBecomesItsNpcOnceTheNpcExists() {
        // Written mid-run, after the first entities check, so the sign must stay a sign until /npc
        // reload loads Patrick.
        Runnable addPatrick = () -> Game.config(dir, "npcs/patrick/npc.json", "{ \"name\": \"Patrick\", \"sign\": \"pat\" }");
        // After saving, the survival player reads the sign and waits 45 ticks with no NPC in
        // sight. Patrick is then added and reloaded, and after 41 more ticks the sign has turned
        // into him.
        String out = play("screen", "click \"Save\"", "screen", "mode survival", "use 2 0 3", "tick 45", "entities",
                addPatrick, "/npc reload", "tick 41", "entities", "use 2 0 3");
        assertTrue(out.contains("screen WipSignScreen\nwidget EditBox \"NPC sign\" 122 74 236 18 value=\"Pat\"\n"
                + "widget EditBox \"Actionbar message\" 122 112 236 18 focused value=\"Coming soon\""), out);
        assertTrue(out.contains("screen none"), out);
        assertTrue(out.contains("[actionbar] Coming soon"), out);
        // Splitting the output at the reload message separates before from after: no NPC entity
        // before it, and Patrick at the block centre 2.50 0.00 3.50 after.
        int reload = out.indexOf("[cmd] Loaded 1 definition(s)");
        assertFalse(out.substring(0, reload).contains("legendarynpc:npc \""), out);
        assertTrue(out.substring(reload).contains("legendarynpc:npc \"Patrick\" 2.50 0.00 3.50"), out);
        // The message appears once, so the last use, made after the sign became Patrick, shows no
        // sign text.
        assertTrue(out.indexOf("[actionbar] Coming soon") == out.lastIndexOf("[actionbar] Coming soon"), out);
    }

    @Test
    void creativePlayersNearItKeepTheSignAndSneakingOnesReadIt() {
        // Patrick exists from the start, yet the creative player near the sign keeps it, and
        // sneaking with an empty hand reads the message instead of opening the editor.
        Game.config(dir, "npcs/patrick/npc.json", "{ \"name\": \"Patrick\", \"sign\": \"pat\" }");
        String out = play("click \"Save\"", "tick 45", "hold minecraft:air", "sneak on", "use 2 0 3", "sneak off",
                "entities");
        assertTrue(out.contains("[actionbar] Coming soon"), out);
        assertFalse(out.contains("legendarynpc:npc \""), out);
    }

    @Test
    void onlyACreativePlayerMaySaveAndTheHiddenToggleIsKept() {
        // The toggle is switched on before saving. Reopening shows it ON with its note, while the
        // survival Save is refused with an action-bar message.
        String out = play("click \"Hidden in survival: OFF\"", "click \"Save\"", "use 2 0 3", "screen",
                "mode survival", "click \"Save\"", "mode creative", "use 2 0 3", "screen");
        assertTrue(out.contains("widget Button \"Hidden in survival: ON\""), out);
        assertTrue(out.contains("text 122 176 \"Only creative players can see this block.\""), out);
        assertTrue(out.contains("[actionbar] Editing a WIP sign requires creative mode"), out);
    }
}
