/*
 * Carries the player's choice in the active dialog from client to server as a single index; on the
 * main thread, handle sends negative values to DialogManager.handleClose and all others to
 * DialogManager.handleAnswer.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.dialog.DialogManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server. The player answered the active dialog. A negative
 * answerIndex means the player closed the dialog.
 */
public class PickAnswerPacket {

    public final int answerIndex;

    public PickAnswerPacket(int answerIndex) {
        this.answerIndex = answerIndex;
    }

    public static void encode(PickAnswerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.answerIndex);
    }

    public static PickAnswerPacket decode(FriendlyByteBuf buf) {
        return new PickAnswerPacket(buf.m_130242_());
    }

    public static void handle(PickAnswerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The context is fetched once and captured by the lambda, which runs later on the main
        // thread.
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Index 0 counts as an answer and goes to handleAnswer; -1 or any other negative value
            // closes the dialog.
            if (pkt.answerIndex < 0) {
                DialogManager.handleClose(player);
            } else {
                DialogManager.handleAnswer(player, pkt.answerIndex);
            }
        });
        context.setPacketHandled(true);
    }
}
