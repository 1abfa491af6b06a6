// Stand-in for the game's ForgeHooks.
package net.minecraftforge.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ForgeHooks {
    public static LootTable loadLootTable(Gson gson, ResourceLocation name, JsonElement data, boolean custom) {
        // Ignores name and custom, unlike Forge.
        return gson.fromJson(data, LootTable.class);
    }
}
