package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadavik.legendarynpc.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client config file (<gameDir>/config/legendarynpc-client.toml) is read at start, and the sort is saved. */
class ClientConfigJobsTest {
    @TempDir
    Path dir;

    static final String TOML = """
            [dialog]
            \textra_clearance = 100
            \ttext_shadow = false
            [quests]
            \tinventory_button = false
            \titem_chat_message = false
            \titem_sort = "name"
            """;

    private static List<String> play(Path gameDir) {
        Game.config(gameDir, "npcs/guide/npc.json", "{\"name\": \"Guide\"}");
        Game.config(gameDir, "npcs/guide/dialogs.json", "{\"dialogs\": {\"hello\": {\"text\": \"Welcome.\", \"answers\": []}}}");
        Game.config(gameDir, "quest_items/apple/item.json", "{\"name\": \"Apple\"}");
        Game.config(gameDir, "quest_items/bread/item.json", "{\"name\": \"Bread\"}");
        String out = Game.play(gameDir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guide\"}", "use 3", "key 32",
                "screen", "key 256", "/npc item give apple", "/npc item give bread", "key key.inventory", "screen",
                "key 256", "/legendarynpc journal inventory", JournalJobsTest.SETTLE, "tick", JournalJobsTest.ITEM_0, "screen",
                JournalJobsTest.SORT_DATE, "quit");
        List<String> s = Game.screens(out);
        s.add(out.contains("[chat] Quest item added to your journal: Apple") ? "chat" : "no chat");
        return s;
    }

    @Test
    void clientConfigValuesAreReadAndTheSortChoiceIsSaved() throws IOException {
        List<String> plain = play(dir.resolve("plain"));
        Path toml = dir.resolve("set/config/legendarynpc-client.toml");
        Files.createDirectories(toml.getParent());
        Files.writeString(toml, TOML);
        List<String> set = play(dir.resolve("set"));

        assertTrue(plain.get(0).contains("text 128 165 \"▶ Guide\" shadow"), plain.get(0));
        assertTrue(set.get(0).contains("text 128 65 \"▶ Guide\"\n"), set.get(0));        // 100 px higher, no shadow
        assertTrue(plain.get(1).contains("widget QuestButton"), plain.get(1));
        assertEquals("screen InventoryScreen", set.get(1));
        assertTrue(plain.get(2).contains("\"Bread\"") && !plain.get(2).contains("\"Apple\""), plain.get(2)); // date: newest
        assertTrue(set.get(2).contains("\"Apple\"") && !set.get(2).contains("\"Bread\""), set.get(2));       // name
        assertEquals(List.of("chat", "no chat"), List.of(plain.get(3), set.get(3)));
        String saved = Files.readString(toml);
        assertTrue(saved.contains("item_sort = \"date\"") && saved.contains("extra_clearance = 100"), saved);
    }
}
