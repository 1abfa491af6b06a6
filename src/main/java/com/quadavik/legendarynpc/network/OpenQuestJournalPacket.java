/*
 * Sends one flag from server to client that tells it to open the quest journal; handle forwards
 * the flag to ClientPacketHandlers.openQuestJournal, on the main thread and only on the client
 * dist.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: open the quest journal. */
public class OpenQuestJournalPacket {
    public final boolean inventory;

    public OpenQuestJournalPacket(boolean inventory) {
        this.inventory = inventory;
    }

    public static void encode(OpenQuestJournalPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.inventory);
    }

    public static OpenQuestJournalPacket decode(FriendlyByteBuf buf) {
        return new OpenQuestJournalPacket(buf.readBoolean());
    }

    public static void handle(OpenQuestJournalPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The boolean decoded above is passed through unchanged; the queued lambda reads it from
        // the packet when it runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandlers.openQuestJournal(pkt.inventory)));
        ctx.get().setPacketHandled(true);
    }
}
