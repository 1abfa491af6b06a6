/*
 * Checks quest toasts driven by flags, quest items picked up from the ground, and abilities
 * granted by held quest items. The fixture writes a village NPC's quests and four quest item
 * definitions. Every session runs as an operator through play. A test ability, registered once for
 * the class, prints its hooks. A nested subscriber class prints every AbilitiesChangedEvent that
 * touches that ability, so each assertion reads how many hooks and events ran, and in what order.
 */
package com.quadavik.legendarynpc.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Set;

import com.quadavik.legendarynpc.Game;
import com.quadavik.legendarynpc.api.abilities.Abilities;
import com.quadavik.legendarynpc.api.abilities.AbilitiesChangedEvent;
import com.quadavik.legendarynpc.api.abilities.Ability;
import com.quadavik.legendarynpc.api.abilities.ClientAbilities;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quest toasts from flags, quest items on the ground, abilities. */
class QuestJobsTest {
    /**
     * The wolves quest has a counter objective of 3, a player-scope objective and an objective
     * hidden until the clue flag. The gems quest counts held gem items, and the boars quest counts
     * a flag, and both complete on their own.
     */
    static final String QUESTS = """
            { "quests": {
              "wolves": { "name": "Wolf Trouble", "active_flag": "wolves_on", "completed_flag": "wolves_done",
                "objectives": [ { "text": "Slay 3 wolves", "flag": "wolves", "count": 3 },
                                { "text": "Tell the mayor", "flag": "told", "scope": "player" },
                                { "text": "Secret", "flag": "secret", "hidden_until": "clue" } ] },
              "gems": { "name": "Gem Hunt", "active_flag": "gems_on", "completed_flag": "gems_done", "auto_complete": true,
                "objectives": [ { "text": "Find 2 gems", "item": "gem", "count": 2 } ] },
              "boars": { "name": "Boar Hunt", "active_flag": "boars_on", "completed_flag": "boars_done", "auto_complete": true,
                "objectives": [ { "text": "Slay 3 boars", "flag": "boars", "count": 3 } ] } } }
            """;
    static final ResourceLocation SWIM = new ResourceLocation("j3addon", "swim");
    /**
     * This is the chat line shown for each ground pickup, so counting it counts successful
     * pickups.
     */
    static final String TOAST = "[chat] Quest item added to your journal: ";

    /** Another mod: registers an ability and listens for ability changes (found by the game's class scan). */
    @Mod.EventBusSubscriber(modid = "j3addon")
    public static final class Addon {
        @SubscribeEvent
        public static void onChanged(AbilitiesChangedEvent e) {
            // Events that neither had nor have SWIM are ignored, so each printed line belongs to
            // this ability.
            if (e.getBefore().contains(SWIM) || e.getAfter().contains(SWIM)) {
                System.out.println("[addon] event " + e.getReason() + " gained=" + e.gained(SWIM) + " lost=" + e.lost(SWIM));
            }
        }
    }

