package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side cache mapping NPC definition id to a dynamic texture built from the
 * PNG at {@code config/legendarynpc/npcs/<id>/portrait.png}.
 * Loaded lazily on first request and kept until cleared; falls back to a
 * default portrait when no file exists or it cannot be loaded.
 */
public final class PortraitCache {

    /** Default portrait. */
    public static final ResourceLocation DEFAULT = new ResourceLocation("legendarynpc", "textures/gui/portrait_default.png");

    /** Display size in pixels. */
    public static final int SIZE = 50;

    /**
     * DEFAULT is also stored for ids without a usable portrait, so a missing or broken file is not
     * retried until clear.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    private PortraitCache() {
    }

    public static ResourceLocation get(String definitionId) {
        return CACHE.computeIfAbsent(definitionId, PortraitCache::load);
    }

    /** Releases all loaded portrait textures and empties the cache. */
    public static void clear() {
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation loc : CACHE.values()) {
            // DEFAULT was never registered by this class, so it is not released.
            if (!loc.equals(DEFAULT)) {
                textureManager.m_118513_(loc);
            }
        }
        CACHE.clear();
    }

    private static ResourceLocation load(String definitionId) {
        Path file = FMLPaths.CONFIGDIR.get()
                .resolve("legendarynpc")
                .resolve("npcs")
                .resolve(definitionId)
                .resolve("portrait.png");
        // A missing file logs nothing and just gives DEFAULT.
        if (!Files.isRegularFile(file)) {
            return DEFAULT;
        }
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.m_85058_(in);
            DynamicTexture texture = new DynamicTexture(image);
            return Minecraft.m_91087_().m_91097_().m_118490_(
                    "legendarynpc_portrait_" + sanitize(definitionId), texture);
        } catch (Exception e) {
            LegendaryNPC.LOG.warn("Could not load portrait for '{}': {}", definitionId, e.getMessage());
            return DEFAULT;
        }
    }

    private static String sanitize(String id) {
        // Lowercases the id and turns every character outside a-z, 0-9, '_', '.' and '-' into '_',
        // so "Old Man" becomes "old_man".
        return id.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
    }
}
