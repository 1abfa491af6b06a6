package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * A {@link MultiBufferSource} that renders entity layers at a reduced alpha by swapping each known
 * entity render type for the {@code m_110473_} render type of the same texture and multiplying
 * every vertex's alpha by {@link #alpha}.
 *
 * <p>For each seeded texture, every factory in {@link #ENTITY_TYPES} is applied to it, recording
 * which ghost render type corresponds to each resulting render type. Render types that cannot be
 * matched this way simply pass through unghosted. Call {@link #clearSeeded} to drop all recorded
 * substitutions.
 */
public final class GhostBufferSource implements MultiBufferSource {

    /** Single-texture {@code RenderType} factories whose results are replaced by the ghost type. */
    static final List<Function<ResourceLocation, RenderType>> ENTITY_TYPES = List.of(
            RenderType::m_110446_,
            RenderType::m_110452_,
            RenderType::m_110458_,
            RenderType::m_110464_,
            RenderType::m_110476_,
            RenderType::m_110479_,
            RenderType::m_110473_,
            RenderType::m_110470_,
            RenderType::m_110482_,
            RenderType::m_110467_,
            RenderType::m_110431_);

    /** render type -> ghost render type, seeded from known textures. */
    private static final Map<RenderType, RenderType> SEEDED = new HashMap<>();
    /** Textures we have already seeded, so {@link #seed} is idempotent. */
    private static final Map<ResourceLocation, Boolean> SEEDED_TEXTURES = new HashMap<>();
    /** Memo for render types seen at render time: present-but-empty means "not ghosted". */
    private static final Map<RenderType, Optional<RenderType>> RESOLVED = new HashMap<>();

    private final MultiBufferSource delegate;
    private final float alpha;

    private GhostBufferSource(MultiBufferSource delegate, float alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
    }

    /**
     * Wraps {@code source} so entity layers built through it are drawn as a ghost at {@code alpha},
     * seeding the given textures up front. Returns {@code source} unchanged when it is null or
     * {@code alpha} is fully opaque; other textures are still resolved on demand at render time.
     *
     * @param source       the underlying buffer source
     * @param alpha        ghost opacity; {@code >= 1} means fully opaque (no ghosting)
     * @param seedTextures textures to pre-seed
     */
    public static MultiBufferSource wrap(MultiBufferSource source, float alpha, ResourceLocation... seedTextures) {
        // Null or an alpha of 1 or more returns the caller's own source, so callers can wrap
        // unconditionally and no alpha above 1 ever reaches scale.
        if (source == null || alpha >= 1.0F) return source;
        for (ResourceLocation texture : seedTextures) seed(texture);
        // Negative alpha is clamped to 0, so every ghosted vertex becomes fully transparent
        // instead of being scaled by a negative factor.
        return new GhostBufferSource(source, Math.max(0.0F, alpha));
    }

    /** Drops all discovered substitutions. */
    public static void clearSeeded() {
        SEEDED.clear();
        SEEDED_TEXTURES.clear();
        RESOLVED.clear();
    }

    /** Records the substitutions for {@code texture} from the {@link #ENTITY_TYPES} factories. */
    public static void seed(ResourceLocation texture) {
        // The texture is marked before any factory runs, so one whose ghost type throws is not
        // retried until clearSeeded.
        if (texture == null || SEEDED_TEXTURES.containsKey(texture)) return;
        SEEDED_TEXTURES.put(texture, Boolean.TRUE);

        RenderType translucent;
        try {
            // The ghost type is built first: if it throws, nothing is recorded for this texture
            // and all its render types pass through unghosted.
            translucent = RenderType.m_110473_(texture);
        } catch (Throwable ignored) {
            return;
        }
        // m_110473_ is itself in ENTITY_TYPES, so the ghost type maps to itself, and a request for
        // it directly also gets its alpha scaled.
        for (Function<ResourceLocation, RenderType> factory : ENTITY_TYPES) {
            try {
                RenderType solid = factory.apply(texture);      // factory's render type -> its ghost counterpart
                SEEDED.put(solid, translucent);
            } catch (Throwable ignored) {
                // skip factories that fail for this texture
            }
        }
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // Seeded types skip reflection entirely; only unseen types reach resolve.
        RenderType ghost = SEEDED.get(type);
        if (ghost == null) ghost = resolve(type);
        // Unmatched types go straight to the delegate with no alpha change.
        if (ghost == null) return delegate.m_6299_(type);

        return new AlphaConsumer(delegate.m_6299_(ghost), alpha);
    }

    /**
     * Finds the ghost counterpart of {@code type} by reading its texture and seeding it. Memoized
     * per render type. Returns {@code null} (pass through, unghosted) for anything without a
     * readable texture or without a matching substitution.
     */
    private static RenderType resolve(RenderType type) {
        Optional<RenderType> cached = RESOLVED.get(type);
        // A cached empty Optional returns null at once, so reflection and the log line happen at
        // most once per type until clearSeeded.
        if (cached != null) return cached.orElse(null);

        RenderType result = null;
        ResourceLocation texture = textureOf(type);
        if (texture != null) {
            // Seeding records every factory's type for this texture, so sibling render types of
            // the same texture then hit SEEDED directly. The type itself matches only if some
            // factory produced an equal render type.
            seed(texture);
            result = SEEDED.get(type);
        }
        if (result == null) {
            // Log entity-looking types that could not be resolved.
            String name = String.valueOf(type);
            // Other unresolved names pass through silently.
            if (name.contains("entity") || name.contains("armor")) {
                LegendaryNPC.LOG.info("Ghost render could not resolve {} (texture {})", name, texture);
            }
        }
        RESOLVED.put(type, Optional.ofNullable(result));
        return result;
    }

    /**
     * Reads the texture a {@link RenderType} was built for, by searching the fields of its
     * composite state for a {@link ResourceLocation}.
     */
    private static ResourceLocation textureOf(RenderType type) {
        // Any reflection failure yields null, which means the type passes through unghosted.
        try {
            // The first non-null field whose type name contains "CompositeState" is taken,
            // searching the subclass before its superclasses.
            Object state = findFieldByTypeName(type, "CompositeState");
            if (state == null) return null;

            for (Field field : state.getClass().getDeclaredFields()) {
                Object shard;
                try {
                    field.setAccessible(true);
                    shard = field.get(state);
                } catch (Throwable ignored) {
                    continue;
                }
                // Collections and Optionals at this level are skipped; only single shard objects
                // are searched.
                if (shard == null || shard instanceof Collection || shard instanceof Optional) continue;
                ResourceLocation found = findTexture(shard);
                // The first ResourceLocation in field order wins, so a state that holds several
                // textures yields whichever field comes first.
                if (found != null) return found;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Returns the first non-null field value whose declared type name contains {@code typeName}. */
    private static Object findFieldByTypeName(Object owner, String typeName) {
        for (Class<?> cls = owner.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (!field.getType().getName().contains(typeName)) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null) return value;
                } catch (Throwable ignored) {
                    // try the next field
                }
            }
        }
        return null;
    }

    /** Reads a shard's fields for a {@link ResourceLocation} (direct, or inside an Optional). */
    private static ResourceLocation findTexture(Object shard) {
        for (Class<?> cls = shard.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(shard);
                } catch (Throwable ignored) {
                    continue;
                }
                // Only one level deep: a ResourceLocation nested inside another object held by the
                // shard is not found.
                if (value instanceof ResourceLocation rl) return rl;
                if (value instanceof Optional<?> opt && opt.isPresent()
                        && opt.get() instanceof ResourceLocation rl) return rl;
            }
        }
        return null;
    }

    /** Delegating consumer that scales the alpha channel of every colored vertex. */
    private static final class AlphaConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float alpha;

        private AlphaConsumer(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        /**
         * Every chained setter returns this wrapper, not the delegate, so later color calls in the
         * same chain are still scaled.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { delegate.m_5483_(x, y, z); return this; }
        /**
         * Only the two color calls touch alpha; position, UV, overlay, light and normal pass
         * through unchanged.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { delegate.m_6122_(r, g, b, scale(a)); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { delegate.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { delegate.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, scale(a)); }
        @Override public void m_141991_() { delegate.m_141991_(); }

        private int scale(int a) {
            // Example: alpha 0.4 turns a = 255 into round(102.0) = 102, and a = 200 into 80. The
            // clamp keeps the result within 0..255 even for out-of-range input.
            int scaled = Math.round(a * alpha);
            return scaled < 0 ? 0 : (scaled > 255 ? 255 : scaled);
        }
    }
}
