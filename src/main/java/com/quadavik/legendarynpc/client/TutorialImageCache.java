/*
 * Loads numbered PNG pages for a named tutorial from config/legendarynpc/tutorials/<tutorial> and
 * registers each with the client texture manager as a dynamic texture. pageCount probes the folder
 * once per tutorial, pages and page load each index through a cache keyed "tutorial/index", and
 * clear hands every registered texture back to the texture manager and empties both maps. A page
 * that is missing, unreadable or of unusable size becomes a MISSING_SIZE square page on the
 * missing-texture sprite, so callers always get a Page.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public final class TutorialImageCache {

    public static final int MISSING_SIZE = 128;

    private static final int MAX_DIMENSION = 2048;

    private static final int MAX_PAGES = 64;

    public record Page(ResourceLocation texture, int width, int height) {}

    private static final Map<String, Page> CACHE = new HashMap<>();

    private static final Map<String, Integer> PAGE_COUNTS = new HashMap<>();

    private TutorialImageCache() {}

    public static void clear() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (Page page : CACHE.values()) {
            // The missing sprite is shared and was never registered here, so it is skipped and
            // only this cache's own textures are passed back.
            if (!page.texture().equals(MissingTextureAtlasSprite.m_118071_())) {
                tm.m_118513_(page.texture());
            }
        }
        CACHE.clear();
        PAGE_COUNTS.clear();
    }

    private static Path folder(String tutorial) {
        return FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("tutorials").resolve(tutorial);
    }

    public static int pageCount(String tutorial) {
        Integer cached = PAGE_COUNTS.get(tutorial);
        if (cached != null) {
            return cached;
        }
        Path dir = folder(tutorial);
        int count = 0;
        if (Files.isDirectory(dir)) {
            // Pages are numbered 1.png, 2.png, ... and counting stops at the first gap.
            while (count < MAX_PAGES && Files.isRegularFile(dir.resolve((count + 1) + ".png"))) {
                count++;
            }
        }
        // Zero is cached too, so pages added to the folder later are not seen until clear runs.
        // Example: 1.png, 2.png and 4.png give 2, because 3.png is absent.
        PAGE_COUNTS.put(tutorial, count);
        return count;
    }

    public static List<Page> pages(String tutorial) {
        List<Page> out = new ArrayList<>();
        int count = pageCount(tutorial);
        for (int i = 1; i <= count; i++) {
            out.add(page(tutorial, i));
        }
        return out;
    }

    public static Page page(String tutorial, int index) {
        // Failed loads are cached as the missing page as well, so a bad file is read only once per
        // clear.
        return CACHE.computeIfAbsent(tutorial + "/" + index, key -> load(tutorial, index));
    }

    private static Page missing() {
        return new Page(MissingTextureAtlasSprite.m_118071_(), MISSING_SIZE, MISSING_SIZE);
    }

    private static Page load(String tutorial, int index) {
        Path file = folder(tutorial).resolve(index + ".png");
        if (!Files.isRegularFile(file)) {
            return missing();
        }
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.m_85058_(in);
            int w = image.m_84982_();
            int h = image.m_85084_();
            // Both sides must lie in 1..2048, so 2048x10 loads but 2049x10 falls back to the
            // missing page.
            if (w <= 0 || h <= 0 || w > MAX_DIMENSION || h > MAX_DIMENSION) {
                LegendaryNPC.LOG.warn("Tutorial page {}/{}.png has unusable size {}x{}", tutorial, index, w, h);
                // The image is not handed to a DynamicTexture on this path, so it is closed here.
                image.close();
                return missing();
            }
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation rl = Minecraft.m_91087_().m_91097_().m_118490_(
                    "legendarynpc_tutorial_" + sanitize(tutorial) + "_" + index, texture);
            return new Page(rl, w, h);
        } catch (Exception e) {
            LegendaryNPC.LOG.warn("Could not load tutorial page {}/{}.png: {}", tutorial, index, e.getMessage());
            return missing();
        }
    }

    /**
     * Lowercases each character and turns anything outside a-z, 0-9 and '_' into '_'. Example: "My
     * Guide-2" becomes "my_guide_2".
     */
    private static String sanitize(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toLowerCase(raw.charAt(i));
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
