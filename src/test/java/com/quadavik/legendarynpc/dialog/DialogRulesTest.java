/*
 * Checks the dialog rules below the UI: each condition type through Conditions.testOne, each
 * action type through Actions.run and its Outcome, and the answer flow of
 * DialogManager.handleAnswer. inGame starts a game with the shared NPCs and extra files and runs
 * the setup lines. It then hands the live player and guide to a lambda that does the checks inside
 * the game. Failures are gathered into a list that is asserted empty at the end, so one run
 * reports every failing row. Rows are JSON written with single quotes and turned into Gson maps by
 * json.
 */
package com.quadavik.legendarynpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadavik.legendarynpc.Game;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.action.Actions;
import com.quadavik.legendarynpc.dialog.conditions.Conditions;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dialog rules: the 16 condition types, the 25 action types, and an answer's do / else / deny paths. */
class DialogRulesTest {
    @TempDir
    Path dir;

    private static final Gson GSON = new Gson();
    /**
     * With this map type Gson yields numbers as Double, which is the form the DialogArgs readers
     * are tested against.
     */
    private static final Type MAP = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Each answer of start covers one path, and its index matches a row in
     * anAnswerRunsDoOrElseAndThenOpensDeniesOrCloses; quiet is silent and only runs on_open.
     */
    private static final String PATHS_DIALOGS = """
            { "dialogs": {
                "start": { "text": "S", "answers": [
                  {"text": "pass", "do": {"type": "set_flag", "flag": "x"}, "open": "two"},
                  {"text": "else", "if": [ {"type": "flag", "flag": "no"} ], "open": "two",
                   "else": [ {"type": "set_flag", "flag": "x"}, {"type": "open", "screen": "three"} ]},
                  {"text": "else, no open", "if": [ {"type": "flag", "flag": "no"} ], "open": "two",
                   "else": {"type": "set_flag", "flag": "x"}},
                  {"text": "locked", "if": [ {"type": "flag", "flag": "no"} ], "do": {"type": "set_flag", "flag": "x"}},
                  {"text": "deny", "do": [ {"type": "set_flag", "flag": "x"}, {"type": "deny"} ], "open": "two"},
                  {"text": "open wins", "do": {"type": "open", "screen": "three"}, "open": "two"},
                  {"text": "unknown screen", "open": "nowhere"},
                  {"text": "silent", "open": "quiet"},
                  {"text": "back to start", "do": [ {"type": "set_flag", "flag": "x"}, {"type": "open"} ], "open": "two"},
                  {"text": "later", "do": {"type": "open", "screen": "three", "delay": 2}, "open": "two"} ] },
                "two": { "text": "2" }, "three": { "text": "3" },
                "quiet": { "silent": true, "on_open": [ {"type": "set_flag", "flag": "x"} ] } } }""";

    private static Map<String, Object> json(String text) {
        // Swapping ' for " lets the rows avoid escaped quotes, so no value in them may contain an
        // apostrophe.
        return GSON.fromJson(text.replace('\'', '"'), MAP);
    }

