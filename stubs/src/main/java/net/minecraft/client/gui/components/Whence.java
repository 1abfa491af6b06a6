// Stand-in for the game's Whence.
package net.minecraft.client.gui.components;

public class Whence {
}
