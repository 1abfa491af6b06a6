/*
 * Server-side removal of an NPC, with two ways to pick the target: by entity id, or, when the id
 * is negative, through the sender's selection in NpcMovingToolEvents. The no-argument constructor
 * builds the -1 form. Only the entity-id path checks the permission pair. The selection path
 * instead requires the held moving tool, an existing selection and route mode being off. Before
 * m_146870_ is called on the NPC, the sender's selection is cleared when it names that NPC. A red
 * removal message follows.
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

/** Serverside: remove an NPC. entityId >= 0 targets that entity; -1 targets the moving-tool selection. */
public class DeleteNpcPacket {
    public final int entityId;

    public DeleteNpcPacket() { this(-1); }

    public DeleteNpcPacket(int entityId) { this.entityId = entityId; }

    public static void encode(DeleteNpcPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
    }

    public static DeleteNpcPacket decode(FriendlyByteBuf buf) {
        return new DeleteNpcPacket(buf.m_130242_());
    }

    public static void handle(DeleteNpcPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Any negative id takes the selection path below, not just -1.
            if (pkt.entityId >= 0) {
                if (!player.m_20310_(2) && !player.m_7500_()) {
                    player.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                    return;
                }
                Entity target = player.m_284548_().m_6815_(pkt.entityId);
                if (target instanceof NpcEntity npc) {
                    // Clears the selection only when it names this NPC; because equals is called
                    // on the NPC's own UUID, a null selection is simply a mismatch.
                    if (npc.m_20148_().equals(NpcMovingToolEvents.getSelected(player)))
                        NpcMovingToolEvents.deselect(player, npc);
                    npc.m_146870_();
                    player.m_5661_(
                            Component.m_237113_("NPC removed").m_130940_(ChatFormatting.RED), true);
                }
                // Also returns when the id names no NpcEntity, so a stale id produces no message.
                return;
            }

            // -1 (moving tool): must hold the moving tool, must have a selection, must not be in route mode.
            ItemStack stack = player.m_21205_();
            // Each guard in this path returns silently, with no message to the player.
            if (!(stack.m_41720_() instanceof NpcMovingToolItem)) return;
            UUID selectedId = NpcMovingToolEvents.getSelected(player);
            if (selectedId == null) return;
            if (NpcRouteEditing.inRouteMode(player)) return; // can't delete during route editing

            ServerLevel level = player.m_284548_();
            // The stored selection UUID is resolved through the sender's current level; if that
            // yields no NpcEntity, nothing is removed and no message is sent.
            Entity e = level.m_8791_(selectedId);
            if (e instanceof NpcEntity npc) {
                NpcMovingToolEvents.deselect(player, npc);
                npc.m_146870_();
                player.m_5661_(
                        Component.m_237113_("NPC removed").m_130940_(ChatFormatting.RED), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
