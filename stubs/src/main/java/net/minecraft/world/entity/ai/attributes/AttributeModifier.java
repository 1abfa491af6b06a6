// Stand-in for the game's AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * No equals or hashCode here; the game's class compares modifiers by id.
 */
public class AttributeModifier {
    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID id() { return this.id; }

    public double amount() { return this.amount; }

    public Operation operation() { return this.operation; }

    @Override
    public String toString() { return "AttributeModifier{" + this.name + " " + this.operation + " " + this.amount + "}"; }
}
