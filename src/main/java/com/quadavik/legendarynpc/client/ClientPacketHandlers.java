package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.BoardScreen;
import com.quadavik.legendarynpc.client.screen.DialogScreen;
import com.quadavik.legendarynpc.client.screen.QuestScreen;

import java.io.File;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Thin client-side handlers for the small one-off packets, kept here so the
 * common-side {@code network} package never names client classes.
 */
public final class ClientPacketHandlers {

    private ClientPacketHandlers() {}

    /**
     * Ids not found in the sound registry are ignored without feedback.
     */
    public static void playUiSound(ResourceLocation soundId) {
        SoundEvent se =
                ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (se != null) {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119752_(se, 1.0F));
        }
    }

    /**
     * No-op unless a DialogScreen is the current screen.
     */
    public static void denyDialog(String message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof DialogScreen ds) ds.showDeny(message);
    }

    /**
     * No-op unless a BoardScreen is the current screen.
     */
    public static void denyTrade(int tradeIndex) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BoardScreen bs) bs.blinkDenied(tradeIndex);
    }

    public static void openQuestJournal(boolean inventory) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return; // not in a world
        // Opening from the inventory button focuses the journal's inventory view.
        if (inventory) QuestScreen.focusInventory();
        mc.m_91152_(new QuestScreen(false));
    }

    /** Opens {@code config/legendarynpc/npcs/} in the native file explorer. */
    public static void openNpcFolder() {
        // Resolves to the npcs folder under legendarynpc in the config directory.
        File folder = FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("npcs").toFile();
        if (!folder.exists()) folder.mkdirs(); // create it if missing so there is something to open
        Minecraft.m_91087_().execute(() -> Util.m_137581_().m_137644_(folder));
    }
}
