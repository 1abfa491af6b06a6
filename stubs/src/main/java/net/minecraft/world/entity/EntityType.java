// Stand-in for the game's EntityType.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<ServerPlayer> f_20532_ = register("player",
            Builder.<ServerPlayer>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    // A plain vanilla mob for the player to summon and kill (the mod's kill counters, transform forms).
    private static final EntityType<PathfinderMob> COW = register("cow",
            Builder.<PathfinderMob>m_20704_((type, level) -> new PathfinderMob(type, level) {}, MobCategory.CREATURE).m_20699_(0.9F, 1.4F));

    // What a player drops (Player.m_36176_).
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public T m_20615_(Level level) { return this.factory.create(this, level); }

    public MobCategory m_20674_() { return this.category; }

    @Override
    @SuppressWarnings("unchecked")
    public T m_141992_(Entity entity) { return entity != null && entity.m_6095_() == this ? (T) entity : null; }

    /** The stand-in has no entity type tag data, so no type is in any tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return false; }

    public float m_20678_() { return this.dimensions.width; }

    public float m_20679_() { return this.dimensions.height; }

    /** Plain helper: the size set by the builder. */
    public EntityDimensions dimensions() { return this.dimensions; }

    /**
     * Unlike the game, which returns a translatable name, this builds a literal title-cased one
     * from the id, so "cave_spider" gives "Cave Spider".
     */
    public Component m_20676_() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        String path = key != null ? key.m_135815_() : this.name;
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return Component.m_237113_(sb.toString());
    }

    public static Optional<EntityType<?>> typeOf(CompoundTag tag) {
        if (!tag.m_128441_("id")) return Optional.empty();
        return Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id"))));
    }

    /** Creates the entity named by the tag's "id", loads it and passes it through the function. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> then) {
        Optional<EntityType<?>> type = typeOf(tag);
        if (type.isEmpty()) return null;
        // Passengers in the tag are not loaded here, unlike the game.
        Entity e = type.get().m_20615_(level);
        if (e == null) return null;
        e.m_20258_(tag);
        return then.apply(e);
    }

    @Override
    public String toString() { return "entity.minecraft." + this.name; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /**
         * Ignores the tracking range, which the game's builder stores.
         */
        public Builder<T> m_20702_(int range) { return this; }

        /**
         * Ignores the update interval, which the game's builder also stores.
         */
        public Builder<T> m_20717_(int interval) { return this; }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(this.factory, this.category, this.dimensions, name);
        }
    }
}
