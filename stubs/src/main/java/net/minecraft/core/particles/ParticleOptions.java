// Stand-in for the game's ParticleOptions.
package net.minecraft.core.particles;

/**
 * Declares no methods, while the game's interface requires getType, writeToNetwork and
 * writeToString.
 */
public interface ParticleOptions {
}
