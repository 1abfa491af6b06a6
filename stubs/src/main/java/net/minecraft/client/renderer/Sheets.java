// Stand-in for the game's Sheets.
package net.minecraft.client.renderer;

public class Sheets {
    public static RenderType m_110790_() {
        // Built with no texture, unlike the game's sheet types, which draw with an atlas.
        return RenderType.textured("sheet_110790", null);
    }
}
