// Stand-in for the game's Holder.
package net.minecraft.core;

/** A value, held directly. */
public interface Holder<T> {
    static <T> Holder<T> m_205709_(T value) { return () -> value; }

    T m_203334_();
}
