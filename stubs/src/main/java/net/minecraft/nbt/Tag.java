// Stand-in for the game's Tag.
package net.minecraft.nbt;

public interface Tag {
    /** Type id as in the NBT format (1 byte ... 12 long array). */
    byte getId();

    Tag m_6426_();

    /** The value as text: a string's own text, otherwise the SNBT form. */
    default String m_7916_() {
        return toString();
    }

    /** Appends the SNBT form. */
    void write(StringBuilder sb);
}
