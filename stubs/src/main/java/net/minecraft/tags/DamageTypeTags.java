// Stand-in for the game's DamageTypeTags.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.registryKey(new ResourceLocation("minecraft", "damage_type"));

    /** Damage that hurts even an invulnerable target. */
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(DAMAGE_TYPE, new ResourceLocation("minecraft", "bypasses_invulnerability"));
}
