/*
 * Boots the game once with only a quit line, then checks the printed startup log and the Forge
 * registries. The log must show the load and stop lines, the client config file, the three key
 * mappings, the renderers and the network channel's packet list. The registries must hold each
 * expected item, block, block entity and entity, plus 22 sounds under the mod's namespace.
 */
package com.quadavik.legendarynpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game loads the mod, which registers its content, and the server starts. */
class LoadTest {
    @TempDir
    Path dir;

    @Test
    void gameLoadsTheModAndStartsTheServer() {
        String out = Game.play(dir, "quit");
        assertTrue(out.contains("[game] mod legendarynpc loaded"), out);
        assertTrue(out.contains("[game] server started"), out);
        // (?s) lets .* span lines, and \bnpc\b needs npc as a whole word in the command list.
        assertTrue(out.matches("(?s).*\\[game] commands: .*\\bnpc\\b.*") && out.contains("legendarynpc"), out);
        assertTrue(out.contains("[game] stopped"), out);
        assertTrue(out.contains("[game] config CLIENT legendarynpc-client.toml"), out);
        assertTrue(out.contains("[game] key mappings: key.legendarynpc.open_editor, key.legendarynpc.open_quests,"
                + " key.legendarynpc.route_mode\n"), out);
        assertTrue(out.contains("[game] renderers: legendarynpc:npc, legendarynpc:quest_item, legendarynpc:wip_sign"), out);
        // The channel's packets, ids handed out from 0 in registration order.
        Matcher channel = Pattern.compile("\\[game] channel legendarynpc:main: 58 packets: (.*)").matcher(out);
        assertTrue(channel.find(), out);
        // Each entry is the id, a space and the class name, for example "1 CloseDialogPacket".
        String[] packets = channel.group(1).trim().split(", ");
        assertEquals(58, packets.length);
        // Ids must run 0, 1, 2 and so on with no gap, which ties each id to its place in
        // registration order.
        for (int i = 0; i < packets.length; i++) assertTrue(packets[i].startsWith(i + " "), packets[i]);
        assertEquals(List.of("0 OpenDialogPacket", "1 CloseDialogPacket", "2 PickAnswerPacket", "3 ClientReloadPacket",
                "11 OpenNpcFolderPacket", "57 BossMusicPacket"), List.of(packets[0], packets[1], packets[2], packets[3],
                packets[11], packets[57]));
        // The id is stripped before the distinct count, so 58 distinct names mean no packet class
        // is registered twice.
        assertEquals(58, Arrays.stream(packets).map(p -> p.substring(p.indexOf(' '))).distinct().count());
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
            // Fails naming the first path missing under the legendarynpc namespace.
            assertTrue(registry.containsKey(new ResourceLocation("legendarynpc", path)), path);
        }
    }
}
