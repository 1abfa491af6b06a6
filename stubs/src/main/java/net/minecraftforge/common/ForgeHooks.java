// Stand-in for the game's ForgeHooks.
package net.minecraftforge.common;

public class ForgeHooks {
}
