// Stand-in for the game's GroundPathNavigation.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends PathNavigation {
}
