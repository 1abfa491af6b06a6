// Stand-in for the game's SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();

    private final Entity entity;
    /**
     * Bare values by id, with no dirty flags or lock as the game's data items have.
     */
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** Ids count on from the highest id the superclasses handed out. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(owner)) {
            id = ID_POOL.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) { id = ID_POOL.get(c) + 1; break; }
            }
        }
        // No id cap here; the game throws once an id passes 254.
        ID_POOL.put(owner, id);
        return new EntityDataAccessor<>(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (this.values.containsKey(key.id)) {
            throw new IllegalArgumentException("Duplicate id value for " + key.id + "!");
        }
        this.values.put(key.id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!this.values.containsKey(key.id)) {
            throw new NullPointerException("No synced value for " + key + " in " + this.entity);
        }
        return (T) this.values.get(key.id);
    }

    /** Stores a changed value and tells the entity (there is one process, so no sync is needed). */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!java.util.Objects.equals(this.m_135370_(key), value)) {
            this.values.put(key.id, value);
            this.entity.m_7350_(key);
        }
    }
}
