/*
 * Request to clear the saved dialog editor positions of one NPC definition. The handler follows
 * the same steps as AddDialogScreenPacket: a sender check, a permission check, then a call into
 * NpcDefinitionManager. On success, an OpenNpcEditorPacket with the current raw JSON and id list
 * goes back to the sender alone.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client → Server: reset the dialog editor layout of one NPC definition. */
public class ClearDialogEditorPosPacket {

    /**
     * The server does not look up entityId; it only echoes it back in the editor packet.
     */
    public final int entityId;
    public final String definitionId;

    public ClearDialogEditorPosPacket(int entityId, String definitionId) {
        this.entityId = entityId;
        this.definitionId = definitionId;
    }

    public static void encode(ClearDialogEditorPosPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.m_130070_(p.definitionId);
    }

    public static ClearDialogEditorPosPacket decode(FriendlyByteBuf buf) {
        // Arguments are read in the order encode writes them: entity id, then definition id.
        return new ClearDialogEditorPosPacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(ClearDialogEditorPosPacket p, Supplier<NetworkEvent.Context> ctxSupplier) {
        ctxSupplier.get().enqueueWork(() -> {
            ServerPlayer sender = ctxSupplier.get().getSender();
            if (sender == null) return;
            // Either m_20310_(2) or m_7500_ grants the edit. Otherwise a refusal message is shown
            // and the layout is left as it was.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // When clearDialogEditorPosition returns false, the message names the definition id
            // and no editor data is sent.
            if (!NpcDefinitionManager.clearDialogEditorPos(p.definitionId)) {
                sender.m_5661_(Component.m_237113_("Could not reset layout for " + p.definitionId), true);
                return;
            }
            // The reply uses the same argument layout as the add-screen reply, including the false
            // then true flags, and is built after the reset succeeded.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(
                            p.entityId,
                            p.definitionId,
                            p.definitionId,
                            NpcDefinitionManager.rawNpcJson(p.definitionId),
                            NpcDefinitionManager.rawDialogsJson(p.definitionId),
                            NpcDefinitionManager.ids(),
                            false,
                            true));
        });
        ctxSupplier.get().setPacketHandled(true);
    }
}
