/*
 * Sends one route-editing operation code and an index to the server, where handle passes both,
 * with the sender, to NpcRouteEditing.handle on the server thread. The op constants 0 to 6 name
 * the operations. The one-argument constructor sets the index to -1.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.event.NpcRouteEditing;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EditRoutePacket {

    public static final byte TOGGLE_MODE = 0;
    public static final byte SELECT_POINT = 1;
    public static final byte REMOVE_POINT = 2;
    public static final byte CLEAR = 3;
    public static final byte SET_EDIT_ROUTINE = 4;
    public static final byte ADD_AT_PLAYER = 5;
    public static final byte REMOVE_SELECTED = 6;

    public final byte op;
    public final int index;

    public EditRoutePacket(byte op, int index) {
        this.op = op;
        this.index = index;
    }

    public EditRoutePacket(byte op) {
        this(op, -1);
    }

    public static void encode(EditRoutePacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.op);
        // The index is shifted up by one so -1 goes out as 0; decode subtracts 1 to restore it.
        buf.m_130130_(pkt.index + 1);
    }

    public static EditRoutePacket decode(FriendlyByteBuf buf) {
        return new EditRoutePacket(buf.readByte(), buf.m_130242_() - 1);
    }

    public static void handle(EditRoutePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Op and index reach NpcRouteEditing.handle unchanged.
            NpcRouteEditing.handle(player, pkt.op, pkt.index);
        });
        ctx.get().setPacketHandled(true);
    }
}
