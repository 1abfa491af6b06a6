// Stand-in for the game's ParticleTypes.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(new ResourceLocation("minecraft", "happy_villager"));
}
