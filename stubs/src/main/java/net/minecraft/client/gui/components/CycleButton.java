// Stand-in for the game's CycleButton.
package net.minecraft.client.gui.components;

public class CycleButton<T> {
}
