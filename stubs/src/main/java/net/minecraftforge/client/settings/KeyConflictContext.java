// Stand-in for the game's KeyConflictContext.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
