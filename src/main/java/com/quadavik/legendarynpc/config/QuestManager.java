/*
 * Collects every NPC's quests from config/legendarynpc/npcs/<folder>/quests.json into one table
 * keyed first by folder name, then by quest id. reload() rebuilds the table from scratch and runs
 * normalizeRewards() on each quest before storing it, so reward slots backed by a registry item
 * get a count of at least 1. all() exposes a read-only view of that table. A folder with no file,
 * an empty quests map or a file that fails to parse gets no entry.
 */
package com.quadavik.legendarynpc.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.LegendaryNPC;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/** Scans NPC folders for quests.json. A file maps quest id → QuestDefinition. */
public final class QuestManager {

    private static final Gson GSON = new Gson();
    /** Folder name → that NPC's quests. */
    private static final Map<String, Map<String, QuestDefinition>> QUESTS = new LinkedHashMap<>();

    private QuestManager() {
    }

    public static void reload() {
        QUESTS.clear();
        Path root = FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("npcs");
        // With no npcs folder there are no quests, and the table has already been cleared above.
        if (!Files.isDirectory(root)) return;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(root)) {
            for (Path dir : dirs) {
                if (!Files.isDirectory(dir)) continue;
                Path file = dir.resolve("quests.json");
                if (!Files.isRegularFile(file)) continue;
                try (Reader reader = Files.newBufferedReader(file)) {
                    QuestDefinition.QuestFile parsed = GSON.fromJson(reader, QuestDefinition.QuestFile.class);
                    if (parsed == null || parsed.quests == null || parsed.quests.isEmpty()) continue;
                    for (var q : parsed.quests.entrySet()) normalizeRewards(dir.getFileName().toString(), q.getKey(), q.getValue());
                    // Copied into a LinkedHashMap so the stored map keeps the parsed order and is
                    // separate from the parsed QuestFile object.
                    QUESTS.put(dir.getFileName().toString(), new LinkedHashMap<>(parsed.quests));
                } catch (IOException | JsonParseException e) {
                    ConfigErrors.record(file, e);
                }
            }
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not scan NPC folders for quests", e);
        }
    }

    private static void normalizeRewards(String defId, String questId, QuestDefinition quest) {
        List<QuestDefinition.RewardItem> normalized = new ArrayList<>();
        // A registry lookup on each reward's item id decides its path: null or Items.f_41852_
        // keeps the reward object as written, while a found item is rebuilt with only item and
        // count, so a count of 0 or -3 becomes 1 and questItem stays at its empty default.
        for (QuestDefinition.RewardItem reward : quest.rewards.items) {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(reward.item));
            if (item == null || item == Items.f_41852_) {
                normalized.add(reward);
                continue;
            }
            QuestDefinition.RewardItem part = new QuestDefinition.RewardItem();
            part.item = reward.item;
            part.count = Math.max(1, reward.count);
            normalized.add(part);
        }
        // Slots beyond 13 are only logged; the list is kept whole.
        if (normalized.size() > 13) {
            LegendaryNPC.LOG.warn("Quest {}:{} has {} reward slots; only 13 fit the menu",
                    defId, questId, normalized.size());
        }
        quest.rewards.items = normalized;
    }

    /** NPC folder name → that NPC's quests. */
    public static Map<String, Map<String, QuestDefinition>> all() {
        return Collections.unmodifiableMap(QUESTS);
    }

}
