/*
 * Deletes one dialog screen from a definition on the server at an editor's request. handle drops
 * the packet when there is no sender, then applies the permission check. It then asks
 * NpcDefinitionManager to remove the screen. On success it sends the sender a fresh
 * OpenNpcEditorPacket, built from the definition's NPC and dialog JSON as they stand after the
 * deletion.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C→S: delete a dialog screen, then resend the editor data. */
public class RemoveDialogScreenPacket {

    public final int entityId;
    public final String definitionId;
    public final String screenId;

    public RemoveDialogScreenPacket(int entityId, String definitionId, String screenId) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.screenId = screenId;
    }

    /**
     * The write order must match decode: the entity id first, then the definition id, then the
     * screen id.
     */
    public static void encode(RemoveDialogScreenPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.screenId);
    }

    public static RemoveDialogScreenPacket decode(FriendlyByteBuf buf) {
        return new RemoveDialogScreenPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(RemoveDialogScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            // A sender who fails both the level-2 check and m_7500_ gets a message, and nothing is
            // removed.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }

            // When removeDialogScreen returns false, the request stops after a message and no
            // editor data is sent back.
            if (!NpcDefinitionManager.removeDialogScreen(pkt.definitionId, pkt.screenId)) {
                sender.m_5661_(Component.m_237113_(
                        "Could not delete dialog '" + pkt.screenId + "'"), true);
                return;
            }

            // The JSON is read only after the removal, so the client's editor receives the dialog
            // list without the deleted screen. definitionId fills both definition slots because
            // the delete acts on that one definition.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(pkt.entityId, pkt.definitionId, pkt.definitionId,
                            NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                            NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                            NpcDefinitionManager.ids(), false, true));
        });
        ctx.get().setPacketHandled(true);
    }
}
