package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: persist a dialog node's position in the dialog editor. The
 * server requires permission level 2 or creative mode, then stores the
 * position for the named dialog screen of the named definition via
 * {@link NpcDefinitionManager#setDialogEditorPos}.
 */
public class SetDialogNodePosPacket {
    public final String definitionId;
    public final String screenId;
    public final int x, y;

    public SetDialogNodePosPacket(String definitionId, String screenId, int x, int y) {
        this.definitionId = definitionId; this.screenId = screenId; this.x = x; this.y = y;
    }

    public static void encode(SetDialogNodePosPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.screenId);
        buf.m_130130_(pkt.x);
        buf.m_130130_(pkt.y);
    }

    /**
     * Reads definitionId then screenId, then x then y, matching encode. Swapping the strings would
     * store the position under the wrong screen.
     */
    public static SetDialogNodePosPacket decode(FriendlyByteBuf buf) {
        return new SetDialogNodePosPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SetDialogNodePosPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Either operator level 2 or creative mode is enough. A sender with neither gets the
            // refusal message and nothing is stored.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // Whether the definition and screen exist is not checked here; that is left to
            // setDialogEditorPos.
            NpcDefinitionManager.setDialogEditorPos(pkt.definitionId, pkt.screenId, pkt.x, pkt.y);
        });
        ctx.get().setPacketHandled(true);
    }
}
