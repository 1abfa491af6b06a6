/*
 * Carries a single up-or-down flag and, on the server, moves the height offset of the NPC the
 * sending player has selected by OFFSET_STEP, then shows the resulting offset back to that player.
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

public class OffsetNpcPacket {

    /** Y offset (blocks) applied per step. */
    private static final double OFFSET_STEP = 0.1;

    /**
     * True raises the NPC by one step and false lowers it; this boolean is the packet's whole
     * payload.
     */
    private final boolean up;

    public OffsetNpcPacket(boolean up) { this.up = up; }

    public static void encode(OffsetNpcPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.up);
    }

    public static OffsetNpcPacket decode(FriendlyByteBuf buf) {
        return new OffsetNpcPacket(buf.readBoolean());
    }

    /**
     * The work is queued for the main server thread. Each guard drops the request without a reply:
     * no sender, no NpcMovingToolItem in the stack from m_21205_(), or no selected NPC.
     */
    public static void handle(OffsetNpcPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ItemStack stack = player.m_21205_();
            if (!(stack.m_41720_() instanceof NpcMovingToolItem)) return;

            UUID selectedId = NpcMovingToolEvents.getSelected(player);
            if (selectedId == null) return;

            // No Y offset is applied while the player is editing a route.
            if (NpcRouteEditing.inRouteMode(player)) return;

            ServerLevel level = player.m_284548_();
            // The selected UUID may name an entity that is absent or not an NpcEntity; then
            // nothing changes and no message is sent.
            Entity e = level.m_8791_(selectedId);
            if (e instanceof NpcEntity npc) {
                npc.applyYOffset(pkt.up ? OFFSET_STEP : -OFFSET_STEP);
                // The displayed number is read back from the NPC after applyYOffset and formatted
                // to two decimals, so 0.1 shows as 0.10.
                String suffix = npc.isSunk() ? " (in ground, gravity off)" : "";
                player.m_5661_(
                        Component.m_237113_("NPC offset: " + String.format("%.2f", npc.getYOffset()) + suffix)
                                .m_130940_(ChatFormatting.YELLOW),
                        true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
