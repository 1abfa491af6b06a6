// Stand-in for the game's LongArrayTag.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsArray() { return data; }

    @Override public byte getId() { return 12; }
    @Override public Tag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(StringBuilder sb) {
        sb.append("[L;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append("L");
        sb.append(']');
    }

    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
