// Stand-in for the game's AttributeSupplier.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
