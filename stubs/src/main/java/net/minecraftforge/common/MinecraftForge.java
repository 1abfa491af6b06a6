// Stand-in for the game's MinecraftForge.
package net.minecraftforge.common;

public class MinecraftForge {
}
