// Stand-in for the game's LootContextParamSet.
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Empty, unlike the game's required and allowed parameter lists.
 */
public class LootContextParamSet {
}
