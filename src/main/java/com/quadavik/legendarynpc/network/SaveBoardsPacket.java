/*
 * Sends a definition's boards JSON to the server, where the text from a creative-mode sender is
 * written with NpcDefinitionManager.writeBoardsJson. Unlike the other save packets, nothing is
 * re-applied to live NPCs and a successful save sends no message; only a refusal or a failure is
 * reported.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SaveBoardsPacket {
    public final String definitionId;
    public final String json;

    public SaveBoardsPacket(String definitionId, String json) {
        this.definitionId = definitionId;
        this.json = json;
    }

    public static void encode(SaveBoardsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        // Allows up to 262144 characters, far more than the 32767 used for trigger and sound JSON;
        // decode reads with the same cap.
        buf.m_130072_(pkt.json, 262144);
    }

    public static SaveBoardsPacket decode(FriendlyByteBuf buf) {
        return new SaveBoardsPacket(buf.m_130277_(), buf.m_130136_(262144));
    }

    public static void handle(SaveBoardsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            // A failure produces a message but returns nothing else.
            if (!NpcDefinitionManager.writeBoardsJson(pkt.definitionId, pkt.json)) {
                sender.m_5661_(Component.m_237113_("Could not save boards.json"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
