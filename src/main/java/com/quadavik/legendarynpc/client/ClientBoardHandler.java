/*
 * Routes an OpenBoardPacket to the client UI, refreshing a BoardScreen already held in f_91080_
 * and otherwise building a new one from the packet.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.BoardScreen;
import com.quadavik.legendarynpc.network.OpenBoardPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public final class ClientBoardHandler {

    private ClientBoardHandler() {}

    public static void open(OpenBoardPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BoardScreen existing) {
            existing.updateContent(pkt); // already open: just refresh in place
        } else {
            // The OPEN_SHOP sound plays only on this branch, so refreshing an already open board
            // stays silent.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.OPEN_SHOP.get(), 1.0F));
            mc.m_91152_(new BoardScreen(pkt));
        }
    }
}
