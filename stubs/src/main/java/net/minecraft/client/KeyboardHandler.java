// Stand-in for the game's KeyboardHandler.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Memory only, not the system clipboard.
     */
    private String clipboard = "";

    public String m_90876_() { return clipboard; }

    /** The game sets the clipboard text here. */
    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
