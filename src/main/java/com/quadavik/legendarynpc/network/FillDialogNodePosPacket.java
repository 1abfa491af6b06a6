/*
 * Sends a batch of dialog-graph node positions for one definition to the server as parallel lists
 * of screen ids, x values and y values. encode trims the batch to the shortest of the three lists,
 * so decode always rebuilds three lists of equal length. After the sender check and the permission
 * pair, handle passes them to NpcDefinitionManager.fillDialogEditorPositions. A refused request is
 * dropped with no message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serverside -- bulk-writes the dialog-graph editor's node positions for a
 * definition.
 */
public class FillDialogNodePosPacket {
    public final String definitionId;
    public final List<String> screenIds;
    public final List<Integer> xs;
    public final List<Integer> ys;

    public FillDialogNodePosPacket(String definitionId, List<String> screenIds, List<Integer> xs, List<Integer> ys) {
        this.definitionId = definitionId;
        this.screenIds = screenIds;
        this.xs = xs;
        this.ys = ys;
    }

    public static void encode(FillDialogNodePosPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        // E.g. 5 screen ids with 4 xs and 4 ys writes 4 entries; the fifth id is not sent.
        int n = Math.min(pkt.screenIds.size(), Math.min(pkt.xs.size(), pkt.ys.size()));
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130070_(pkt.screenIds.get(i));
            // Coordinates use writeInt, four fixed bytes each, so negative positions keep their
            // sign without any offset.
            buf.writeInt(pkt.xs.get(i));
            buf.writeInt(pkt.ys.get(i));
        }
    }

    public static FillDialogNodePosPacket decode(FriendlyByteBuf buf) {
        String definitionId = buf.m_130277_();
        int n = buf.m_130242_();
        List<String> screenIds = new ArrayList<>();
        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            screenIds.add(buf.m_130277_());
            xs.add(buf.readInt());
            ys.add(buf.readInt());
        }
        return new FillDialogNodePosPacket(definitionId, screenIds, xs, ys);
    }

    public static void handle(FillDialogNodePosPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Unlike the other editor packets, failing both checks returns silently.
            if (!sender.m_20310_(2) && !sender.m_7500_()) return;
            NpcDefinitionManager.fillDialogEditorPositions(pkt.definitionId, pkt.screenIds, pkt.xs, pkt.ys);
        });
        ctx.get().setPacketHandled(true);
    }
}
