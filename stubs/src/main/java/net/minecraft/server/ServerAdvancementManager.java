// Stand-in for the game's ServerAdvancementManager.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements by id. There are no data packs here, so any id names one (made on first use). */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    public Advancement m_136041_(ResourceLocation id) {
        // The game's lookup gives null for an unknown id.
        return advancements.computeIfAbsent(id, Advancement::new);
    }
}
