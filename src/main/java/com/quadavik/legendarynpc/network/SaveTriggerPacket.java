/*
 * Sends one trigger name and its actions JSON to the server, where the edit from a creative-mode
 * sender is stored with NpcDefinitionManager.setTriggerActions. Only a refusal or a failure
 * produces a message; a successful save is silent and touches no live NPC.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Replaces the action list on a single trigger of an NPC definition.
 * Requires creative mode.
 */
public class SaveTriggerPacket {

    public final int entityId;
    public final String definitionId;
    public final String trigger;
    public final String actionsJson;

    public SaveTriggerPacket(int entityId, String definitionId, String trigger, String actionsJson) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.trigger = trigger;
        this.actionsJson = actionsJson;
    }

    public static void encode(SaveTriggerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        // The trigger name is limited to 64 characters and the actions to 32767; decode reads them
        // in this order with the same caps.
        buf.m_130072_(pkt.trigger, 64);
        buf.m_130072_(pkt.actionsJson, 32767);
    }

    public static SaveTriggerPacket decode(FriendlyByteBuf buf) {
        return new SaveTriggerPacket(buf.m_130242_(), buf.m_130277_(),
                buf.m_130136_(64), buf.m_130136_(32767));
    }

    public static void handle(SaveTriggerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            // The failure message repeats the trigger name, so the sender can see which trigger
            // was not saved.
            if (!NpcDefinitionManager.setTriggerActions(pkt.definitionId, pkt.trigger, pkt.actionsJson)) {
                sender.m_5661_(Component.m_237113_(
                        "Could not save trigger '" + pkt.trigger + "'"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
