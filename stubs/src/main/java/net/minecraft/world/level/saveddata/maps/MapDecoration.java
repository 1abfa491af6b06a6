// Stand-in for the game's MapDecoration.
package net.minecraft.world.level.saveddata.maps;

public class MapDecoration {
}
