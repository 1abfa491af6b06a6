// Stand-in for the game's MultiLineEditBox.
package net.minecraft.client.gui.components;

public class MultiLineEditBox {
}
