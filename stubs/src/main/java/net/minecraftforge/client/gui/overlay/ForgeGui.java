// Stand-in for the game's ForgeGui.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
