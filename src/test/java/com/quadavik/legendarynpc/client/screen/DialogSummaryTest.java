package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The plain-language lines the dialog graph shows for conditions and actions. */
class DialogSummaryTest {

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    // Expected lines are joined with ';'.
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
            {"type":"flag","flag":"met","compare":">=","value":2.0}      | - flag "met" >= 2
            {"type":"flag","flag":"met"}                                 | - flag "met" 1
            {"type":"has_item","item":"minecraft:emerald","count":1}     | - has_item "minecraft:emerald"
            {"type":"has_item","item":"minecraft:emerald","count":5}     | - has_item "minecraft:emerald" 5
            {"type":"time_of_day","min":13000}                           | - time_of_day 13000-24000
            {"type":"time_of_day","is":"night"}                          | - time_of_day night
            {"type":"weather","is":"rain","negate":true}                 | - NOT weather rain
            {"type":"moon_phase"}                                        | - moon_phase
            {"type":"any_of","negate":"true","conditions":[{"type":"xp_level","value":5},{"type":"advancement","id":"minecraft:story/mine_stone"}]} | - NOT any_of :;  - xp_level at_least 5;  - advancement minecraft:story/mine_stone
            {"type":"not","condition":{"type":"season","value":"winter"}} | - not :;  - season winter
            """)
    void conditions(String condition, String lines) {
        List<String> out = new ArrayList<>();
        DialogSummary.formatConditions(json(condition), out, "");
        assertEquals(lines, String.join(";", out));
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
            {"type":"command","command":"say hi"}                        | command /say hi
            {"type":"command","command":"/say hi"}                       | command /say hi
            {"type":"open","npc":"smith"}                                | open smith / start
            {"type":"open","screen":"quest"}                             | open quest
            {"type":"take_item","item":"minecraft:emerald","count":3}    | take_item minecraft:emerald x3
            {"type":"give_quest_item","item":"jar","all":true,"count":3} | give_quest_item jar (all)
            {"type":"teleport","return":"home","x":1}                    | teleport back to home
            {"type":"teleport","x":1,"y":64.5,"dimension":"minecraft:the_nether"} | teleport player to 1 64.5 ~ in minecraft:the_nether
            {"type":"open_random","screens":"a, b,,c"}                   | open_random a, b, c
            {"type":"timer","ticks":40,"do":{"type":"set_flag","flag":"late","value":2},"else":[{"type":"clear_flag","flag":"x"}]} | timer 40 ticks :;  set_flag "late" 2;else :;  clear_flag "x"
            """)
    void actions(String action, String lines) {
        List<String> out = new ArrayList<>();
        DialogSummary.formatActions(json(action), out, "");
        assertEquals(lines, String.join(";", out));
    }

    /** What the graph builds its edges, flag badges and inspector lines from. */
    @Test
    void targetsFlagsAndInspectorLinesOfAnAnswer() {
        JsonElement doList = json("""
                [{"type":"timer","ticks":20,"do":{"type":"open","screen":"a"},"else":{"type":"set_flag","flag":"f","scope":"global","value":3}},
                 {"type":"open","npc":"smith","screen":"b"},
                 {"type":"open_random","screens":[{"screen":"c","weight":2}," ",{"screen":"a"}]},
                 {"type":"clear_flag","flag":"g","flag_description":"gone","do":{"type":"set_flag","flag":"hidden"}}]""");
        List<String> targets = new ArrayList<>();
        DialogSummary.collectOpenTargets(doList, targets);
        assertEquals(List.of("a", "c"), targets);
        assertEquals("a", DialogSummary.findOpenTarget(doList));

        List<DialogSummary.FlagRef> flags = new ArrayList<>();
        DialogSummary.collectFlags(doList, flags, 2);
        assertEquals(List.of(new DialogSummary.FlagRef(2, "f", "3", "", true),
                new DialogSummary.FlagRef(2, "g", "(cleared)", "gone", false)), flags);

        List<String> lines = new ArrayList<>();
        DialogSummary.summarize(json("""
                [{"type":"set_flag","flag":"met","value":2},
                 {"type":"command","command":"give @s minecraft:diamond_sword 1","as":"npc"},
                 {"type":"deny","message":"You are not ready yet, come back later","flag_description":"abc"}]"""),
                lines, "1. ");
        assertEquals(List.of("1. set_flag flag=met value=2",
                "1. command command=give @s minecraft:diamon.. as=npc",
                "1. deny message=You are not ready yet, c.. flag_description=.."), lines);
    }
}
