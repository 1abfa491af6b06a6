/*
 * Renames a dialog screen inside a definition on the server. The client sends the entity id, the
 * definition id, and the old and new screen ids. handle checks the sender and the edit permission,
 * then calls NpcDefinitionManager.renameDialogScreen. Only when the rename succeeds does it
 * confirm it and send the sender a refreshed OpenNpcEditorPacket.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C→S: rename a dialog screen id; on success the editor data is resent. */
public class RenameDialogScreenPacket {

    public final int entityId;
    public final String definitionId;
    public final String oldId;
    public final String newId;

    public RenameDialogScreenPacket(int entityId, String definitionId, String oldId, String newId) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.oldId = oldId;
        this.newId = newId;
    }

    /**
     * The four fields are written in the same order decode reads them back: the entity id, then
     * three strings.
     */
    public static void encode(RenameDialogScreenPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.oldId);
        buf.m_130070_(pkt.newId);
    }

    public static RenameDialogScreenPacket decode(FriendlyByteBuf buf) {
        return new RenameDialogScreenPacket(buf.m_130242_(),
                buf.m_130277_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(RenameDialogScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            // The permission rule is the same as for the other editing packets: a sender who fails
            // both the level-2 check and m_7500_ is refused with a message.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }

            // A false result means no rename happened. The message names both ids, and no editor
            // data is resent, so the client keeps its old view.
            if (!NpcDefinitionManager.renameDialogScreen(pkt.definitionId, pkt.oldId, pkt.newId)) {
                sender.m_5661_(Component.m_237113_("Could not rename '" + pkt.oldId
                        + "' to '" + pkt.newId + "': the name is taken or invalid"), false);
                return;
            }

            // The confirmation goes out before the refreshed editor data.
            sender.m_5661_(Component.m_237113_("Renamed to '" + pkt.newId + "'"), true);

            // The dialogs JSON is read after the rename, so the resent data already uses newId
            // wherever oldId used to appear.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(pkt.entityId, pkt.definitionId, pkt.definitionId,
                            NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                            NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                            NpcDefinitionManager.ids(), false, true));
        });
        ctx.get().setPacketHandled(true);
    }
}
