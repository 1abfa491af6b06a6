/*
 * Sends an NPC's entity id, definition id and routines json from server to client so that the
 * client opens its routine editor at editIndex. encode and decode keep the same field order, and
 * editIndex travels shifted up by one.
 */
package com.quadavik.legendarynpc.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client. Opens the routine editor with the NPC's routines json.
 * {@code editIndex} >= 0 names the saved routine being edited;
 * {@code editIndex == -1} means no saved routine is being edited.
 */
public class OpenRoutineEditorPacket {

    public final int entityId;
    public final String definitionId;
    public final String routinesJson;
    public final int editIndex;

    public OpenRoutineEditorPacket(int entityId, String definitionId, String routinesJson, int editIndex) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.routinesJson = routinesJson;
        this.editIndex = editIndex;
    }

    public static void encode(OpenRoutineEditorPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        // The 262144 argument must equal the one given to the matching read in decode.
        buf.m_130072_(pkt.routinesJson, 262144);
        // Shifted up by one for the wire and shifted back in decode: editIndex -1 goes out as 0
        // and comes back as 0 - 1 = -1, and editIndex 2 goes out as 3 and comes back as 2.
        buf.m_130130_(pkt.editIndex + 1);
    }

    public static OpenRoutineEditorPacket decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which keeps the reads in the same order as
        // encode's writes.
        return new OpenRoutineEditorPacket(buf.m_130242_(), buf.m_130277_(),
                buf.m_130136_(262144), buf.m_130242_() - 1);
    }

    public static void handle(OpenRoutineEditorPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client dist, with all four decoded values passed
        // straight through.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                com.quadavik.legendarynpc.client.ClientEditorHandler.openRoutineEditor(
                        pkt.entityId, pkt.definitionId, pkt.routinesJson, pkt.editIndex)));
        ctx.get().setPacketHandled(true);
    }
}
