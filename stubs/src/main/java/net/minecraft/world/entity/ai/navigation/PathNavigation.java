// Stand-in for the game's PathNavigation.
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
}
