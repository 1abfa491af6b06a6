// Stand-in for the game's ForgeConfigSpec.
package net.minecraftforge.common;

public class ForgeConfigSpec {
}
