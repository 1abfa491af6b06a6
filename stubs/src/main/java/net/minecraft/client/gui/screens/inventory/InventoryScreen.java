// Stand-in for the game's InventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

/** The player's inventory: a 176 x 166 panel in the middle of the screen. */
public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237113_("Crafting"));
        this.player = player;
    }

    public int getGuiLeft() { return (f_96543_ - 176) / 2; }

    public int getGuiTop() { return (f_96544_ - 166) / 2; }

    @Override
    public boolean m_7043_() { return false; }

    /** The inventory key closes the inventory again. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }

    /**
     * This and the next method have empty bodies here, whereas the game's InventoryScreen draws
     * the given entity at x, y in the panel.
     */
    public static void m_274545_(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
    }

    public static void m_280432_(GuiGraphics g, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation,
                                 LivingEntity entity) {
    }
}
