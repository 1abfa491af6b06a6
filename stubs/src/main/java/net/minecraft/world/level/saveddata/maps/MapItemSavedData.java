// Stand-in for the game's MapItemSavedData.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
