/*
 * Keeps one long tick value per string key in saved data attached to the overworld, so the whole
 * server shares one map. last reads a value, set writes one and marks the data dirty, and save and
 * load move the map through a "Last" compound.
 */
package com.quadavik.legendarynpc.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-board rotation cursor: the time a board last advanced, keyed by (definition, board).
 * {@link #last} returns -1 when nothing has been stored yet. Persisted per server.
 */
public class BoardRotationData extends SavedData {

    private static final String DATA_NAME = "legendarynpc_board_rotation";

    private final Map<String, Long> last = new HashMap<>();

    public static String key(String def, String board) {
        // For example, key("smith", "weapons") yields "smith|weapons".
        return def + "|" + board;
    }

    public long last(String key) {
        // Returning -1 separates a board that never advanced from one stored at tick 0.
        return last.getOrDefault(key, -1L);
    }

    public void set(String key, long tick) {
        last.put(key, tick);
        // Marking dirty is what makes the next save write the new tick.
        m_77762_();
    }

    public static BoardRotationData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // Loads the stored instance, or creates an empty one under DATA_NAME.
        return overworld.m_8895_().m_164861_(BoardRotationData::load,
                BoardRotationData::new, DATA_NAME);
    }

    public static BoardRotationData load(CompoundTag tag) {
        BoardRotationData d = new BoardRotationData();
        CompoundTag t = tag.m_128469_("Last");
        for (String k : t.m_128431_()) {
            d.last.put(k, t.m_128454_(k));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        // Each entry is written as a long under its own key, which load reads back unchanged.
        last.forEach(t::m_128356_);
        tag.m_128365_("Last", t);
        return tag;
    }
}
