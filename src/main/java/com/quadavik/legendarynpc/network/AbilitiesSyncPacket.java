/*
 * Packet holding a set of ability ids, written as a count followed by each id and read back in
 * that order. Its handler passes the ids to ClientAbilities.set on the work queue.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.api.abilities.ClientAbilities;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the player's current ability ids. */
public class AbilitiesSyncPacket {

    /**
     * The constructor keeps the given set itself rather than a copy.
     */
    private final Set<ResourceLocation> ids;

    public AbilitiesSyncPacket(Set<ResourceLocation> ids) {
        this.ids = ids;
    }

    public static void encode(AbilitiesSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.ids.size());
        for (ResourceLocation id : pkt.ids) buf.m_130085_(id);
    }

    public static AbilitiesSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A LinkedHashSet keeps the wire order, so ids reach ClientAbilities in the order the
        // sender iterated them. A count of 0 gives an empty set.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) ids.add(buf.m_130281_());
        return new AbilitiesSyncPacket(ids);
    }

    public static void handle(AbilitiesSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // setPacketHandled runs straight away, while ClientAbilities.set runs later, when the
        // queued work executes.
        ctx.get().enqueueWork(() -> ClientAbilities.set(pkt.ids));
        ctx.get().setPacketHandled(true);
    }
}
