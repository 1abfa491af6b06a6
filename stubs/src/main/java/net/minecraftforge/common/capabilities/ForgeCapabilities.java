// Stand-in for the game's ForgeCapabilities.
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
