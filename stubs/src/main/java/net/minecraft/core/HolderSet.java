// Stand-in for the game's HolderSet.
package net.minecraft.core;

import java.util.List;

public final class HolderSet<T> {
    private final List<Holder<T>> holders;

    private HolderSet(List<Holder<T>> holders) { this.holders = holders; }

    @SafeVarargs
    public static <T> HolderSet<T> m_205809_(Holder<T>... holders) { return new HolderSet<>(List.of(holders)); }

    public static <T> HolderSet<T> of(List<Holder<T>> holders) { return new HolderSet<>(List.copyOf(holders)); }

    public List<Holder<T>> holders() { return holders; }
}
