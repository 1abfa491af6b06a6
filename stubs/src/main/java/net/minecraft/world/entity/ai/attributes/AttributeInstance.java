// Stand-in for the game's AttributeInstance.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** Plain helper: the base value (saved with the entity). */
    public double baseValue() { return this.baseValue; }

    public void m_22100_(double value) { this.baseValue = value; }

    /** Adds a modifier; one with the same id must be removed first. */
    public void m_22118_(AttributeModifier modifier) {
        if (this.modifiers.containsKey(modifier.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        this.modifiers.put(modifier.id(), modifier);
    }

    public void m_22120_(UUID id) { this.modifiers.remove(id); }

    /** Base plus additions, then scaled by the multiply-base sum, then by each multiply-total. */
    public double m_22135_() {
        // Unlike the game, the result is not clamped to a range and is recomputed on each call
        // instead of cached.
        double value = this.baseValue;
        for (AttributeModifier m : this.modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADDITION) value += m.amount();
        double result = value;
        for (AttributeModifier m : this.modifiers.values()) if (m.operation() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.amount();
        for (AttributeModifier m : this.modifiers.values()) if (m.operation() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.amount();
        return result;
    }
}
