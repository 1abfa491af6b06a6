/*
 * Sends an entity id, definition id and screen id to the server. There, handle asks
 * NpcDefinitionManager.toggleDialogSilent to flip that screen's no-dialog flag. Like the entry
 * toggle, no target state is sent, and a false return names the screen id in a message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: toggle the silent (no-dialog) flag of a dialog screen via
 * {@link NpcDefinitionManager#toggleDialogSilent}. Creative only.
 */
public class ToggleDialogSilentPacket {
    public final int entityId;
    public final String definitionId;
    public final String screenId;

    public ToggleDialogSilentPacket(int entityId, String definitionId, String screenId) {
        this.entityId = entityId; this.definitionId = definitionId; this.screenId = screenId;
    }

    public static void encode(ToggleDialogSilentPacket pkt, FriendlyByteBuf buf) {
        // Same wire layout as the entry toggle: a varint id via m_130130_, then the definition and
        // screen strings.
        buf.m_130130_(pkt.entityId); buf.m_130070_(pkt.definitionId); buf.m_130070_(pkt.screenId);
    }

    public static ToggleDialogSilentPacket decode(FriendlyByteBuf buf) {
        return new ToggleDialogSilentPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(ToggleDialogSilentPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Unlike the entry toggle, m_20310_(2) is not consulted here, so a sender passing only
            // that check is refused.
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            if (!NpcDefinitionManager.toggleDialogSilent(pkt.definitionId, pkt.screenId)) {
                sender.m_5661_(Component.m_237113_("Could not toggle no-dialog for '" + pkt.screenId + "'"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
