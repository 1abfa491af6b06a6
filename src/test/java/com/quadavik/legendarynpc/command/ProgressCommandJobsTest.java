/*
 * Drives the progress commands `/npc flag`, `/npc quest`, `/npc tutorial` and `/npc item` through
 * scripted operator games, and checks their chat output. The fixture writes one NPC "village" with
 * quests, a tutorials file, and two quest items. "key" has gain, lose and command hooks; "gem" is
 * bare. The tests fall into two groups. The first shows each command's normal output. The second,
 * under "rules", pins the edge cases: owner aliases, flags at zero, hidden objectives, claim
 * cleanup on restart, tutorial unlock scopes, and stack caps. All flags here belong to the single
 * player Dev, under "player" or under an NPC id.
 */
package com.quadavik.legendarynpc.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** `/npc flag`, `/npc quest`, `/npc tutorial` and `/npc item` on Dev's progress. */
class ProgressCommandJobsTest {
    /**
     * "wolves" has a plain flag objective and a counted one. "bare" has no active_flag, so it can
     * be ticked but never started. "hunt" is repeatable, needs two keys in the bag, and hides
     * "Secret" until the global flag "clue" is set.
     */
    static final String QUESTS = """
            { "quests": {
              "wolves": { "name": "Wolf Trouble", "active_flag": "wolves_on", "completed_flag": "wolves_done",
                "objectives": [ { "text": "Talk to the guard", "flag": "met_guard" },
                                { "text": "Slay 3 wolves", "flag": "wolves", "count": 3 } ] },
              "bare": { "name": "Bare", "objectives": [ { "text": "Look around", "flag": "looked" } ] },
              "hunt": { "name": "Hunt", "active_flag": "hunt_on", "completed_flag": "hunt_done", "repeatable": true,
                "objectives": [ { "text": "Find the key", "item": "key", "count": 2 },
                                { "text": "Secret", "flag": "secret", "scope": "player", "hidden_until": "clue",
                                  "hidden_until_scope": "global" } ] } } }
            """;
    /**
     * The unlocked_by forms cover every scope prefix and the bare name. The tutorial test below
     * shows that "player:", "global:", "*:" and the bare form all read the player's flags, while
     * "village:" reads the village NPC's flags.
     */
    static final String TUTORIALS = """
            { "tutorials": {
              "basics": { "title": "Basics" },
              "combat": { "title": "Combat", "priority": 1, "unlocked_by": "player:fought" },
              "trade":  { "title": "Trading", "priority": 2, "unlocked_by": "global:traded" },
              "star":   { "title": "Star", "priority": 3, "unlocked_by": "*:starred" },
              "town":   { "title": "Town", "priority": 4, "unlocked_by": "village:met" },
              "plain":  { "title": "Plain", "priority": 5, "unlocked_by": "seen" } } }
            """;
    /**
     * max_stack 2 caps the bag. on_gain is given as a list and on_lose as a single object, so both
     * shapes are read. The blank command entry must be ignored without an error.
     */
    static final String KEY = """
            { "name": "&6Old Key", "max_stack": 2,
              "on_gain": [ { "type": "add_flag", "flag": "gained", "scope": "player", "value": 1 } ],
              "on_lose": { "type": "add_flag", "flag": "lost", "scope": "player", "value": 1 },
              "command": [ "npc flag add player cmd_runs 1", "  " ] }
            """;

    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        Game.config(dir, "npcs/village/npc.json", "{ \"name\": \"Village\" }");
        Game.config(dir, "npcs/village/quests.json", QUESTS);
        Game.config(dir, "tutorials/tutorials.json", TUTORIALS);
        Game.config(dir, "quest_items/key/item.json", KEY);
        Game.config(dir, "quest_items/gem/item.json", "{ \"name\": \"Gem\" }");
    }

    /**
     * Every test here runs as operator, so the permission check never interferes.
     */
    private String play(String... lines) {
        return Game.playAsOperator(dir, lines);
    }

    @Test
    void flagCommandsGetSetAddAndResetPerOwner() {
        // "global" and "*" write the same flags as "player": set 2, then add 3 through global,
        // gives 5 under every alias. `reset` with no owner clears everything, so the last read of
        // "met" returns 0.
        String out = play("/npc flag get player", "/npc flag set player met 2", "/npc flag add global met 3",
                "/npc flag get \"*\" met", "/npc flag set village talks 1", "/npc flag get village",
                "/npc flag reset village", "/npc flag get village", "/npc flag get player", "/npc flag reset",
                "/npc flag get player met");
        Game.has(out, "[cmd] player: no flags set", "[cmd] Set player / met = 2\n[cmd] player / met -> 5\n[cmd] player / met = 5",
                "[cmd] Set village / talks = 1\n[cmd] village flags (1):\n[cmd]   talks = 1",
                "[cmd] Reset all progression (flags + seen) for 'village'.\n[cmd] village: no flags set",
                "[cmd] player flags (1):\n[cmd]   met = 5", "[cmd] Reset all flags and progression for every NPC.",
                "[cmd] player / met = 0");
    }

    @Test
    void questCommandsListStartAdvanceCompleteAndReset() {
        // The first `list`, with no owner, lists every NPC's quests. The first two `next` calls
        // tick the objectives in file order, and the counted objective fills in one step. The
        // third `next` completes the quest and the fourth has nothing left. Completing "hunt" puts
        // its two keys in the bag. The resets then narrow from one quest, to one NPC, to all NPCs.
        String out = play("/npc quest list", "/npc quest start village wolves", "/npc quest list village",
                "/npc quest next village wolves", "/npc quest next village wolves", "/npc quest list village",
                "/npc quest next village wolves", "/npc quest next village wolves", "/npc quest complete village hunt",
                "/npc item list", "/npc quest list village", "/npc quest reset village wolves", "/npc quest reset village",
                "/npc quest reset", "/npc quest list village");
        Game.has(out, "[cmd] village\n[cmd]   wolves - Wolf Trouble [not started]\n[cmd]   bare - Bare [not started]",
                "[cmd] Started village / wolves", "[cmd]   wolves - Wolf Trouble [active 0/2]",
                "[cmd] Ticked off 'Talk to the guard'", "[cmd] Ticked off 'Slay 3 wolves'",
                "[cmd]   wolves - Wolf Trouble [active 2/2]", "[cmd] Completed village / wolves",
                "[cmd-error] Nothing left to advance on village / wolves.",
                "[cmd] Completed village / hunt. Rewards are still unclaimed.", "[cmd] key (§6Old Key) x2",
                "[cmd]   wolves - Wolf Trouble [complete]\n[cmd]   bare - Bare [not started]\n[cmd]   hunt - Hunt [complete]",
                "[cmd] Reset village / wolves (0 reward claim(s) cleared)",
                "[cmd] Reset 3 quest(s) for village (0 reward claim(s) cleared)",
                "[cmd] Reset 3 quest(s) across 1 npc(s) (0 reward claim(s) cleared)",
                "[cmd]   wolves - Wolf Trouble [not started]\n[cmd]   bare - Bare [not started]\n[cmd]   hunt - Hunt [not started]");
    }

    @Test
    void tutorialCommandsListUnlockAndLock() {
        // "basics" has no unlocked_by and shows as unlocked at priority 0. "combat" stays locked
        // until the explicit unlock, and locks again with `lock`.
        String out = play("/npc tutorial list", "/npc tutorial unlock combat", "/npc tutorial list",
                "/npc tutorial lock combat", "/npc tutorial list");
        Game.has(out, "[cmd] basics (Basics) priority 0 unlocked\n[cmd] combat (Combat) priority 1 locked",
                "[cmd] Unlocked tutorial combat\n[cmd] basics (Basics) priority 0 unlocked\n"
                        + "[cmd] combat (Combat) priority 1 unlocked",
                "[cmd] Locked tutorial combat\n[cmd] basics (Basics) priority 0 unlocked\n"
                        + "[cmd] combat (Combat) priority 1 locked");
    }

    @Test
    void itemCommandsListGiveTakeAndClearTheBag() {
        // Giving key runs on_gain and its command and posts the journal chat line; taking it runs
        // on_lose. Each of the three flags ends at 1. The list is ordered gem before key, and
        // `clear` empties both.
        String out = play("/npc item list", "/npc item give key", "/npc item take key", "/npc item give gem 3",
                "/npc item list", "/npc item clear", "/npc item list", "/npc flag get player");
        Game.has(out, "[cmd] gem (Gem) x0\n[cmd] key (§6Old Key) x0",
                "[cmd] Gave 1x key (now 1)\n[chat] Quest item added to your journal: §6Old Key [Open journal]",
                "[cmd] Took 1x key (now 0)", "[cmd] Gave 3x gem (now 3)", "[cmd] gem (Gem) x3\n[cmd] key (§6Old Key) x0",
                "[cmd] Cleared all quest items\n[cmd] gem (Gem) x0",
                "[cmd] player flags (3):\n[cmd]   cmd_runs = 1\n[cmd]   gained = 1\n[cmd]   lost = 1");
    }

    // ---- rules ----

    @Test
    void playerGlobalAndStarNameOneOwnerApartFromDefinitions() {
        // Uppercase "GLOBAL" and "*" are both reported and stored as "player". Resetting "player"
        // leaves the village NPC's flag "d" in place.
        String out = play("/npc flag set player a 1", "/npc flag set GLOBAL b 2", "/npc flag set \"*\" c 3",
                "/npc flag set village d 4", "/npc flag get global", "/npc flag reset player", "/npc flag get village");
        Game.has(out, "[cmd] Set player / b = 2", "[cmd] player flags (3):\n[cmd]   a = 1\n[cmd]   b = 2\n[cmd]   c = 3\n[cmd] Reset",
                "for 'player'.\n[cmd] village flags (1):\n[cmd]   d = 4");
    }

    @Test
    void flagsThatReachZeroAreRemoved() {
        // Negative values are kept (-2). A value that returns to 0, or is set to 0, is dropped, so
        // the village ends with no flags.
        String out = play("/npc flag add village n -2", "/npc flag add village n 2", "/npc flag set village m 5",
                "/npc flag set village m 0", "/npc flag get village");
        Game.has(out, "[cmd] village / n -> -2\n[cmd] village / n -> 0", "[cmd] village: no flags set");
    }

    @Test
    void unknownQuestsAndQuestsWithoutActiveFlagAreRefused() {
        // Unknown quest ids list the NPC's known quests in sorted order. `next` on "bare" still
        // ticks its one objective even though `start` refused it.
        String out = play("/npc quest start village nope", "/npc quest list nobody", "/npc quest reset nobody",
                "/npc quest start village bare", "/npc quest next village bare", "/npc quest next village bare");
        Game.has(out, "[cmd-error] No quest 'nope' for 'village'. Known: bare, hunt, wolves",
                "[cmd-error] No quests.json for 'nobody'. Known: village", "[cmd-error] No quests found for nobody",
                "[cmd-error] Quest 'bare' has no active_flag, so it cannot be started.",
                "[cmd] Ticked off 'Look around'\n", "[cmd-error] Nothing left to advance on village / bare.");
    }

    @Test
    void advanceSkipsHiddenObjectivesAndItemObjectivesFillTheBag() {
        // `next` on a quest that has not started starts it. With "clue" unset, the hidden "Secret"
        // objective is skipped, so the third `next` completes the quest after one tick. After a
        // reset empties the bag and the global clue is set, the same steps tick "Secret" too and
        // end at 2/2.
        String out = play("/npc quest next village hunt", "/npc quest next village hunt", "/npc item list",
                "/npc quest next village hunt", "/npc quest reset village hunt", "/npc item list",
                "/npc flag set global clue 1", "/npc quest next village hunt", "/npc quest next village hunt",
                "/npc quest next village hunt", "/npc quest list village");
        Game.has(out, "[cmd] Started village / hunt\n", "[cmd] Ticked off 'Find the key'\n", "[cmd] key (§6Old Key) x2",
                "[cmd] key (§6Old Key) x2\n[cmd] Completed village / hunt\n",
                "[cmd] Reset village / hunt (0 reward claim(s) cleared)\n[cmd] gem (Gem) x0\n[cmd] key (§6Old Key) x0",
                "[cmd] Ticked off 'Secret'\n", "[cmd]   hunt - Hunt [active 2/2]");
    }

    @Test
    void restartingARepeatableQuestClearsOnlyItsRewardClaims() {
        // Switching hunt_on off and on restarts the repeatable quest. That clears claims under
        // "__claim:hunt:" but not "__claim:hunter:0", which only shares the start of the name. The
        // later reset clears the one new claim.
        String out = play("/npc quest start village hunt", "/npc flag set village \"__claim:hunt:0\" 1",
                "/npc flag set village \"__claim:hunter:0\" 1", "/npc flag set village hunt_on 0",
                "/npc flag set village hunt_on 1", "/npc flag get village \"__claim:hunt:0\"",
                "/npc flag get village \"__claim:hunter:0\"", "/npc flag set village \"__claim:hunt:1\" 1",
                "/npc quest reset village hunt");
        Game.has(out, "[cmd] village / __claim:hunt:0 = 0", "[cmd] village / __claim:hunter:0 = 1",
                "[cmd] Reset village / hunt (1 reward claim(s) cleared)");
    }

    @Test
    void tutorialUnlockedByReadsPlayerScopesFromThePlayersFlags() {
        // With only player flags set, every tutorial except the village-scoped one unlocks. After
        // a full reset and only the village's "met", only "town" unlocks.
        String out = play("/npc flag set player fought 1", "/npc flag set player traded 1",
                "/npc flag set player starred 1", "/npc flag set player met 1", "/npc flag set player seen 1",
                "/npc tutorial list", "/npc flag reset", "/npc flag set village met 1", "/npc tutorial list",
                "/npc tutorial unlock nope");
        Game.has(out, "[cmd] combat (Combat) priority 1 unlocked\n[cmd] trade (Trading) priority 2 unlocked\n"
                + "[cmd] star (Star) priority 3 unlocked\n[cmd] town (Town) priority 4 locked\n"
                + "[cmd] plain (Plain) priority 5 unlocked",
                "[cmd] combat (Combat) priority 1 locked\n[cmd] trade (Trading) priority 2 locked\n"
                + "[cmd] star (Star) priority 3 locked\n[cmd] town (Town) priority 4 unlocked\n"
                + "[cmd] plain (Plain) priority 5 locked",
                "[cmd-error] Unknown tutorial: nope");
    }

    @Test
    void bagCapsAtMaxStackAndAGainThatChangesNothingRunsNothing() {
        // Giving 5 keys stops at max_stack 2. The next give changes nothing, so on_gain and its
        // command do not run again. Taking 9 removes only the 2 held, and a further take fails.
        // Gem has no max_stack and holds 500.
        String out = play("/npc item give key 5", "/npc item give key", "/npc item take key 9", "/npc item take key",
                "/npc item give nope", "/npc item give gem 500", "/npc item list", "/npc flag get player");
        Game.has(out, "[cmd] Gave 5x key (now 2)", "[cmd] Gave 1x key (now 2)\n[cmd] Took 2x key (now 0)\n",
                "[cmd-error] You do not have key", "[cmd-error] Unknown quest item: nope", "[cmd] gem (Gem) x500",
                "[cmd] player flags (3):\n[cmd]   cmd_runs = 1\n[cmd]   gained = 1\n[cmd]   lost = 1");
        // Exactly one journal message means only the first, effective give announced the key.
        assertTrue(out.split("Quest item added to your journal: §6Old Key", -1).length == 2, out);
        // The blank command string must not be run as an action.
        assertFalse(out.contains("Unknown dialog action"), out);
    }
}
