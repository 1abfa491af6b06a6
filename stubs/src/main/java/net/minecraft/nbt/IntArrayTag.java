// Stand-in for the game's IntArrayTag.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsArray() { return data; }

    @Override public byte getId() { return 11; }
    @Override public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(StringBuilder sb) {
        sb.append("[I;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append("");
        sb.append(']');
    }

    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
