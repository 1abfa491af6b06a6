package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves the textures of quest items and caches them for rendering.
 *
 * <p>A quest item's texture is a {@code .png} under
 * {@code config/legendarynpc/quest_items/<item id>/<file>}, or an item id naming an existing
 * item to draw instead. Icons are decoded lazily, uploaded as a {@link DynamicTexture}, and
 * cached until {@link #clear()} is called.
 */
public final class QuestItemIconCache {

    /**
     * Largest edge (in pixels) of a texture that is accepted. Anything bigger is refused so a junk
     * file can't be uploaded as a huge texture and exhaust memory.
     */
    private static final int MAX_DIMENSION = 512;

    /**
     * A resolved, renderable icon. {@code width}/{@code height} are the PNG's true pixel size,
     * which callers use to preserve aspect ratio when a non-square texture is drawn into a
     * fixed-size slot.
     */
    public record Icon(ResourceLocation texture, int width, int height) {
    }

    /** "questItemId/file" -> resolved icon (the missing-texture icon when unavailable; never null). */
    private static final Map<String, Icon> CACHE = new HashMap<>();

    private QuestItemIconCache() {
    }

    /**
     * Releases every dynamic GPU texture this cache created and empties the cache, so icons are
     * re-resolved from the PNGs on next use.
     */
    public static void clear() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (Icon icon : CACHE.values()) {
            // The missing-texture location is shared and not created here, so only textures this
            // cache registered are released.
            if (!icon.texture().equals(MissingTextureAtlasSprite.m_118071_())) {
                tm.m_118513_(icon.texture());
            }
        }
        CACHE.clear();
    }

    /**
     * @param questItemId the quest item's id (selects {@code config/legendarynpc/quest_items/<id>/})
     * @param textureFile the PNG to draw; blank means {@code icon.png}
     */
    public static Icon get(String questItemId, String textureFile) {
        String file = (textureFile == null || textureFile.isEmpty()) ? "icon.png" : textureFile;
        // Keyed by item AND file, so each file of an item loads separately.
        return CACHE.computeIfAbsent(questItemId + "/" + file, key -> load(questItemId, file));
    }

    /**
     * Whether {@code texture} names an item to render rather than a file to load. Anything with a
     * {@code :} but no {@code .png} extension is taken as an item id; a {@code .png} is always art.
     */
    public static boolean isItemReference(String texture) {
        // The colon must come after at least one character. "minecraft:apple" is a reference, but
        // ":apple", "minecraft:apple.png" and null are not.
        return texture != null && texture.indexOf(':') > 0 && !texture.endsWith(".png");
    }

    /** Resolves an item-id texture reference to a stack. EMPTY if it names no such item. */
    private static ItemStack referencedStack(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * Draws the quest item's art at (x, y) into a square {@code size} (pixels) footprint.
     *
     * <p>An item-id texture draws that item's real sprite, scaled to {@code size}; otherwise the
     * texture file is stretched over the square.
     */
    public static void draw(GuiGraphics g, String questItemId, String texture, int x, int y, int size) {
        if (isItemReference(texture)) {
            ItemStack stack = referencedStack(texture);
            if (!stack.m_41619_()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, y, 0);
                // Item sprites draw at 16 px, so a size of 32 scales by 2.
                float scale = size / 16.0F;
                g.m_280168_().m_85841_(scale, scale, 1.0F);
                g.m_280480_(stack, 0, 0);
                g.m_280168_().m_85849_();
                return;
            }
            // Unknown item: fall through to the file lookup.
        }
        // An unknown item id reaches this point and is then looked up as a file name under the
        // quest item's folder.
        Icon icon = get(questItemId, texture);
        // The whole texture is squeezed into size x size, so non-square art is stretched here. The
        // aspect ratio is kept only by the world renderer.
        g.m_280411_(icon.texture(), x, y, size, size, 0.0F, 0.0F,
                icon.width(), icon.height(), icon.width(), icon.height());
    }

    private static Icon missing() {
        // The missing-texture sprite is never freed by clear(), so sharing it is safe.
        return new Icon(MissingTextureAtlasSprite.m_118071_(), 16, 16);
    }

    private static Icon load(String questItemId, String textureFile) {
        Path file = FMLPaths.CONFIGDIR.get()
                .resolve("legendarynpc")
                .resolve("quest_items")
                .resolve(questItemId)
                .resolve(textureFile);
        // Failures are cached as the missing icon through computeIfAbsent, so a file added later
        // only shows up after clear().
        if (!Files.isRegularFile(file)) {
            LegendaryNPC.LOG.warn("Quest item '{}' has no texture at {}", questItemId, file);
            return missing();
        }
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.m_85058_(in);
            int w = image.m_84982_();
            int h = image.m_85084_();
            // Each edge must be between 1 and 512 px. A rejected image is closed here; on success
            // it is handed to the DynamicTexture.
            if (w <= 0 || h <= 0 || w > MAX_DIMENSION || h > MAX_DIMENSION) {
                LegendaryNPC.LOG.warn("Quest item '{}' texture has unusable size {}x{}", questItemId, w, h);
                image.close();
                return missing();
            }
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation rl = Minecraft.m_91087_().m_91097_().m_118490_(
                    "legendarynpc_quest_item_" + sanitize(questItemId + "_" + textureFile), texture);
            return new Icon(rl, w, h);
        } catch (Exception e) {
            LegendaryNPC.LOG.warn("Could not load quest item texture for '{}': {}", questItemId, e.getMessage());
            return missing();
        }
    }

    /** Lower-cases and keeps only [a-z0-9_], swapping anything else for '_'. */
    private static String sanitize(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toLowerCase(raw.charAt(i));
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
