// Stand-in for the game's BufferBuilder.
package com.mojang.blaze3d.vertex;

/** Takes vertices and draws nothing; counts finished vertices. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    /**
     * Values are dropped, unlike the game's BufferBuilder, which stores them; only m_5752_ calls
     * count.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    public int vertexCount() {
        return vertices;
    }
}
