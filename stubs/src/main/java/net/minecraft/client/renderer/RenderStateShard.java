// Stand-in for the game's RenderStateShard.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.ResourceLocation;

/** A named piece of render state; nothing is set up or cleared for real. */
public class RenderStateShard {
    protected static final RenderStateShard f_173095_ = new RenderStateShard("lines_shader", () -> { }, () -> { });
    protected static final RenderStateShard f_110119_ = new RenderStateShard("view_offset_z_layering", () -> { }, () -> { });
    protected static final RenderStateShard f_110139_ = new RenderStateShard("translucent_transparency", () -> { }, () -> { });
    protected static final RenderStateShard f_110129_ = new RenderStateShard("item_entity_target", () -> { }, () -> { });
    protected static final RenderStateShard f_110115_ = new RenderStateShard("color_depth_write", () -> { }, () -> { });
    protected static final RenderStateShard f_110110_ = new RenderStateShard("no_cull", () -> { }, () -> { });
    protected static final RenderStateShard f_110111_ = new RenderStateShard("no_depth_test", () -> { }, () -> { });

    protected final String name;
    /**
     * These are stored but never run, since this stub has no setupRenderState or clearRenderState,
     * which in the game run them around drawing.
     */
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;

        public LineStateShard(OptionalDouble width) {
            // Sets no line width on setup, unlike the game's shard, which applies the given width.
            super("line_width", () -> { }, () -> { });
            this.width = width;
        }
    }

    /** The texture a render type draws with. */
    public static class TextureStateShard extends RenderStateShard {
        private final Optional<ResourceLocation> texture;

        /**
         * Takes no blur or mipmap flags and binds nothing on setup, unlike the game's shard, which
         * binds the texture.
         */
        public TextureStateShard(ResourceLocation texture) {
            super("texture", () -> { }, () -> { });
            this.texture = Optional.ofNullable(texture);
        }
    }
}
