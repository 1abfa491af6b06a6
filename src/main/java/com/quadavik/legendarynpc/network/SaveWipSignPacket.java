/*
 * Carries a block position, NPC id, message and hidden flag from client to server, where handle
 * writes them into the block entity at that position after a chain of checks. encode and decode
 * must list the fields in the same order, because the buffer carries no field tags. handle defers
 * its work to the server thread through enqueueWork. Every failed check drops the request
 * silently, except the m_7500_ check, which sends the sender a status message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.block.WipSignBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: save the NPC id, message and "hidden" toggle of a WIP sign.
 * Routes into the block's {@link WipSignBlockEntity}; creative-only.
 */
public class SaveWipSignPacket {
    public final BlockPos pos;
    public final String npcId;
    public final String message;
    public final boolean hidden;

    public SaveWipSignPacket(BlockPos pos, String npcId, String message, boolean hidden) {
        this.pos = pos;
        this.npcId = npcId;
        this.message = message;
        this.hidden = hidden;
    }

    /**
     * The write order is the wire format: position, npcId with limit 256, message with limit 512,
     * then the hidden flag.
     */
    public static void encode(SaveWipSignPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        buf.m_130072_(pkt.npcId, 256);
        buf.m_130072_(pkt.message, 512);
        buf.writeBoolean(pkt.hidden);
    }

    /**
     * Reads in exactly encode's order with the same 256 and 512 limits; the constructor arguments
     * line up with the fields one to one.
     */
    public static SaveWipSignPacket decode(FriendlyByteBuf buf) {
        return new SaveWipSignPacket(
                buf.m_130135_(),
                buf.m_130136_(256),
                buf.m_130136_(512),
                buf.readBoolean());
    }

    public static void handle(SaveWipSignPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // getSender is null when no server player sent the packet, so there is nobody to check
            // permissions against and the request is ignored.
            if (sender == null) return;
            if (!sender.m_7500_()) {
                sender.m_5661_(
                        Component.m_237113_("Editing a WIP sign requires creative mode"), true);
                return;
            }
            ServerLevel level = sender.m_284548_();
            // If m_46749_ fails for the position, the request stops here, before any block entity
            // lookup.
            if (!level.m_46749_(pkt.pos)) return;
            // m_20275_ is measured to the block's center (each coordinate plus 0.5) and compared
            // with 64 * 64 = 4096; any larger value drops the request silently.
            if (sender.m_20275_(pkt.pos.m_123341_() + 0.5, pkt.pos.m_123342_() + 0.5, pkt.pos.m_123343_() + 0.5) > 64 * 64) return;
            BlockEntity blockEntity = level.m_7702_(pkt.pos);
            // The pattern match skips positions whose block entity is missing or of another type,
            // so a stale position cannot write sign data into a different block.
            if (blockEntity instanceof WipSignBlockEntity sign) {
                sign.setData(pkt.npcId, pkt.message, pkt.hidden);
            }
        });
        // This runs as soon as the work is queued, before the lambda above has executed.
        ctx.get().setPacketHandled(true);
    }
}
