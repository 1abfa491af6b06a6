/*
 * Server-side handler that asks NpcDefinitionManager.createDialogs to create the dialogs file for
 * one definition. On success it sends the sender an OpenNpcEditorPacket loaded with that
 * definition's raw NPC and dialog JSON plus the full id list. encode and decode must keep the same
 * field order: entity id first, then definition id. handle marks the packet handled at once and
 * defers the real work to enqueueWork. The deferred task checks the sender, then the permission
 * pair, then the creation result, and reports each exit as a message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Serverside -- creates dialogs.json for a definition and opens it for editing. */
public class CreateDialogPacket {
    public final int entityId;
    public final String definitionId;

    public CreateDialogPacket(int entityId, String definitionId) {
        this.entityId = entityId; this.definitionId = definitionId;
    }

    public static void encode(CreateDialogPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
    }

    public static CreateDialogPacket decode(FriendlyByteBuf buf) {
        return new CreateDialogPacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(CreateDialogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Passing either m_20310_(2) or m_7500_() is enough; the request is refused only when
            // both fail.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            if (!NpcDefinitionManager.createDialogs(pkt.definitionId)) {
                sender.m_5661_(Component.m_237113_(
                        "Could not create dialogs for " + pkt.definitionId), true);
                return;
            }
            sender.m_5661_(Component.m_237113_(
                    "Created dialogs.json for " + pkt.definitionId), true);
            // The definition id fills both id slots of the editor packet, so the reopened editor
            // shows the definition whose dialogs were just made.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(pkt.entityId, pkt.definitionId, pkt.definitionId,
                            NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                            NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                            NpcDefinitionManager.ids(), false, true));
        });
        ctx.get().setPacketHandled(true);
    }
}
