// Stand-in for the game's ForgeRegistries.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
