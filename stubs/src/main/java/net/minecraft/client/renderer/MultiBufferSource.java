// Stand-in for the game's MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** Hands out one buffer per render type; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final java.util.Map<RenderType, BufferBuilder> buffers = new java.util.HashMap<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder());
        }

        /**
         * Discards the type's buffer, so the next request starts a new one; the game draws the
         * batch instead.
         */
        public void m_109912_(RenderType type) {
            buffers.remove(type);
        }

        public void m_109911_() {
            buffers.clear();
        }
    }
}
