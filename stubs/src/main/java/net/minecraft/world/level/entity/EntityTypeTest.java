// Stand-in for the game's EntityTypeTest.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T m_141992_(B entity);

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> cls) {
        return e -> cls.isInstance(e) ? cls.cast(e) : null;
    }
}
