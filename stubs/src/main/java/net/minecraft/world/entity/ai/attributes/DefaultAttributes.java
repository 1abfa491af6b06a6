// Stand-in for the game's DefaultAttributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

/** The attribute suppliers by entity type, filled from Forge's EntityAttributeCreationEvent. */
public class DefaultAttributes {
    /**
     * Starts empty, unlike the game's table of vanilla suppliers.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** Plain helper: F's EntityAttributeCreationEvent.put stores the supplier here. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    public static AttributeSupplier get(EntityType<?> type) { return SUPPLIERS.get(type); }
}
