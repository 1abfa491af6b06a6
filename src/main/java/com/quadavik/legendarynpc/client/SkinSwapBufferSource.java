/*
 * Redirects vertex-buffer requests from one texture to another while keeping the kind of render
 * type. wrap finds or builds a donor-to-skin table and returns a thin wrapper around the given
 * source. m_6299_ swaps a requested render type when the table holds it, then asks the wrapped
 * source. Tables are kept for good in a static map, one per texture pair, while a new wrapper is
 * made on every wrap call.
 */
package com.quadavik.legendarynpc.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * A {@link MultiBufferSource} that draws a donor model with another texture: each entity render
 * type built on the donor's texture is swapped for the same render type on the skin. Render types
 * of other textures (overlays, armour, eyes) pass through unchanged.
 */
public final class SkinSwapBufferSource implements MultiBufferSource {

    /** "donor|skin" -> (donor render type -> skin render type), built once per pair. */
    private static final Map<String, Map<RenderType, RenderType>> SWAPS = new HashMap<>();

    /**
     * The real buffer source; every request ends up here.
     */
    private final MultiBufferSource delegate;
    /**
     * Shared by every wrapper for the same pair; nothing changes it after build.
     */
    private final Map<RenderType, RenderType> swaps;

    private SkinSwapBufferSource(MultiBufferSource delegate, Map<RenderType, RenderType> swaps) {
        this.delegate = delegate;
        this.swaps = swaps;
    }

    /**
     * Wraps {@code source} so the donor texture is drawn as {@code skin}. Returns {@code source}
     * unchanged when any argument is null or both textures are the same.
     */
    public static MultiBufferSource wrap(MultiBufferSource source, ResourceLocation donor, ResourceLocation skin) {
        if (source == null || donor == null || skin == null || donor.equals(skin)) return source;
        // The key joins the two locations, for example "minecraft:a|legendarynpc:b", so any later
        // wrap of the same pair reuses the table.
        Map<RenderType, RenderType> swaps = SWAPS.computeIfAbsent(donor + "|" + skin, key -> build(donor, skin));
        return new SkinSwapBufferSource(source, swaps);
    }

    private static Map<RenderType, RenderType> build(ResourceLocation donor, ResourceLocation skin) {
        Map<RenderType, RenderType> out = new HashMap<>();
        // The same render-type factories GhostBufferSource swaps.
        for (Function<ResourceLocation, RenderType> factory : GhostBufferSource.ENTITY_TYPES) {
            try {
                // Each factory gets both textures, so a donor type maps to the same kind of type
                // on the skin. A factory that throws leaves its type out, and that type is then
                // drawn unswapped.
                out.put(factory.apply(donor), factory.apply(skin));
            } catch (Throwable ignored) {
                // skip factories that fail for these textures
            }
        }
        return out;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // Types missing from the table, such as those on other textures, go through as given.
        return delegate.m_6299_(swaps.getOrDefault(type, type));
    }
}
