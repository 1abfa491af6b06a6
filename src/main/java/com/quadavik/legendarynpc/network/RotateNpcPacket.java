/*
 * Turns the NPC the sender has selected with the moving tool by a fixed step each time this packet
 * arrives. The packet carries no data, so the server works everything out from the sender: the
 * item in hand, the selection stored in NpcMovingToolEvents and whether route editing is on. The
 * new angle is copied into several rotation fields on the entity, and the result is reported back
 * to the sender.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.NpcMovingToolEvents;
import com.quadavik.legendarynpc.event.NpcRouteEditing;
import com.quadavik.legendarynpc.item.NpcMovingToolItem;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class RotateNpcPacket {

    /**
     * Added to the yaw once per packet received, so a full turn takes 90 packets.
     */
    private static final float DEGREES_PER_PACKET = 4.0f;

    public RotateNpcPacket() {}

    public static void encode(RotateNpcPacket pkt, FriendlyByteBuf buf) {
    }

    public static RotateNpcPacket decode(FriendlyByteBuf buf) {
        return new RotateNpcPacket();
    }

    public static void handle(RotateNpcPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Nothing happens unless the stack from m_21205_ is an NpcMovingToolItem, so the tool
            // must be in hand when the packet arrives.
            ItemStack stack = player.m_21205_();
            if (!(stack.m_41720_() instanceof NpcMovingToolItem)) return;

            UUID selectedId = NpcMovingToolEvents.getSelected(player);
            if (selectedId == null) return;

            // No rotation while this player is editing a route.
            if (com.quadavik.legendarynpc.event.NpcRouteEditing.inRouteMode(player)) return;

            ServerLevel level = player.m_284548_();
            // A linear scan by UUID over the sender's level only, so a selected NPC in another
            // level is not found.
            for (Entity e : level.m_8583_()) {
                if (e.m_20148_().equals(selectedId) && e instanceof NpcEntity npc) {
                    // Java's % keeps the sign: a yaw of 358 becomes 362 % 360 = 2, but a yaw of
                    // -10 becomes -6, not 354.
                    float newYRot = (npc.m_146908_() + DEGREES_PER_PACKET) % 360f;
                    npc.m_146922_(newYRot);
                    // The new yaw is copied into these fields as well, so none of them keeps the
                    // old angle.
                    npc.f_19859_ = newYRot;
                    npc.f_20885_ = newYRot;
                    npc.f_20883_ = newYRot;

                    // The angle is rounded with no decimals, so 2.4 shows as "2°".
                    player.m_5661_(Component.m_237113_("Rotating " + npc.m_7755_().getString()
                            + ": " + String.format("%.0f", newYRot) + "°")
                            .m_130940_(ChatFormatting.AQUA), true);
                    // Stops at the first match, since only one entity can carry the selected UUID.
                    break;
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
