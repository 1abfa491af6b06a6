// Stand-in for the game's DamageType.
package net.minecraft.world.damagesource;

/**
 * Empty, unlike the game's record of fields.
 */
public class DamageType {
}
