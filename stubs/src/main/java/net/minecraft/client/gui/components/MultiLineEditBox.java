// Stand-in for the game's MultiLineEditBox.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A box of several lines of text; 4 px inner padding, scrolls vertically. */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textField = new MultilineTextField(font, width - 8);
    }

    public String m_239249_() { return textField.m_239618_(); }

    public void m_240159_(String text) { textField.m_239677_(text); }

    /**
     * Empty here, while the game's box advances a frame counter in tick for its cursor blink.
     */
    public void m_239213_() {
    }

    protected int m_239244_() { return 4; }

    protected double m_239030_() { return scrollAmount; }

    protected boolean m_239606_(double mouseX, double mouseY) {
        return mouseX >= m_252754_() && mouseX < m_252754_() + m_5711_() && mouseY >= m_252907_() && mouseY < m_252907_() + m_93694_();
    }

    private int maxScroll() {
        int content = textField.lines().size() * font.f_92710_ + 8;
        return Math.max(0, content - m_93694_());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_ || !f_93623_ || button != 0 || !m_239606_(mouseX, mouseY)) return false;
        return textField.pointAt(mouseX - m_252754_() - m_239244_(), mouseY - m_252907_() - m_239244_() + scrollAmount, Screen.m_96638_());
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!f_93624_ || button != 0) return false;
        return textField.pointAt(mouseX - m_252754_() - m_239244_(), mouseY - m_252907_() - m_239244_() + scrollAmount, true);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!f_93624_) return false;
        scrollAmount = Math.max(0, Math.min(maxScroll(), scrollAmount - delta * font.f_92710_ / 2.0));
        return true;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93624_ && f_93623_ && m_239606_(mouseX, mouseY);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!f_93624_ || !m_93696_() || codePoint == '\u00a7' || codePoint < ' ' || codePoint == 127) return false;
        textField.insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        return textField.keyPressed(keyCode);
    }

    @Override
    protected void playDownSound() {
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the placeholder or the clipped lines are drawn, while the game's box also draws its
        // border, background, scroll bar and cursor.
        String value = textField.m_239618_();
        int x = m_252754_() + m_239244_(), y = m_252907_() + m_239244_() - (int) scrollAmount;
        if (value.isEmpty()) {
            if (!m_93696_()) g.m_280614_(font, placeholder, x, y, 0x808080, false);
            return;
        }
        g.m_280588_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_());
        List<int[]> lines = textField.lines();
        for (int i = 0; i < lines.size(); i++) {
            g.m_280056_(font, value.substring(lines.get(i)[0], lines.get(i)[1]), x, y + i * font.f_92710_, 0xE0E0E0, false);
        }
        g.m_280618_();
    }

    @Override
    public String describe() {
        return super.describe() + " value=\"" + textField.m_239618_().replace("\n", "\\n") + "\"";
    }
}
