package com.quadavik.legendarynpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the game loads the mod, which registers its content, and the server starts. */
class LoadTest {
    @TempDir
    Path dir;

    @Test
    void gameLoadsTheModAndStartsTheServer() {
        String out = Game.play(dir, "quit");
        assertTrue(out.contains("[game] mod legendarynpc loaded"), out);
        assertTrue(out.contains("[game] server started"), out);
        assertTrue(out.matches("(?s).*\\[game] commands: .*\\bnpc\\b.*") && out.contains("legendarynpc"), out);
        assertTrue(out.contains("[game] stopped"), out);
        registered(ForgeRegistries.ITEMS, "npc_creator_tool", "npc_moving_tool", "wip_sign");
        registered(ForgeRegistries.BLOCKS, "wip_sign");
        registered(ForgeRegistries.BLOCK_ENTITY_TYPES, "wip_sign");
        registered(ForgeRegistries.ENTITY_TYPES, "npc", "quest_item");
        long sounds = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                .filter(k -> k.m_135827_().equals("legendarynpc")).count();
        assertEquals(22, sounds);
    }

    private static void registered(IForgeRegistry<?> registry, String... paths) {
        for (String path : List.of(paths)) {
            assertTrue(registry.containsKey(new ResourceLocation("legendarynpc", path)), path);
        }
    }
}
