// Stand-in for the game's Dist.
package net.minecraftforge.api.distmarker;

public class Dist {
}
