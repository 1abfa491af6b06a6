// Stand-in for the game's ListTag.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    @Override public byte getId() { return 9; }

    /** Type id of the elements (0 while empty). */
    public byte elementType() { return list.isEmpty() ? 0 : type; }

    private void check(Tag t) {
        if (t == null) throw new NullPointerException();
        if (!list.isEmpty() && t.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        }
        type = t.getId();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override
    public Tag set(int i, Tag t) {
        // Checks the type only when the list holds two or more elements, so a lone element can be
        // replaced by one of another type; the game rejects any type change once a type is set.
        if (list.size() > 1 && t.getId() != type) throw new UnsupportedOperationException("Mixed list element types");
        type = t.getId();
        return list.set(i, t);
    }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    @Override
    public ListTag m_6426_() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.m_6426_());
        return l;
    }

    @Override
    public void write(StringBuilder sb) {
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            list.get(i).write(sb);
        }
        sb.append(']');
    }

    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }
}
