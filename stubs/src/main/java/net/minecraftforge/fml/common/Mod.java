// Stand-in for the game's Mod.
package net.minecraftforge.fml.common;

public @interface Mod {
}
