// Stand-in for the game's ItemDisplayContext.
package net.minecraft.world.item;

/**
 * The game's enum also has hand, head and first- and third-person contexts.
 */
public enum ItemDisplayContext {
    NONE,
    GUI,
    GROUND,
    FIXED
}