    @BeforeAll
    static void registerAbility() {
        // Each hook prints what Abilities.has reports during the hook: true inside onGain and
        // false inside onLose.
        Abilities.register(SWIM, new Ability() {
            @Override
            public void onGain(ServerPlayer player) {
                // A refresh from inside a hook finds nothing new: no second event.
                Abilities.refresh(player);
                System.out.println("[addon] gain has=" + Abilities.has(player, SWIM));
            }

            @Override
            public void onLose(ServerPlayer player) {
                System.out.println("[addon] lose has=" + Abilities.has(player, SWIM));
            }

            @Override
            public void onLogin(ServerPlayer player) {
                System.out.println("[addon] login");
            }
        });
    }

    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        Game.config(dir, "npcs/village/npc.json", "{ \"name\": \"Village\" }");
        Game.config(dir, "npcs/village/quests.json", QUESTS);
        Game.config(dir, "quest_items/gem/item.json", "{ \"name\": \"Gem\" }");
        // The key stacks to 2 at most, so a ground stack of 3 cannot be taken in full.
        Game.config(dir, "quest_items/key/item.json", "{ \"name\": \"Key\", \"max_stack\": 2 }");
        Game.config(dir, "quest_items/fin/item.json", "{ \"name\": \"Fin\", \"abilities\": [ \"j3addon:swim\" ] }");
        // The scale also names an ability that no mod registered.
        Game.config(dir, "quest_items/scale/item.json",
                "{ \"name\": \"Scale\", \"abilities\": [ \"j3addon:swim\", \"nomod:fly\" ] }");
    }

    private String play(String... lines) {
        return Game.playAsOperator(dir, lines);
    }

    @Test
    void flagsStartAdvanceAndFinishAQuestWithToasts() {
        String out = play("/npc flag set village wolves_on 1", "/npc flag add village wolves 3",
                "/npc flag set village wolves_done 1");
        Game.has(out, "[cmd] Set village / wolves_on = 1\nsound legendarynpc:quest_start\n[actionbar] Quest started: Wolf Trouble",
                "[cmd] village / wolves -> 3\nsound legendarynpc:objective_done\n"
                        + "[actionbar] Objective done: Slay 3 wolves (Wolf Trouble)",
                "[cmd] Set village / wolves_done = 1\nsound legendarynpc:quest_end\n"
                        + "[actionbar] Quest completed: Wolf Trouble");
    }

    @Test
    void aQuestItemOnTheGroundIsPickedUpIntoTheBag() {
        // The ground stack of 3 gems is picked up when Dev steps onto it.
        String out = play("summon legendarynpc:quest_item 5 0 5 {QuestItem:\"gem\",Count:3}", "tick", "entities",
                "tp 5 0 5", "tick", "entities", "/npc item list");
        Game.has(out, "entity 3 legendarynpc:quest_item", TOAST + "Gem [Open journal]", "[cmd] gem (Gem) x3");
        // Only the first listing shows the item, because it is gone after the pickup.
        assertEquals(1, Game.count(out, "legendarynpc:quest_item \""), out);
    }

    @Test
    void questItemsGrantAbilitiesThatOtherModsSeeAndTheClientGets() {
        String out = play("/npc item give fin", "/npc item take fin");
        Game.has(out, "[addon] gain has=true\n[addon] event CHANGED gained=true lost=false",
                "[addon] lose has=false\n[addon] event CHANGED gained=false lost=true");
        // The refresh inside onGain leads to no second gain event.
        assertEquals(1, Game.count(out, "event CHANGED gained=true"), out);
        out = play("/npc item give fin");
        // An empty session still carries the fin from the previous one, so the login hook and a
        // LOGIN event with gained=true run, and the client receives the ability.
        out = play();
        Game.has(out, "[addon] login\n[addon] event LOGIN gained=true lost=false");
        assertEquals(Set.of(SWIM), ClientAbilities.all());
    }

    // ---- rules ----

    @Test
    void toastsComeOnlyOnTransitionsOfActiveVisibleQuests() {
        // Adding 3 wolves before the quest is active gives no toast, and setting wolves_on to 2
        // gives no second start. Setting wolves to 1 and then adding 5 reaches 6 and crosses 3
        // once. The later reset to 0 does not take it back, and secret stays hidden because clue
        // is never set.
        String out = play("/npc flag add village wolves 3", "/npc flag set village wolves_on 1",
                "/npc flag set village wolves_on 2", "/npc flag set player told 1", "/npc flag set village wolves 1",
                "/npc flag add village wolves 5", "/npc flag set village wolves 0", "/npc flag set village secret 1",
                "/npc flag set village wolves_done 1");
        assertEquals(1, Game.count(out, "Quest started: Wolf Trouble"), out);
        assertEquals(1, Game.count(out, "Objective done: Tell the mayor"), out);
        assertEquals(1, Game.count(out, "Objective done: Slay 3 wolves"), out);
        Game.has(out, "[cmd] village / wolves -> 6\nsound legendarynpc:objective_done", "Quest completed: Wolf Trouble");
        assertFalse(out.contains("Secret"), out);
    }

    @Test
    void autoCompleteFinishesOnTheLastItemWithOneToast() {
        // The first gem comes before the quest is active. The second gem, giving 2, completes it
        // at once with a single completion toast and no objective toast.
        String out = play("/npc item give gem", "/npc flag set village gems_on 1", "/npc item give gem",
                "/npc quest list village");
        Game.has(out, "[cmd] Gave 1x gem (now 2)\nsound legendarynpc:quest_end\n[actionbar] Quest completed: Gem Hunt",
                "[cmd]   gems - Gem Hunt [complete]");
        assertFalse(out.contains("Objective done: Find 2 gems"), out);
        // A counter flag finishes it on a later step, not only when it is first set.
        out = play("/npc flag set village boars_on 1", "/npc flag add village boars 1", "/npc flag add village boars 2");
        Game.has(out, "[cmd] village / boars -> 3\nsound legendarynpc:quest_end\n[actionbar] Quest completed: Boar Hunt");
        assertFalse(out.contains("Objective done: Slay 3 boars"), out);
    }

    @Test
    void groundItemsStayWhenTheyCannotBeTaken() {
        // The key stack holds 3 but only 2 fit, the "nope" id has no definition, and the gem has a
        // pickup delay.
        String out = play("summon legendarynpc:quest_item 5 0 5 {QuestItem:\"key\",Count:3}",
                "summon legendarynpc:quest_item 5 0 5 {QuestItem:\"nope\"}",
                "summon legendarynpc:quest_item 5 0 5 {QuestItem:\"gem\",PickupDelay:32767s}",
                "tp 5 0 5", "tick 3", "entities", "/npc item list", "quit");
        Game.has(out, "[cmd] gem (Gem) x0", "[cmd] key (Key) x2", "sound minecraft:entity.item.pickup");
        assertEquals(1, Game.count(out, TOAST), out);
        // After the last Dev listing, the leftover key, the "nope" item and the delayed gem
        // remain.
        assertEquals(3, Game.count(out.substring(out.lastIndexOf("entity 1 ")), "legendarynpc:quest_item \""), out);
    }

    @Test
    void anAbilityStaysWhileAnyItemGrantsItAndGoesWithTheBag() {
        // fin gains swim. The scale changes the set only through its unregistered id, and taking
        // fin loses nothing while the scale still grants swim. Clearing the bag loses swim, the
        // scale gains it back, and resetting the flags loses it again, which gives two gains and
        // two losses.
        String out = play("/npc item give fin", "/npc item give scale", "/npc item take fin", "/npc item give fin",
                "/npc item clear", "/npc item give scale", "/npc flag reset");
        assertEquals(2, Game.count(out, "[addon] gain has=true"), out);
        assertEquals(2, Game.count(out, "[addon] lose has=false"), out);
        // An id no mod registered is still held: it changes the set without running a hook.
        Game.has(out, "[addon] event CHANGED gained=false lost=false\n[cmd] Gave 1x scale (now 1)",
                "[addon] lose has=false\n[addon] event CHANGED gained=false lost=true\n[cmd] Cleared all quest items",
                "[addon] event CHANGED gained=false lost=true\n[cmd] Reset all flags and progression for every NPC.");
        // After the reset, the client holds no abilities.
        assertEquals(Set.of(), ClientAbilities.all());
    }
}
