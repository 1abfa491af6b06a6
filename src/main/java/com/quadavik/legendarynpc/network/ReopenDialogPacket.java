/*
 * Reopens an NPC's dialog at a named screen when a client asks. The request is dropped silently if
 * there is no sender, the screen id is empty, the entity id does not resolve to an NpcEntity, or
 * the reach check fails. Otherwise DialogManager.reopenAt does the work.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.dialog.DialogManager;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: reopen the NPC's dialog at the given screen, if the player is still
 * within reach of the NPC.
 */
public class ReopenDialogPacket {

    private final int entityId;
    private final String screenId;

    public ReopenDialogPacket(int entityId, String screenId) {
        this.entityId = entityId;
        // A null screen id is stored as empty, so encode always has a string and handle can treat
        // empty as nothing to reopen.
        this.screenId = screenId == null ? "" : screenId;
    }

    public static void encode(ReopenDialogPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.screenId);
    }

    public static ReopenDialogPacket decode(FriendlyByteBuf buf) {
        return new ReopenDialogPacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(ReopenDialogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // An empty screen id is refused here before the world lookup is done.
            if (sender == null || pkt.screenId.isEmpty()) return;

            Entity entity = sender.m_284548_().m_6815_(pkt.entityId);
            if (!(entity instanceof NpcEntity npc)) return;

            // Any value above 10 between the entity and the sender ends the request without a
            // message.
            if (entity.m_20270_(sender) > 10) return;

            DialogManager.reopenAt(sender, npc, pkt.screenId);
        });
        ctx.get().setPacketHandled(true);
    }
}
