/*
 * Packet with no payload: encode writes nothing and decode just builds a new instance, so
 * receiving it is the whole message. Its queued handler clears the portrait, tutorial image and
 * quest item icon caches, then reloads TutorialManager. After that it clears SkinCache and finally
 * calls ClientDefinitionLoader.reloadIfRemote.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientDefinitionLoader;
import com.quadavik.legendarynpc.client.PortraitCache;
import com.quadavik.legendarynpc.client.QuestItemIconCache;
import com.quadavik.legendarynpc.client.SkinCache;
import com.quadavik.legendarynpc.client.TutorialImageCache;
import com.quadavik.legendarynpc.config.TutorialManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: clears the client-side caches, reloads the tutorials and
 * reloads the client definitions. Marker with no payload.
 */
public class ClientReloadPacket {

    public static void encode(ClientReloadPacket p, FriendlyByteBuf buf) { }

    public static ClientReloadPacket decode(FriendlyByteBuf buf) { return new ClientReloadPacket(); }

    public static void handle(ClientReloadPacket p, Supplier<NetworkEvent.Context> ctxSupplier) {
        // All six steps run together in one queued task, in the order shown, and setPacketHandled
        // is marked before that task runs.
        ctxSupplier.get().enqueueWork(() -> {
            PortraitCache.clear();
            TutorialImageCache.clear();
            QuestItemIconCache.clear();
            TutorialManager.reload();
            SkinCache.clear();
            ClientDefinitionLoader.reloadIfRemote();
        });
        ctxSupplier.get().setPacketHandled(true);
    }
}
