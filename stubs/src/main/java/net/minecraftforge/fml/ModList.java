// Stand-in for the game's ModList.
package net.minecraftforge.fml;

public class ModList {
}
