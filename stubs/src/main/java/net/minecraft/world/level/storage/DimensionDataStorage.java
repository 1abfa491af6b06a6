// Stand-in for the game's DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Keeps the level's SavedData by name; tags read from the save wait here until first asked for. */
public class DimensionDataStorage {
    private final Map<String, SavedData> data = new LinkedHashMap<>();
    private final Map<String, CompoundTag> pending = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData d = data.get(name);
        if (d == null) {
            CompoundTag tag = pending.remove(name);
            d = tag != null ? load.apply(tag) : create.get();
            data.put(name, d);
        }
        return (T) d;
    }

    /** All saved data as {name: tag}, plus tags read earlier that nobody has asked for yet. */
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        pending.forEach((k, v) -> out.m_128365_(k, v.m_6426_()));
        data.forEach((k, v) -> {
            out.m_128365_(k, v.m_7176_(new CompoundTag()));
            v.m_77760_(false);
        });
        return out;
    }

    /** Hands over the tags written by {@link #save()}; each is loaded when the mod first asks for it. */
    public void load(CompoundTag tag) {
        data.clear();
        pending.clear();
        for (String k : tag.m_128431_()) pending.put(k, tag.m_128469_(k));
    }
}
