/*
 * Carries the edited routines as one JSON string, together with the entity id, the definition id
 * and the index of the routine being edited. The handler saves with
 * NpcDefinitionManager.setRoutines, and passes the sender and the index to NpcRouteEditing only
 * when that save succeeds.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.event.NpcRouteEditing;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: persist a full routines JSON array for an NPC definition.
 * Refuses non-creative senders. After saving, hands the definition and the
 * edited routine index to {@link NpcRouteEditing}.
 */
public class SaveRoutinesPacket {

    public final int entityId;
    public final String definitionId;
    public final String routinesJson;
    public final int editIndex;   // which routine was edited

    public SaveRoutinesPacket(int entityId, String definitionId, String routinesJson, int editIndex) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.routinesJson = routinesJson;
        this.editIndex = editIndex;
    }

    public static void encode(SaveRoutinesPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        // The routines JSON may be up to 262144 characters, and decode reads it with the same cap.
        buf.m_130072_(pkt.routinesJson, 262144);
        buf.m_130130_(pkt.editIndex + 1);   // shift so -1 encodes as 0
    }

    public static SaveRoutinesPacket decode(FriendlyByteBuf buf) {
        // Fields are read in the order encode wrote them; the last value has 1 subtracted, so a
        // written 0 becomes -1 again, and index 2, sent as 3, comes back as 2.
        return new SaveRoutinesPacket(buf.m_130242_(), buf.m_130277_(),
                buf.m_130136_(262144), buf.m_130242_() - 1);
    }

    public static void handle(SaveRoutinesPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }

            // On failure the handler returns before NpcRouteEditing is told anything.
            if (!NpcDefinitionManager.setRoutines(pkt.definitionId, pkt.routinesJson)) {
                sender.m_5661_(Component.m_237113_("Could not save routines"), true);
                return;
            }

            // This handler re-applies no NPCs itself; any follow-up after the save happens inside
            // this call, which receives the sender and the edited index.
            com.quadavik.legendarynpc.event.NpcRouteEditing.afterDefinitionChange(
                    sender, pkt.definitionId, pkt.editIndex);

            sender.m_5661_(Component.m_237113_("Saved routines"), true);
        });
        ctx.get().setPacketHandled(true);
    }
}
