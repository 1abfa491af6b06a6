package com.quadavik.legendarynpc.dialog;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Reads a dot-delimited path out of an NBT compound (e.g. {@code "a.b.c"}).
 */
public final class NbtPaths {

    private NbtPaths() {}

    /**
     * Returns the text value of the tag at {@code path} inside {@code root}, or
     * {@code ""} if any segment is missing, an intermediate node is not a compound,
     * or the path ends on a compound. Values render via the tag's string form.
     */
    public static String read(CompoundTag root, String path) {
        if (root == null || path == null || path.isEmpty()) return "";
        Tag current = root;
        // Empty segments are skipped, so "a..b" and ".a.b" read the same as "a.b".
        for (String part : path.split("\\.")) {
            if (part.isEmpty()) continue;
            if (!(current instanceof CompoundTag compound)) return "";
            Tag next = compound.m_128423_(part);
            if (next == null) {
                // Tolerate case differences in the path.
                next = caseInsensitive(compound, part);
            }
            if (next == null) return "";
            current = next;
        }
        // Any non-compound leaf, a list included, renders as its string form.
        if (current instanceof CompoundTag) return ""; // path ended on a compound, not a value
        return current.m_7916_();
    }

    private static Tag caseInsensitive(CompoundTag compound, String key) {
        for (String candidate : compound.m_128431_()) {
            if (candidate.equalsIgnoreCase(key)) return compound.m_128423_(candidate);
        }
        return null;
    }
}
