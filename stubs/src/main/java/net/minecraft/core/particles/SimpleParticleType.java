// Stand-in for the game's SimpleParticleType.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    public SimpleParticleType(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }

    @Override public String toString() { return id.toString(); }
}
