// Stand-in for the game's AbstractSliderButton.
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}
