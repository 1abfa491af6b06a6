/*
 * Packet that delivers a definition's boards JSON to the NPC editor. Decoding mirrors encoding
 * field by field. On the client, the handler passes definitionId and the JSON text to
 * NpcEditorScreen.acceptBoardsJson.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.screen.NpcEditorScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the boards JSON for the NPC editor, as a string.
 */
public class BoardsDataPacket {

    public final int entityId;
    public final String definitionId;
    public final String json;

    public BoardsDataPacket(int entityId, String definitionId, String json) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.json = json;
    }

    public static void encode(BoardsDataPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.m_130070_(p.definitionId);
        // The JSON is written with a cap of 256 * 1024 (262144) and decode reads it with the same
        // cap. The two figures must stay equal, or the read side rejects what the write side
        // allowed.
        buf.m_130072_(p.json, 256 * 1024);
    }

    public static BoardsDataPacket decode(FriendlyByteBuf buf) {
        return new BoardsDataPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130136_(256 * 1024));
    }

    // Server → client only
    public static void handle(BoardsDataPacket p, Supplier<NetworkEvent.Context> ctxSupplier) {
        // DistExecutor.unsafeRunWhenOn runs the inner call only on the client distribution, so
        // NpcEditorScreen is reached only there. Elsewhere the queued work does nothing.
        ctxSupplier.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                NpcEditorScreen.acceptBoardsJson(p.definitionId, p.json)
            )
        );
        ctxSupplier.get().setPacketHandled(true);
    }
}
