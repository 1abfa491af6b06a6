// Stand-in for the game's DistExecutor.
package net.minecraftforge.fml;

public class DistExecutor {
}
