package com.quadavik.legendarynpc.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.client.screen.NpcEditorScreen;
import com.quadavik.legendarynpc.client.screen.RoutineEditorScreen;
import com.quadavik.legendarynpc.network.OpenNpcEditorPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class ClientEditorHandler {

    /** Editor data held until the open-editor key is actually released (~10 s timeout). */
    private static OpenNpcEditorPacket pending = null;
    private static int pendingAge = 0;
    /** Consecutive ticks the key has been observed up (debounce against tick-boundary jitter). */
    private static int releaseTicks = 0;

    private ClientEditorHandler() {}

    /**
     * While the open key is down the packet waits in pending; a newer packet replaces an older one
     * and resets both counters.
     */
    public static void open(OpenNpcEditorPacket pkt) {
        if (openKeyHeld()) {
            pending = pkt;
            pendingAge = 0;
            releaseTicks = 0;
        } else {
            openNow(pkt);
        }
    }

    /** Whether the rebindable open-editor key is physically held right now. */
    private static boolean openKeyHeld() {
        Minecraft mc = Minecraft.m_91087_();
        InputConstants.Key key = EditorKeybind.OPEN_EDITOR.getKey();
        // Non-keyboard bindings read as not held, so such a request opens the editor at once.
        if (key.m_84868_() != InputConstants.Type.KEYSYM) return false;
        // Polls the window's key state directly instead of relying on key events.
        return InputConstants.m_84830_(mc.m_91268_().m_85439_(), key.m_84873_());
    }

    /**
     * Malformed JSON is ignored and the screen receives null routines.
     */
    public static void openRoutineEditor(int entityId, String definitionId, String routinesJson, int editIndex) {
        Minecraft mc = Minecraft.m_91087_();
        JsonArray routines = null;
        try {
            routines = new Gson().fromJson(routinesJson, JsonArray.class);
        } catch (JsonParseException ignored) {}
        mc.m_91152_(new RoutineEditorScreen(null, entityId, definitionId, routines, editIndex));
    }

    private static void openNow(OpenNpcEditorPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new NpcEditorScreen(pkt.entityId, pkt.definitionId, pkt.editingId, pkt.rawJson, pkt.rawDialogJson, pkt.presets, pkt.presetCategories, pkt.openProperties, pkt.openDialogs));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pending == null) return;

        // 200 ticks at 20 tps is 10 s; on expiry the packet is dropped and no editor opens.
        if (++pendingAge > 200) { // ~10s safety abort
            pending = null;
            return;
        }
        // Open on STABLE release: requiring consecutive up-ticks keeps a transient/boundary
        // read from opening prematurely, while the ~10s timeout above still backstops a key
        // that never reads up.
        if (openKeyHeld()) {
            releaseTicks = 0;
        } else if (++releaseTicks >= 2) {
            OpenNpcEditorPacket pkt = pending;
            // Cleared before opening so a later tick cannot open the same packet again.
            pending = null;
            openNow(pkt);
        }
    }
}
