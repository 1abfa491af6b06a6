// Stand-in for the game's ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** The client sees the server's entities directly, so this only names the entity. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    /**
     * Applying it does nothing here.
     */
    private final Entity entity;

    public ClientboundAddEntityPacket(Entity entity) { this.entity = entity; }
}
