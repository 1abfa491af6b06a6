package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.QuestScreen;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.item.NpcMovingToolItem;
import com.quadavik.legendarynpc.network.EditRoutePacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.RequestOpenEditorPacket;
import com.quadavik.legendarynpc.network.RequestRoutineEditorPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's rebindable key bindings (open editor, open quests, route mode) and their in-game handling.
 * The open-editor key targets the NPC under the crosshair.
 */
@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class EditorKeybind {

    /** Opens the editor of the NPC under the crosshair (default R), rebindable. */
    public static final KeyMapping OPEN_EDITOR = new KeyMapping(
            "key.legendarynpc.open_editor", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 82, "key.categories.legendarynpc");

    /** Opens the quest/journal UI (default J), rebindable. */
    public static final KeyMapping OPEN_QUESTS = new KeyMapping(
            "key.legendarynpc.open_quests", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 74, "key.categories.legendarynpc");

    /** Route-mode key for the Tool of Moving (default V), rebindable. */
    public static final KeyMapping ROUTE_MODE = new KeyMapping(
            "key.legendarynpc.route_mode", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 86, "key.categories.legendarynpc");

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Action 1 is the GLFW press; repeats and releases are ignored.
        if (event.getAction() != 1) return; // key press only
        Minecraft mc = Minecraft.m_91087_();
        // No handling without a player or while any screen is open.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // The route-mode key acts on the NPC selected with the Tool of Moving held in the main hand.
        boolean toolHeld = mc.f_91074_.m_21205_().m_41720_()
                instanceof NpcMovingToolItem;
        int selected = NpcSelectionHighlight.getSelected();
        // Checked first, so if route mode shares a key with another mapping, route mode wins.
        if (ROUTE_MODE.m_90832_(event.getKey(), event.getScanCode())) {
            if (toolHeld && selected != -1) {
                // Route mode without m_6144_ asks for the routine editor; route mode with it, or
                // neither, sends EditRoutePacket 0; m_6144_ outside route mode sends nothing.
                if (NpcRouteOverlay.isRouteMode() && !mc.f_91074_.m_6144_()) {
                    // Routine editor: creative only.
                    if (mc.f_91074_.m_7500_())
                        ModNetwork.CHANNEL.sendToServer(new RequestRoutineEditorPacket(selected));
                } else if (NpcRouteOverlay.isRouteMode() || !mc.f_91074_.m_6144_()) {
                    ModNetwork.CHANNEL.sendToServer(new EditRoutePacket((byte) 0));
                }
            }
            // The route key is consumed even when nothing is sent, so it never falls through to
            // the other mappings.
            return;
        }

        if (OPEN_QUESTS.m_90832_(event.getKey(), event.getScanCode())) {
            // Unlike the editor key, this works outside creative.
            mc.m_91152_(new QuestScreen(false));
            return;
        }

        if (!OPEN_EDITOR.m_90832_(event.getKey(), event.getScanCode())) return;

        if (!mc.f_91074_.m_7500_()) return; // authoring stays creative-only

        // Only when the crosshair is on an NPC.
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)) return;
        if (!(ehr.m_82443_() instanceof NpcEntity npc)) return;

        // Only the entity id is sent; the editor itself arrives later through
        // ClientEditorHandler.open.
        ModNetwork.CHANNEL.sendToServer(new RequestOpenEditorPacket(npc.m_19879_()));
    }

    private EditorKeybind() {}
}
