/*
 * Handles a client-to-server request to copy the dialog screen sourceId within an NPC definition,
 * passing x and y along to the copy. On the server, handle drops requests that have no sending
 * player, refuses senders for whom m_7500_() is false, and asks
 * NpcDefinitionManager.copyDialogScreen for the copy. On success it sends an OpenNpcEditorPacket
 * with freshly read json, so the editor reopens on the Dialogs tab.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client -> server: paste a copied dialog screen into this NPC's dialogs. */
public class PasteDialogScreenPacket {

    public final int entityId;
    public final String definitionId;
    public final String sourceId;
    public final int x;
    public final int y;

    public PasteDialogScreenPacket(int entityId, String definitionId, String sourceId, int x, int y) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.sourceId = sourceId;
        this.x = x;
        this.y = y;
    }

    public static void encode(PasteDialogScreenPacket pkt, FriendlyByteBuf buf) {
        // Five fields in this order; decode's argument list reads them back in the same order
        // through left-to-right evaluation.
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.sourceId);
        buf.m_130130_(pkt.x);
        buf.m_130130_(pkt.y);
    }

    public static PasteDialogScreenPacket decode(FriendlyByteBuf buf) {
        return new PasteDialogScreenPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130277_(),
                buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PasteDialogScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            net.minecraft.server.level.ServerPlayer player = ctx.get().getSender();
            // getSender yields no player here, so the request is dropped without any message.
            if (player == null) return;
            // When m_7500_() is false, the player gets the creative-mode message and nothing is
            // copied or sent back.
            if (!player.m_7500_()) {
                player.m_5661_(
                        net.minecraft.network.chat.Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            String id = NpcDefinitionManager.copyDialogScreen(
                    pkt.definitionId, pkt.sourceId, pkt.x, pkt.y);
            // A null id from copyDialogScreen means no copy was made: the player is told which
            // source id failed, and no editor packet is sent.
            if (id == null) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                        "Could not copy '" + pkt.sourceId + "'"), true);
                return;
            }
            // Reopen the editor on the Dialogs tab.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenNpcEditorPacket(pkt.entityId, pkt.definitionId, pkt.definitionId,
                            NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                            NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                            NpcDefinitionManager.ids(), false, true));
        });
        // This is set outside the queued lambda, so it runs before the copy and the reply.
        ctx.get().setPacketHandled(true);
    }
}