    /** Starts the game with the guide (entity 3), runs the player lines, then body with Dev and the guide, then quits. */
    private String inGame(BiConsumer<ServerPlayer, NpcEntity> body, String... lines) {
        // Builds on the guide and smith setup, adding the paths NPC, the quest item ring, and a
        // rewards loot table yielding 2 golden apples for give_loot.
        DialogJobsTest.npcs(dir);
        Game.config(dir, "npcs/paths/npc.json", "{\"name\": \"Paths\"}");
        Game.config(dir, "npcs/paths/dialogs.json", PATHS_DIALOGS);
        Game.config(dir, "quest_items/ring/item.json", "{\"name\": \"Ring\"}");
        Game.config(dir, "npcs/guide/loot/rewards.json", "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": "
                + "\"minecraft:item\", \"name\": \"minecraft:golden_apple\", \"functions\": [{\"function\": "
                + "\"minecraft:set_count\", \"count\": 2}]}]}]}");
        // Steps mix plain lines with a Runnable, so body runs at that point: after every given
        // line has played and before quit.
        List<Object> steps = new ArrayList<>(List.of("op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guide\"}"));
        steps.addAll(List.of(lines));
        steps.add((Runnable) () -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // The guide was summoned right after op, so it is entity 3, cast to NpcEntity; body
            // gets index 0 of the server's list as the player.
            body.accept(server.m_6846_().m_11314_().get(0), (NpcEntity) server.m_129783_().m_6815_(3));
        });
        steps.add("quit");
        return Game.play(dir, steps.toArray());
    }

    private static int flag(ServerPlayer p, String name) {
        // Reads a flag in the guide's own scope, the default that the action rows write to.
        return NpcProgress.getFlag(p, "guide", name);
    }

    private static int count(ServerPlayer p, String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // Sums m_41613_() over every index below m_6643_() whose entry m_150930_ the item. Amounts
        // spread over more than one entry, such as the 70 apples, are therefore counted in full.
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_150930_(item)) n += p.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    private static boolean ticks(ServerPlayer p, int n) {
        // Returns true so it can sit between two checks in one && chain, as the delay rows do: the
        // first check runs before the ticks and the last runs after them.
        for (int i = 0; i < n; i++) p.f_8924_.tickServer();
        return true;
    }

    // condition | expected, for Dev holding a diamond, with 3 bread, 1 ring, guide flag f = 2, player flag g = 1,
    // mine_stone, score kills = 5, xp level 3, day time 1000, clear weather, in the overworld, no other mods
    private static final String[][] CONDITIONS = {
        {"{'type':'flag','flag':'f','value':2}", "true"},
        {"{'type':'flag','flag':'f','value':3}", "false"},
        {"{'type':'flag','flag':'f','compare':'at_most','value':1}", "false"},
        {"{'type':'flag','flag':'f','value':3,'negate':'true'}", "true"},
        {"{'type':'flag','flag':'g','scope':'player'}", "true"},
        {"{'type':'flag','flag':'g'}", "false"},
        {"{'type':'held_item','item':'minecraft:diamond','tag':'Grade','value':'fine'}", "true"},
        {"{'type':'held_item','item':'minecraft:diamond','tag':'Grade','values':['rough']}", "false"},
        {"{'type':'held_item','item':'minecraft:bread'}", "false"},
        {"{'type':'has_item','item':'minecraft:bread','count':3}", "true"},
        {"{'type':'has_item','item':'minecraft:bread','count':4}", "false"},
        {"{'type':'has_item','item':'minecraft:diamond','tag':'Grade','value':'fine'}", "true"},
        {"{'type':'has_quest_item','item':'ring'}", "true"},
        {"{'type':'has_quest_item','item':'ring','count':2}", "false"},
        {"{'type':'advancement','id':'minecraft:story/mine_stone'}", "true"},
        {"{'type':'advancement','id':'minecraft:end/kill_dragon'}", "false"},
        {"{'type':'advancement','id':'minecraft:end/kill_dragon','has':false}", "true"},
        {"{'type':'scoreboard','objective':'kills','value':5}", "true"},
        {"{'type':'scoreboard','objective':'kills','compare':'exactly','value':4}", "false"},
        {"{'type':'scoreboard','objective':'none','compare':'at_most','value':0}", "true"},
        {"{'type':'xp_level','op':'>','value':2}", "true"},
        {"{'type':'xp_level','value':4}", "false"},
        {"{'type':'season','value':'spring'}", "false"},
        {"{'type':'season','value':'spring','negate':true}", "true"},
        {"{'type':'time_of_day','is':'day'}", "true"},
        {"{'type':'time_of_day','value':'night'}", "false"},
        {"{'type':'time_of_day','min':500,'max':2000}", "true"},
        {"{'type':'time_of_day','min':23000,'max':2000}", "false"},
        {"{'type':'weather','is':'clear'}", "true"},
        {"{'type':'weather','is':'rain'}", "false"},
        {"{'type':'dimension','dimension':'overworld'}", "true"},
        {"{'type':'dimension','value':'minecraft:the_nether'}", "false"},
        {"{'type':'reskillable_level','skill':'mining'}", "false"},
        {"{'type':'temperature','value':10}", "false"},
        {"{'type':'all_of','conditions':[{'type':'flag','flag':'f'},{'type':'xp_level','value':3}]}", "true"},
        {"{'type':'all_of','conditions':[{'type':'flag','flag':'f'},{'type':'xp_level','value':4}]}", "false"},
        {"{'type':'any_of','conditions':[{'type':'xp_level','value':4},{'type':'flag','flag':'f'}]}", "true"},
        {"{'type':'any_of','conditions':[]}", "false"},
        {"{'type':'not','condition':{'type':'flag','flag':'f'}}", "false"},
        {"{'type':'not','conditions':[{'type':'xp_level','value':4}]}", "true"},
        {"{'type':'moon_phase'}", "false"},
        {"{'type':'moon_phase','negate':true}", "false"},
    };

    @Test
    void eachConditionTypeDecidesOnThePlayersState() {
        // Collecting mismatches lets the single assertion list every failing row.
        List<String> wrong = new ArrayList<>();
        // The sorted set counts distinct types; 17 shows the table reaches all 16 known types plus
        // one unknown.
        Set<String> types = new TreeSet<>();
        inGame((p, npc) -> {
            // These lines build the state listed in the table's header. The diamond, bread, ring
            // and advancement come from the lines passed to inGame.
            NpcProgress.setFlag(p, "guide", "f", 2);
            NpcProgress.setFlag(p, FlagScope.PLAYER, "g", 1);
            p.m_21205_().m_41784_().m_128359_("Grade", "fine");
            Scoreboard board = p.m_36329_();
            board.m_83471_(p.m_6302_(), board.addObjective("kills")).setScore(5);
            p.f_36078_ = 3;
            p.m_9236_().setDayTime(1000);
            // With guide as the id, flag conditions read the guide's scope unless scope says
            // otherwise. With f = 2, value 2 passes, value 3 fails and at_most 1 fails, and negate
            // given as the string 'true' flips value 3 to a pass; g passes only with scope player.
            DialogContext ctx = new DialogContext(p, "guide", npc);
            for (String[] row : CONDITIONS) {
                Map<String, Object> c = json(row[0]);
                types.add((String) c.get("type"));
                // More worked rows: time_of_day with min 23000 and max 2000 fails at day time
                // 1000, so the range does not wrap. The objective 'none', never added, passes
                // at_most 0. any_of with no conditions fails, not accepts either condition or
                // conditions, and both moon_phase rows fail whether or not negate is set.
                boolean got = Conditions.testOne(c, ctx);
                if (got != Boolean.parseBoolean(row[1])) wrong.add(row[0] + " gave " + got);
            }
        }, "hold minecraft:diamond", "give minecraft:bread 3", "/npc item give ring",
                "/advancement grant Dev only minecraft:story/mine_stone");
        assertEquals(List.of(), wrong);
        assertEquals(17, types.size(), types.toString()); // the 16 types and an unknown one
    }

    /**
     * Pairs a JSON action with a check that receives the returned Outcome and everything printed
     * while the action ran.
     */
    private record Act(String json, BiPredicate<Actions.Outcome, String> ok) {}

    @Test
    void eachActionTypeDoesItsWork() {
        List<String> wrong = new ArrayList<>();
        Set<String> types = new TreeSet<>();
        inGame((p, npc) -> {
            ServerLevel level = p.m_284548_();
            // ctx is shared by every row, which no_repeat relies on: the open_random row runs a
            // second time with the same ctx and expects the other screen, the blank entry in
            // 'more, ,again' being skipped.
            DialogContext ctx = new DialogContext(p, "guide", npc);
            // start_counter without count_type counts kills. The counter lives as a guide flag
            // under this composed name, 1 while running and 0 after stop_counter.
            String counter = Actions.COUNTER_PREFIX + "kill:minecraft:cow" + Actions.COUNTER_SPLIT + "cows";
            // Rows run in order on shared state. a goes to 4, then 3 via add_flag -1, then 0, so
            // the following if on a fails and b stays 0. Bread goes from 3 to 1, and the ring from
            // 1 to 3 and then 0. The teleport return brings the player back to the 0.5, 0.5
            // remembered before the jump. The name edit after the refused appearance shows that
            // the refusal blocks nothing. Reordering rows breaks these checks.
            List<Act> table = List.of(
                new Act("{'type':'set_flag','flag':'a','value':4}", (o, s) -> flag(p, "a") == 4),
                new Act("{'type':'set_flag','flag':'g','scope':'global'}", (o, s) -> NpcProgress.getFlag(p, "*", "g") == 1),
                new Act("{'type':'add_flag','flag':'a','value':-1}", (o, s) -> flag(p, "a") == 3),
                new Act("{'type':'clear_flag','flag':'a'}", (o, s) -> flag(p, "a") == 0),
                new Act("{'type':'set_flag','flag':'b','if':{'type':'flag','flag':'a'}}", (o, s) -> flag(p, "b") == 0),
                new Act("{'type':'set_flag','flag':'b','delay':2}", (o, s) -> flag(p, "b") == 0 && ticks(p, 2) && flag(p, "b") == 1),
                new Act("{'type':'command','command':'npc flag set guide ran 7'}", (o, s) -> flag(p, "ran") == 7),
                new Act("{'type':'set_entity','property':'routine','value':'patrol'}", (o, s) -> npc.getRoutineOverride().equals("patrol")),
                new Act("{'type':'set_block','block':'minecraft:stone','range':1,'height':0,'count':2}", (o, s) -> {
                    // The row passes only if exactly 2 of the checked positions around the NPC
                    // hold the block, matching count 2 within range 1 and height 0.
                    int n = 0;
                    for (BlockPos pos : BlockPos.m_121940_(npc.m_20183_().m_7918_(-1, 0, -1), npc.m_20183_().m_7918_(1, 0, 1))) {
                        if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) n++;
                    }
                    return n == 2;
                }),
                new Act("{'type':'timer','ticks':3,'do':{'type':'set_flag','flag':'t'}}",
                        (o, s) -> flag(p, "t") == 0 && ticks(p, 3) && flag(p, "t") == 1),
                new Act("{'type':'open','screen':'more'}", (o, s) -> "more".equals(o.nextScreen)),
                new Act("{'type':'open'}", (o, s) -> o.openStart && o.nextScreen == null),
                new Act("{'type':'open','npc':'smith','screen':'greet','npc_range':8}",
                        (o, s) -> "smith".equals(o.switchNpc) && "greet".equals(o.switchScreen) && o.switchRange == 8),
                new Act("{'type':'open_random','screens':'more, ,again','no_repeat':true}", (o, s) -> Set.of("more", "again")
                        .equals(Set.of(o.nextScreen, Actions.run(json("{'type':'open_random','screens':'more,again','no_repeat':true}"), ctx).nextScreen))),
                new Act("{'type':'close'}", (o, s) -> o.close),
                new Act("{'type':'deny','message':'Not yet'}", (o, s) -> o.deny && o.denyMessage.equals("Not yet")),
                new Act("{'type':'open_board','board':'wares'}", (o, s) -> "wares".equals(o.openBoard)),
                new Act("{'type':'play_animation','animation':'wave','controller':'tool','revert':'idle','revert_after':2}",
                        (o, s) -> npc.getAnimation().equals("wave") && ticks(p, 2) && npc.getAnimation().equals("idle")),
                new Act("{'type':'play_sound','sound':'minecraft:block.note_block.harp'}",
                        (o, s) -> s.contains("sound minecraft:block.note_block.harp")),
                new Act("{'type':'play_sound','sound':'minecraft:block.note_block.harp','chance':0}", (o, s) -> !s.contains("sound")),
                new Act("{'type':'start_counter','flag':'cows','filter':'minecraft:cow'}", (o, s) -> flag(p, counter) == 1),
                new Act("{'type':'stop_counter','flag':'cows'}", (o, s) -> flag(p, counter) == 0),
                new Act("{'type':'take_item','item':'minecraft:bread','count':2}", (o, s) -> count(p, "minecraft:bread") == 1),
                new Act("{'type':'give_item','item':'minecraft:apple','count':70}", (o, s) -> count(p, "minecraft:apple") == 70),
                new Act("{'type':'give_quest_item','item':'ring','count':2}", (o, s) -> NpcProgress.getQuestItem(p, "ring") == 3),
                new Act("{'type':'take_quest_item','item':'ring','all':true}", (o, s) -> NpcProgress.getQuestItem(p, "ring") == 0),
                new Act("{'type':'give_loot','table':'rewards'}", (o, s) -> count(p, "minecraft:golden_apple") == 2),
                // the flat world has no structures: no map
                new Act("{'type':'map','structure':'minecraft:village_plains'}", (o, s) -> count(p, "minecraft:filled_map") == 0),
                new Act("{'type':'set_property','property':'name','value':'Guido'}", (o, s) ->
                        NpcDefinitionManager.get("guide").name.equals("Guido") && npc.m_7755_().getString().equals("Guido")),
                // A value that does not parse is refused and leaves later edits free.
                new Act("{'type':'set_property','property':'appearance','value':'plain'}", (o, s) ->
                        Actions.run(json("{'type':'set_property','property':'name','value':'Gina'}"), ctx) != null
                                && NpcDefinitionManager.get("guide").name.equals("Gina")),
                new Act("{'type':'teleport','x':10,'y':0,'z':10,'remember':'home'}", (o, s) -> p.m_20185_() == 10 && p.m_20189_() == 10),
                new Act("{'type':'teleport','return':'home'}", (o, s) -> p.m_20185_() == 0.5 && p.m_20189_() == 0.5),
                new Act("{'type':'no_such_action'}", (o, s) -> !o.close && !o.deny && o.nextScreen == null),
                new Act("{'type':'transform','entity':'minecraft:cow','name':'Bull','kill_flag':'bull_dead'}", (o, s) -> {
                    // transform is the last row; its check needs npc.m_213877_() to be true, then
                    // looks for an entity named Bull whose persistent data holds bull_dead under
                    // Actions.KILL_FLAG_NAME.
                    if (!npc.m_213877_()) return false;
                    for (Entity e : level.m_8583_()) {
                        if (e.m_7755_().getString().equals("Bull")
                                && e.getPersistentData().m_128461_(Actions.KILL_FLAG_NAME).equals("bull_dead")) return true;
                    }
                    return false;
                }));
            for (Act act : table) {
                Map<String, Object> a = json(act.json());
                types.add((String) a.get("type"));
                ByteArrayOutputStream said = new ByteArrayOutputStream();
                PrintStream out = System.out;
                // Sounds are observed by capturing System.out during each run; the finally
                // restores it even if an action throws, so later output still reaches the harness.
                System.setOut(new PrintStream(said, true, StandardCharsets.UTF_8));
                Actions.Outcome o;
                try {
                    o = Actions.run(a, ctx);
                } finally {
                    System.setOut(out);
                }
                // The check runs after stdout is restored, so its own printing is not captured; a
                // failing row is recorded by its JSON.
                if (!act.ok().test(o, said.toString(StandardCharsets.UTF_8))) wrong.add(act.json());
            }
        }, "give minecraft:bread 3", "/npc item give ring");
        assertEquals(List.of(), wrong);
        assertEquals(26, types.size(), types.toString()); // the 25 types and an unknown one
    }

    @Test
    void anAnswerRunsDoOrElseAndThenOpensDeniesOrCloses() {
        // answer index | screen after it (- = closed) | flag x after it
        String[][] rows = {{"0", "two", "1"}, {"1", "three", "1"}, {"2", "-", "1"}, {"3", "start", "0"},
            {"4", "start", "1"}, {"5", "three", "0"}, {"6", "-", "0"}, {"7", "-", "1"}, {"8", "start", "1"}};
        List<String> wrong = new ArrayList<>();
        String out = inGame((p, guide) -> {
            // The paths NPC, summoned by the extra line after the guide, is entity 4. x is reset
            // and the dialog reopened for each row, so every answer starts from start.
            NpcEntity npc = (NpcEntity) p.m_284548_().m_6815_(4);
            for (String[] row : rows) {
                NpcProgress.setFlag(p, "paths", "x", 0);
                DialogManager.openFor(p, npc);
                // Indices count every answer in the list, hidden ones included. Row 3 therefore
                // hits the locked answer, which does nothing, leaving start with x at 0.
                DialogManager.handleAnswer(p, Integer.parseInt(row[0]));
                // No session for the player means the dialog closed, shown as "-". An else without
                // open closes (row 2), and deny keeps the effects of do but stays on start (row
                // 4). An open inside do beats the answer's open (rows 5 and 8, where a bare open
                // goes back to start). An unknown screen closes (row 6), and a silent screen runs
                // on_open and closes (row 7).
                DialogSession session = DialogSession.get(p.m_20148_());
                String got = (session == null ? "-" : session.currentScreen) + " " + NpcProgress.getFlag(p, "paths", "x");
                if (!got.equals(row[1] + " " + row[2])) wrong.add("answer " + row[0] + " gave " + got);
            }
            DialogManager.openFor(p, npc);
            DialogManager.handleAnswer(p, 9); // a delayed open moves the open dialog when its timer fires
            String before = DialogSession.get(p.m_20148_()).currentScreen;
            // Right after the answer the dialog is on two from the answer's own open; two ticks
            // later the delayed open has moved it to three.
            if (!(ticks(p, 2) && (before + ">" + DialogSession.get(p.m_20148_()).currentScreen).equals("two>three"))) {
                wrong.add("the delayed open did not move the dialog");
            }
            // visibleAnswers returns original indices and drops only 3, the one with a failing if
            // and no else; answers with an else stay listed.
            if (!DialogLogic.visibleAnswers(NpcDefinitionManager.getDialog("paths").dialogs.get("start"),
                    new DialogContext(p, "paths", npc)).equals(List.of(0, 1, 2, 4, 5, 6, 7, 8, 9))) {
                wrong.add("the locked answer without else is shown");
            }
        }, "summon legendarynpc:npc 1 0 1 {DefinitionId:\"paths\"}");
        assertEquals(List.of(), wrong);
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts
        // occurrences; only the deny row plays the denied sound, not the else paths.
        assertEquals(1, out.split("sound legendarynpc:denied", -1).length - 1, out);
    }
}
