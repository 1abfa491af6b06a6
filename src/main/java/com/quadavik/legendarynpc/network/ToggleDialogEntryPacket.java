/*
 * Sends an entity id, definition id and screen id to the server. There, handle applies the
 * permission gate and asks NpcDefinitionManager.toggleDialogEntry to flip that screen's entry
 * state. The packet carries no target state, so the result depends on what the manager holds when
 * the request arrives. A false return is reported to the sender by screen id.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: toggle the entry state of a dialog screen via
 * {@link NpcDefinitionManager#toggleDialogEntry}. Requires permission level 2
 * or creative mode.
 */
public class ToggleDialogEntryPacket {
    public final int entityId;
    public final String definitionId;
    public final String screenId;

    public ToggleDialogEntryPacket(int entityId, String definitionId, String screenId) {
        this.entityId = entityId; this.definitionId = definitionId; this.screenId = screenId;
    }

    public static void encode(ToggleDialogEntryPacket pkt, FriendlyByteBuf buf) {
        // entityId goes through m_130130_, then the two strings; decode reads them in the same
        // order.
        buf.m_130130_(pkt.entityId); buf.m_130070_(pkt.definitionId); buf.m_130070_(pkt.screenId);
    }

    public static ToggleDialogEntryPacket decode(FriendlyByteBuf buf) {
        return new ToggleDialogEntryPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(ToggleDialogEntryPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Either m_20310_(2) or m_7500_ is enough to pass.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // Only the failure case gets a message; a successful toggle sends nothing back.
            if (!NpcDefinitionManager.toggleDialogEntry(pkt.definitionId, pkt.screenId)) {
                sender.m_5661_(Component.m_237113_("Could not toggle entry for '" + pkt.screenId + "'"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
