// Stand-in for the game's Whence.
package net.minecraft.client.gui.components;

public enum Whence {
    ABSOLUTE, RELATIVE, END
}
