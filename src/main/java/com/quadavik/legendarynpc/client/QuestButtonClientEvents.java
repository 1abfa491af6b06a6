/*
 * Adds a Quests button to the client's inventory screen and makes it blink when the quest log has
 * an alert. When the inventory screen finishes initialising, onScreenInit checks the config and
 * the player, asks the server for the quest log, may start the blink window, and registers a new
 * button whose press opens QuestScreen. The static questButton links the two handlers: init sets
 * or clears it, and onScreenRender moves it to the inventory's current corner before each frame.
 * The button's draw reads the shared blink times through alertPhase.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.QuestScreen;
import com.quadavik.legendarynpc.config.ClientConfig;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.RequestQuestLogPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class QuestButtonClientEvents {

    private static final ResourceLocation BUTTON_TEXTURE =
            new ResourceLocation("legendarynpc", "textures/gui/quest_button.png");
    private static final int BUTTON_W = 20;
    private static final int BUTTON_H = 18;
    private static final int TEXTURE_W = 32;
    private static final int TEXTURE_H = 64;

    // Button position relative to the inventory screen's top-left corner.
    private static final int OFFSET_X = 126;
    private static final int OFFSET_Y = 61;

    /**
     * These are the top rows of the three 18-pixel-high frames in the 32x64 texture, one pixel
     * apart; the last frame ends at row 56.
     */
    private static final int V_NORMAL = 0;
    private static final int V_HOVER  = 19;
    private static final int V_ALERT  = 38;

    // How long the alert icon flickers, and how fast it blinks.
    private static final long FLICKER_MS   = 3000L;
    private static final long FLICKER_STEP = 500L; // half-period of the blink

    private static long flickerUntil = 0L; // absolute time the flicker ends
    private static long flickerStart = 0L; // when it began, for a steady rhythm

    private static QuestButton questButton = null;

    /** True only on the "on" half of the alert blink. */
    private static boolean alertPhase() {
        long now = Util.m_137550_();
        if (now >= flickerUntil) return false;
        // Odd half-periods are the on phase: 600 ms after the start gives 600/500 = 1, so on, and
        // 1200 ms gives 2, so off. Over the 3000 ms window the alert therefore shows at 500-999,
        // 1500-1999 and 2500-2999 ms.
        return ((now - flickerStart) / FLICKER_STEP) % 2 == 1;
    }

    private static final class QuestButton extends Button {
        private QuestButton(int x, int y, OnPress onPress) {
            super(x, y, BUTTON_W, BUTTON_H, Component.m_237113_("Quests"), onPress, f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int v = m_198029_() ? V_HOVER : V_NORMAL;
            // During its on half, the alert frame wins over the hover frame.
            if (alertPhase()) v = V_ALERT; // alert frame while blinking
            g.m_280163_(BUTTON_TEXTURE, m_252754_(), m_252907_(), 0,
                    v, BUTTON_W, BUTTON_H, TEXTURE_W, TEXTURE_H);
        }
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Clearing the button on any other screen stops onScreenRender from moving a stale one.
        if (!(event.getScreen() instanceof InventoryScreen inventory)) {
            questButton = null;
            return;
        }
        if (!ClientConfig.QUEST_BUTTON_ENABLED.get()) {
            questButton = null;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_7500_()) {
            questButton = null;
            return;
        }
        // Fetch the quest log each time the inventory opens.
        ModNetwork.CHANNEL.sendToServer(new RequestQuestLogPacket());

        // If the quest log has something new, start the alert blink.
        if (ClientQuestLog.hasAlert()) {
            // Each opening with an alert restarts the 3000 ms window from now.
            flickerStart = Util.m_137550_();
            flickerUntil = flickerStart + FLICKER_MS;
        }

        questButton = new QuestButton(
                inventory.getGuiLeft() + OFFSET_X,
                inventory.getGuiTop() + OFFSET_Y,
                b -> Minecraft.m_91087_().m_91152_(new QuestScreen(true))
        );
        questButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Quests")));
        // addListener adds the button to the screen so it is drawn and receives clicks.
        event.addListener(questButton);
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (questButton == null) return;
        if (!(event.getScreen() instanceof InventoryScreen inventory)) return;
        // The button is re-anchored each frame so it follows the inventory if its left or top edge
        // changes after init.
        questButton.m_264152_(
                inventory.getGuiLeft() + OFFSET_X,
                inventory.getGuiTop() + OFFSET_Y
        );
    }

    private QuestButtonClientEvents() {}
}
