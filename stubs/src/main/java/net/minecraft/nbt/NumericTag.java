// Stand-in for the game's NumericTag.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long m_7046_() { return getAsNumber().longValue(); }
    /**
     * Goes through Number, truncating toward zero (-1.5 gives -1); the game's float and double
     * tags floor.
     */
    public int m_7047_() { return getAsNumber().intValue(); }
    public short m_7053_() { return getAsNumber().shortValue(); }
    public float m_7057_() { return getAsNumber().floatValue(); }
    public double m_7061_() { return getAsNumber().doubleValue(); }
    public byte m_7063_() { return getAsNumber().byteValue(); }

    protected abstract String suffix();

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void write(StringBuilder sb) { sb.append(getAsNumber()).append(suffix()); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }
}
