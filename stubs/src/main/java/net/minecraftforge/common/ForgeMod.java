// Stand-in for the game's ForgeMod.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    /**
     * Unclamped here; Forge's clamps to 0–1024.
     */
    public static final RegistryObject<Attribute> BLOCK_REACH = RegistryObject.of(
            new ResourceLocation("forge", "block_reach"), new Attribute("forge.block_reach", 4.5D) { });
}
