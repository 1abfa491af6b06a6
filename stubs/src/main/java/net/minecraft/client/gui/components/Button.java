// Stand-in for the game's Button.
package net.minecraft.client.gui.components;

public class Button {
}
