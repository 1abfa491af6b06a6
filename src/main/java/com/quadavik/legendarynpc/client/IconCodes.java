package com.quadavik.legendarynpc.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Named icons, each a region of the shared {@link #TEXTURE} atlas, with an optional highlighted
 * variant at another atlas position.
 */
public final class IconCodes {

    private IconCodes() {}

    /** Shared GUI atlas. */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("legendarynpc", "textures/gui/trading.png");

    /**
     * The atlas is 512x512 pixels; every u, v, w, h below is a pixel position or size in it.
     */
    public static final int ATLAS_W = 512;
    public static final int ATLAS_H = 512;

    /** Vertical atlas offset of the default highlighted sprite relative to the regular icon. */
    private static final int HIGHLIGHT_OFFSET = -8;

    /** An atlas position plus the position of its highlighted variant. */
    public static final class Icon {
        public final int u, v, w, h;
        private final int hu, hv;

        public Icon(int u, int v, int w, int h) {
            // By default the highlight sits 8 pixels higher: trade at (82, 292) highlights at (82,
            // 284).
            this(u, v, w, h, u, v + HIGHLIGHT_OFFSET);
        }

        /** {@code hu}, {@code hv}: atlas position of the highlighted sprite (same size). */
        public Icon(int u, int v, int w, int h, int hu, int hv) {
            this.u = u; this.v = v; this.w = w; this.h = h;
            this.hu = hu; this.hv = hv;
        }

        /** The highlighted variant of this icon. */
        public Icon highlighted() { return new Icon(hu, hv, w, h, hu, hv); }
    }

    private static final Map<String, Icon> ICONS = new HashMap<>();
    static {
        ICONS.put("trade", new Icon( 82, 292, 10, 8));
        ICONS.put("leave", new Icon(100, 292, 13, 8));
        ICONS.put("quest", new Icon( 92, 292, 8, 8));
        // These three give an explicit highlight 16 pixels to the right instead of the default
        // vertical offset.
        ICONS.put("exclamation", new Icon(131, 284, 8, 8, 147, 284));
        ICONS.put("question",    new Icon(139, 284, 8, 8, 155, 284));
        ICONS.put("fight", new Icon(131, 292, 8, 8, 147, 292));
    }

    /** Looks up an icon by code, or {@code null} for unknown codes. */
    public static Icon get(String code) {
        return ICONS.get(code);
    }
}
