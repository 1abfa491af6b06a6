// Stand-in for the game's ChunkSource.
package net.minecraft.world.level.chunk;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ChunkSource {
    private final ChunkGenerator generator = new ChunkGenerator();

    public ChunkGenerator m_8481_() { return generator; }

    /** Sends a packet to the players tracking the entity; the one-process game has nothing to send. */
    public void m_8445_(Entity entity, Packet<?> packet) {
    }
}
