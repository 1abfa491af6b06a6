/*
 * Reorders a definition's start entries on the server. The packet carries the definition id and a
 * counted list of screen ids. decode reads the count, then that many ids. handle applies the usual
 * permission check and hands the list to NpcDefinitionManager.reorderStartEntries. No reply is
 * sent, whether or not the reorder succeeds.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: rewrites the order of the definition's start entries to the given list
 * of screen ids.
 */
public class ReorderStartEntriesPacket {

    public final String definitionId;
    public final List<String> orderedScreenIds;

    public ReorderStartEntriesPacket(String definitionId, List<String> orderedScreenIds) {
        this.definitionId = definitionId;
        this.orderedScreenIds = orderedScreenIds;
    }

    public static void encode(ReorderStartEntriesPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        // The count is written before the ids so that decode knows how many strings follow.
        buf.m_130130_(pkt.orderedScreenIds.size());
        for (String id : pkt.orderedScreenIds) {
            buf.m_130070_(id);
        }
    }

    public static ReorderStartEntriesPacket decode(FriendlyByteBuf buf) {
        String defId = buf.m_130277_();
        int n = buf.m_130242_();
        // Every id takes at least one byte, so the remaining bytes bound the list size.
        List<String> ids = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes())));
        // The count comes from the client, so it is checked only for sizing: with n = 1000 and 5
        // readable bytes the capacity starts at 5. A negative n leaves the list empty because the
        // loop never runs.
        for (int i = 0; i < n; i++) {
            ids.add(buf.m_130277_());
        }
        return new ReorderStartEntriesPacket(defId, ids);
    }

    public static void handle(ReorderStartEntriesPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }

            // The return value of reorderStartEntries is not checked, and the client gets no
            // feedback.
            NpcDefinitionManager.reorderStartEntries(pkt.definitionId, pkt.orderedScreenIds);
        });
        ctx.get().setPacketHandled(true);
    }
}
