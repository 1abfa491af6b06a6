// Stand-in for the game's EntityDataSerializer.
package net.minecraft.network.syncher;

/**
 * Empty here; the game's reads and writes values.
 */
public interface EntityDataSerializer<T> {
}
