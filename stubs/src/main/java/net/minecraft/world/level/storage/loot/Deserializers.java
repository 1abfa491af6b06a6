// Stand-in for the game's Deserializers.
package net.minecraft.world.level.storage.loot;

import com.google.gson.GsonBuilder;

public final class Deserializers {
    private Deserializers() {}

    /** A GsonBuilder that reads loot tables. */
    public static GsonBuilder m_78800_() {
        // Unlike the game, registers only LootTable.
        return new GsonBuilder().registerTypeAdapter(LootTable.class, new LootTable.Serializer());
    }
}
