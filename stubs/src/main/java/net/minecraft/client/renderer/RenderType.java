// Stand-in for the game's RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A named render type. Nothing is drawn; a type built for a texture keeps it in its composite
 * state, and the texture factories hand out one instance per (name, texture).
 */
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final CompositeState state;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // affectsCrumbling and sortOnUpload are ignored, and the type gets no composite state.
        this(name, format, mode, bufferSize, null, setupState, clearState);
    }

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                       CompositeState state, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.state = state;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Returns a plain RenderType with no-op setup and clear, where the game builds a composite
        // type that applies each shard. Both flags are dropped here.
        return new RenderType(name, format, mode, bufferSize, state, () -> { }, () -> { });
    }

    /** One shared instance per name and texture (null for none). */
    static RenderType textured(String name, ResourceLocation texture) {
        // Every factory builds the same state: texture only, a null vertex format, quads and a
        // buffer size of 256, differing only by name. The game gives each type its own shader,
        // transparency and vertex format.
        return CACHE.computeIfAbsent(name + "|" + texture, k -> m_173215_(name, null, VertexFormat.Mode.QUADS, 256,
                true, false, CompositeState.m_110628_().texture(texture).m_110691_(true)));
    }

    public static RenderType m_110446_(ResourceLocation texture) { return textured("entity_110446", texture); }
    public static RenderType m_110452_(ResourceLocation texture) { return textured("entity_110452", texture); }
    public static RenderType m_110458_(ResourceLocation texture) { return textured("entity_110458", texture); }
    public static RenderType m_110464_(ResourceLocation texture) { return textured("entity_110464", texture); }
    public static RenderType m_110476_(ResourceLocation texture) { return textured("entity_110476", texture); }
    public static RenderType m_110479_(ResourceLocation texture) { return textured("entity_110479", texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return textured("entity_110473", texture); }
    public static RenderType m_110470_(ResourceLocation texture) { return textured("entity_110470", texture); }
    public static RenderType m_110482_(ResourceLocation texture) { return textured("entity_110482", texture); }
    public static RenderType m_110467_(ResourceLocation texture) { return textured("entity_110467", texture); }
    public static RenderType m_110431_(ResourceLocation texture) { return textured("armor_110431", texture); }

    public static RenderType m_110463_() {
        return textured("block_110463", null);
    }

    public static final class CompositeState {
        private final RenderStateShard textureState;
        private final RenderStateShard[] shards;
        private final boolean outline;

        private CompositeState(RenderStateShard textureState, RenderStateShard[] shards, boolean outline) {
            this.textureState = textureState;
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private RenderStateShard texture;
            private RenderStateShard shader, line, layering, transparency, output, writeMask, cull, depthTest;

            private CompositeStateBuilder() {
            }

            /**
             * Takes a location directly; the game's builder takes a texture shard.
             */
            CompositeStateBuilder texture(ResourceLocation location) {
                this.texture = location == null ? null : new TextureStateShard(location);
                return this;
            }

            public CompositeStateBuilder m_173292_(RenderStateShard shard) { shader = shard; return this; }
            public CompositeStateBuilder m_110673_(RenderStateShard shard) { line = shard; return this; }
            public CompositeStateBuilder m_110669_(RenderStateShard shard) { layering = shard; return this; }
            public CompositeStateBuilder m_110685_(RenderStateShard shard) { transparency = shard; return this; }
            public CompositeStateBuilder m_110675_(RenderStateShard shard) { output = shard; return this; }
            public CompositeStateBuilder m_110687_(RenderStateShard shard) { writeMask = shard; return this; }
            public CompositeStateBuilder m_110661_(RenderStateShard shard) { cull = shard; return this; }
            public CompositeStateBuilder m_110663_(RenderStateShard shard) { depthTest = shard; return this; }

            public CompositeState m_110691_(boolean outline) {
                // Shards never set stay null here, where the game's builder starts each at a
                // default shard.
                return new CompositeState(texture, new RenderStateShard[] {
                        shader, line, layering, transparency, output, writeMask, cull, depthTest}, outline);
            }
        }
    }
}
