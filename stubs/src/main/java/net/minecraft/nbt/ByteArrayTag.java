// Stand-in for the game's ByteArrayTag.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }

    @Override public byte getId() { return 7; }
    @Override public Tag m_6426_() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(StringBuilder sb) {
        sb.append("[B;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append("b");
        sb.append(']');
    }

    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
