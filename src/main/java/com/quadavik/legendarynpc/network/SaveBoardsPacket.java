package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SaveBoardsPacket {
    /**
     * Characters of the file in one packet. A client-to-server packet holds at most 32767 bytes and
     * a character takes at most 3 in UTF-8, so the client sends the file in parts the server joins.
     */
    public static final int PART_CHARS = 8000;
    /** Most characters a boards file may have, in one part or joined. */
    private static final int MAX_CHARS = 262144;
    /** Parts received so far by sender, until the last one. */
    private static final Map<UUID, StringBuilder> PARTS = new HashMap<>();

    public final String definitionId;
    public final String json;
    public final boolean first;
    public final boolean last;

    public SaveBoardsPacket(String definitionId, String json, boolean first, boolean last) {
        this.definitionId = definitionId;
        this.json = json;
        this.first = first;
        this.last = last;
    }

    public static void encode(SaveBoardsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130072_(pkt.json, MAX_CHARS);
        buf.writeBoolean(pkt.first);
        buf.writeBoolean(pkt.last);
    }

    public static SaveBoardsPacket decode(FriendlyByteBuf buf) {
        return new SaveBoardsPacket(buf.m_130277_(), buf.m_130136_(MAX_CHARS), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(SaveBoardsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            StringBuilder joined = pkt.first ? new StringBuilder() : PARTS.remove(sender.m_20148_());
            if (joined == null) return;
            joined.append(pkt.json);
            if (joined.length() <= MAX_CHARS && !pkt.last) {
                PARTS.put(sender.m_20148_(), joined);
            } else if (joined.length() > MAX_CHARS
                    || !NpcDefinitionManager.writeBoardsJson(pkt.definitionId, joined.toString())) {
                sender.m_5661_(Component.m_237113_("Could not save boards.json"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
