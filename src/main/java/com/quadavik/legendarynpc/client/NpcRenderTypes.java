/*
 * Builds one line render type when the class first loads, by passing a name, vertex format, LINES
 * mode, a 256 buffer size and a chained composite state to RenderType's protected factory. Callers
 * read the static SELECTION_LINES field; nothing here creates an instance.
 */
package com.quadavik.legendarynpc.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Custom render types for the moving-tool editor. The subclass only exists to reach the
 * protected render-state shards and factory of {@link RenderType}.
 */
public final class NpcRenderTypes extends RenderType {

    /** Line render type with a fixed line width of 3.0. */
    public static final RenderType SELECTION_LINES = RenderType.m_173215_(
            "legendarynpc_selection_lines",
            DefaultVertexFormat.f_166851_,
            VertexFormat.Mode.LINES,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173095_)
                    .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(3.0)))
                    .m_110669_(RenderType.f_110119_)
                    .m_110685_(RenderType.f_110139_)
                    .m_110675_(RenderType.f_110129_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110663_(RenderType.f_110111_)
                    .m_110691_(false));

    /**
     * Needed because RenderType has no no-argument constructor, so any subclass must declare one
     * that calls super; being private and unused, it blocks instantiation.
     */
    private NpcRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                           boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                           Runnable clearState) {
        // Passes each argument through unchanged; the subclass adds no state.
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
