/*
 * Opens the NPC editor for the entity a client names. The server resolves the id to an NpcEntity
 * and applies the reach limit and the creative check. It then replies with an OpenNpcEditorPacket
 * built from that entity's own definition, using the same id for both the current and the loaded
 * definition. The last argument records whether NpcDefinitionManager.get found that definition.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: the player requested to open the editor for the given NPC. The server
 * replies with the JSON of the entity's own current definition.
 *
 * To load another definition for an existing NPC, see {@link RequestNpcJsonPacket}.
 */
public class RequestOpenEditorPacket {

    public final int entityId;

    public RequestOpenEditorPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(RequestOpenEditorPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
    }

    public static RequestOpenEditorPacket decode(FriendlyByteBuf buf) {
        return new RequestOpenEditorPacket(buf.m_130242_());
    }

    public static void handle(RequestOpenEditorPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            Entity entity = sender.m_284548_().m_6815_(pkt.entityId);
            // A missing entity, or one that is not an NpcEntity, ends the request with no message.
            if (!(entity instanceof NpcEntity npc)) return;

            // The reach check runs before the creative check. A player out of reach therefore gets
            // no reply at all, while a player in reach but not in creative is told why.
            if (entity.m_20270_(sender) > 10) return;

            // Editing requires creative mode.
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }

            // The definition is read from the entity, not from the client, so this path cannot
            // load a different definition.
            String defId = npc.getDefinitionId();
            // The entity id in the reply is taken from npc.m_19879_ rather than copied from the
            // request.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(npc.m_19879_(), defId, defId,
                            NpcDefinitionManager.rawNpcJson(defId),
                            NpcDefinitionManager.rawDialogsJson(defId),
                            NpcDefinitionManager.ids(),
                    NpcDefinitionManager.get(defId) != null));
        });
        ctx.get().setPacketHandled(true);
    }
}
