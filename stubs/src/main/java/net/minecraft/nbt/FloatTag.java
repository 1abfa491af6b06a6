// Stand-in for the game's FloatTag.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public byte getId() { return 5; }
    @Override public Number getAsNumber() { return value; }
    @Override protected String suffix() { return "f"; }
}
