// Stand-in for the game's KeyConflictContext.
package net.minecraftforge.client.settings;

/**
 * Only IN_GAME exists here, unlike Forge's UNIVERSAL and GUI too.
 */
public enum KeyConflictContext {
    IN_GAME
}
