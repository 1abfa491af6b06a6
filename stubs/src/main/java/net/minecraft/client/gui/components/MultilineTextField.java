// Stand-in for the game's MultilineTextField.
package net.minecraft.client.gui.components;

public class MultilineTextField {
}
