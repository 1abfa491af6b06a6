// Stand-in for the game's Attribute.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** Plain helper: the value an instance starts with. */
    public double defaultValue() { return this.defaultValue; }

    @Override
    public String toString() { return this.descriptionId; }
}
