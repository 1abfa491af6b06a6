/*
 * Request to add a dialog screen, named screenId at editor position x, y, to an NPC definition.
 * The handler checks the sender and then asks NpcDefinitionManager.addDialogScreen to make the
 * change. On success it sends the sender an OpenNpcEditorPacket built from the definition's raw
 * NPC JSON, raw dialog JSON and the full id list. Each failure ends with a message to the sender
 * and no reply packet.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client → Server: add a dialog screen to an NPC definition and send the
 * refreshed editor data back.
 */
public class AddDialogScreenPacket {

    public final int entityId;
    public final String definitionId;
    public final String screenId;
    public final int x;
    public final int y;

    public AddDialogScreenPacket(int entityId, String definitionId, String screenId, int x, int y) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.screenId = screenId;
        this.x = x;
        this.y = y;
    }

    /**
     * This write order (entity id, definition id, screen id, x, y) must match the argument order
     * in decode.
     */
    public static void encode(AddDialogScreenPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.m_130070_(p.definitionId);
        buf.m_130070_(p.screenId);
        buf.m_130130_(p.x);
        buf.m_130130_(p.y);
    }

    public static AddDialogScreenPacket decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which is what lets one expression read the
        // fields in wire order.
        return new AddDialogScreenPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(AddDialogScreenPacket p, Supplier<NetworkEvent.Context> ctxSupplier) {
        ctxSupplier.get().enqueueWork(() -> {
            ServerPlayer sender = ctxSupplier.get().getSender();
            if (sender == null) return;
            // The edit goes ahead when either m_20310_(2) or m_7500_ holds. Otherwise the sender
            // gets the refusal text and nothing changes.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // A false result from addDialogScreen stops here, so no refreshed editor data is sent.
            if (!NpcDefinitionManager.addDialogScreen(p.definitionId, p.screenId, p.x, p.y)) {
                sender.m_5661_(Component.m_237113_("Could not add dialog '" + p.screenId + "'"), true);
                return;
            }
            // definitionId is passed twice and the flags are false then true, matching the reply
            // in ClearDialogEditorPosPacket. The JSON and ids are read only after the add has
            // succeeded.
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
