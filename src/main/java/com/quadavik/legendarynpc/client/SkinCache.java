/*
 * Maps an NPC definition id and skin file name to a texture registered with the client's texture
 * manager. get and getOrNull share one map keyed by "definitionId/skin". The first request for a
 * key calls load, and every later request returns the stored result without touching the disk.
 * load builds the path under the Forge config dir, decodes the PNG into a DynamicTexture and
 * registers it under a sanitized dynamic name. clear is the only way to force a reload.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side cache of NPC skins: the PNG at {@code config/legendarynpc/npcs/<id>/<skin>} as a
 * dynamic texture. Loaded lazily on first request and kept until cleared; a missing or broken
 * file is remembered as absent, so it is not retried until clear.
 */
public final class SkinCache {

    /** "definitionId/skin" -> the loaded texture, or empty when there is none. */
    private static final Map<String, Optional<ResourceLocation>> CACHE = new HashMap<>();

    private SkinCache() {
    }

    /** The skin texture, or the default player skin when it cannot be loaded; never null. */
    public static ResourceLocation get(String definitionId, String skin) {
        ResourceLocation loc = getOrNull(definitionId, skin);
        return loc != null ? loc : DefaultPlayerSkin.m_118626_();
    }

    /** The skin texture, or null when the file is missing or unreadable. */
    public static ResourceLocation getOrNull(String definitionId, String skin) {
        // The load result is wrapped in Optional because computeIfAbsent records nothing when the
        // mapping returns null, so a failed load would otherwise be retried and re-logged on every
        // frame.
        return CACHE.computeIfAbsent(definitionId + "/" + skin, key -> Optional.ofNullable(load(definitionId, skin)))
                .orElse(null);
    }

    /** Releases all loaded skin textures and empties the cache. */
    public static void clear() {
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        // Only entries that loaded hold a texture; m_118513_ releases each one from the texture
        // manager.
        for (Optional<ResourceLocation> loc : CACHE.values()) {
            loc.ifPresent(textureManager::m_118513_);
        }
        // After this, files that were missing or broken are read again on their next request.
        CACHE.clear();
    }

    private static ResourceLocation load(String definitionId, String skin) {
        // Example: id "patrick" and skin "skin.png" read
        // config/legendarynpc/npcs/patrick/skin.png.
        Path dir = FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("npcs").resolve(definitionId);
        Path file = dir.resolve(skin);
        // Returning null here makes getOrNull store an empty entry, so the warning appears once
        // per key until clear.
        if (!Files.isRegularFile(file)) {
            LegendaryNPC.LOG.warn("NPC '{}' has no skin at {}", definitionId, file);
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            // Decode errors and I/O errors both reach the catch below and are treated like a
            // missing file.
            NativeImage image = NativeImage.m_85058_(in);
            DynamicTexture texture = new DynamicTexture(image);
            // m_118490_ registers the texture under a dynamic name built from the prefix and
            // returns its location. The name is sanitized first so it only uses characters a
            // resource location accepts.
            return Minecraft.m_91087_().m_91097_().m_118490_(
                    "legendarynpc_skin_" + sanitize(definitionId + "_" + skin), texture);
        } catch (Exception e) {
            LegendaryNPC.LOG.warn("Could not load skin '{}' for '{}': {}", skin, definitionId, e.getMessage());
            return null;
        }
    }

    private static String sanitize(String id) {
        // Same rule as PortraitCache: lowercase, anything outside a-z, 0-9, '_', '.' and '-' becomes '_'.
        return id.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
    }
}
