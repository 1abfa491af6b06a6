// Stand-in for the game's Deserializers.
package net.minecraft.world.level.storage.loot;

public class Deserializers {
}
