/*
 * Holds every player's per-NPC progress records in one saved-data map attached to the overworld,
 * keyed by player UUID and definition id. get creates missing records on demand. Callers that
 * change a returned record must call markDirty, and save writes every record into a "Records"
 * compound.
 */
package com.quadavik.legendarynpc.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class NpcProgressData extends SavedData {

    private static final String DATA_NAME = "legendarynpc_progress";

    private final Map<String, PlayerNpcProgress> records = new HashMap<>();

    private static String key(UUID player, String definitionId) {
        // For example, a player UUID with definition "smith" gives "<uuid>|smith".
        return player + "|" + definitionId;
    }

    /** Drop every per-definition record belonging to {@code player} (reset-all across all NPCs). */
    public void clearAll(UUID player) {
        // The trailing "|" in the prefix limits removal to keys that begin with exactly this
        // player's UUID.
        records.keySet().removeIf(k -> k.startsWith(player.toString() + "|"));
        m_77762_();
    }

    public PlayerNpcProgress get(UUID player, String definitionId) {
        // Creating a record marks the store dirty, so even an unchanged empty record is saved.
        return records.computeIfAbsent(key(player, definitionId), k -> { m_77762_(); return new PlayerNpcProgress(); });
    }

    /** Call after mutating a record obtained from {@link #get}. */
    public void markDirty() {
        m_77762_();
    }

    public static NpcProgressData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                NpcProgressData::load, NpcProgressData::new, DATA_NAME);
    }

    public static NpcProgressData load(CompoundTag tag) {
        NpcProgressData data = new NpcProgressData();
        CompoundTag all = tag.m_128469_("Records");
        for (String k : all.m_128431_()) {
            // Each key is restored as-is, with its record rebuilt by PlayerNpcProgress.load.
            data.records.put(k, PlayerNpcProgress.load(all.m_128469_(k)));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        records.forEach((k, record) -> all.m_128365_(k, record.save()));
        tag.m_128365_("Records", all);
        return tag;
    }
}
