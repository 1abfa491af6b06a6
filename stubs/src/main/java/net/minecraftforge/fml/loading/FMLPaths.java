// Stand-in for the game's FMLPaths.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
