// Stand-in for the game's EntityDataAccessor.
package net.minecraft.network.syncher;

/**
 * Keeps no serializer, unlike the game's accessor.
 */
public class EntityDataAccessor<T> {
    final int id;

    EntityDataAccessor(int id) { this.id = id; }

    @Override
    public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == this.id; }

    @Override
    public int hashCode() { return this.id; }

    @Override
    public String toString() { return "<entity data: " + this.id + ">"; }
}
