/*
 * Sends a sign's position, an npc id, a message and a hidden flag from server to client; handle
 * opens WipSignScreen with them on the client main thread, and decode reads the values back in the
 * order encode writes them.
 */
package com.quadavik.legendarynpc.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: open the message screen for a placed WIP sign. */
public class OpenWipSignPacket {

    public final BlockPos pos;
    public final String npcId;
    public final String message;
    public final boolean hidden;

    public OpenWipSignPacket(BlockPos pos, String npcId, String message, boolean hidden) {
        this.pos = pos;
        this.npcId = npcId;
        this.message = message;
        this.hidden = hidden;
    }

    public static void encode(OpenWipSignPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        // The 256 here and the 512 on the next line are repeated on the matching reads in decode,
        // and each pair must stay equal.
        buf.m_130072_(pkt.npcId, 256);
        buf.m_130072_(pkt.message, 512);
        buf.writeBoolean(pkt.hidden);
    }

    public static OpenWipSignPacket decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads happen in the same order as
        // the writes in encode.
        return new OpenWipSignPacket(buf.m_130135_(), buf.m_130136_(256), buf.m_130136_(512), buf.readBoolean());
    }

    public static void handle(OpenWipSignPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the main thread and run only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                com.quadavik.legendarynpc.client.screen.WipSignScreen.open(
                        pkt.pos, pkt.npcId, pkt.message, pkt.hidden)));
        ctx.get().setPacketHandled(true);
    }
}
