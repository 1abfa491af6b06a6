/*
 * Opens or refreshes a DialogScreen from an OpenDialogPacket and starts DialogLookAt to turn the
 * camera toward the NPC; close clears the screen only when it is a dialog or board.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.BoardScreen;
import com.quadavik.legendarynpc.client.screen.DialogScreen;
import com.quadavik.legendarynpc.network.OpenDialogPacket;

import net.minecraft.client.Minecraft;

public final class ClientDialogHandler {

    private ClientDialogHandler() {}

    public static void open(OpenDialogPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof DialogScreen existing) {
            // Read before updateContent, so a new camera turn starts only when the packet names a
            // different NPC than the screen showed.
            boolean switched = existing.getNpcEntityId() != pkt.npcEntityId;
            existing.updateContent(pkt);
            if (switched) DialogLookAt.start(pkt.npcEntityId);
        } else {
            mc.m_91152_(new DialogScreen(pkt));
            DialogLookAt.start(pkt.npcEntityId);
        }
    }

    public static void close() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof DialogScreen || mc.f_91080_ instanceof BoardScreen) {
            mc.m_91152_(null);
        }
    }
}
