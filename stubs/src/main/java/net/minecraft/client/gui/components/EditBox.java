// Stand-in for the game's EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One line of editable text: value, cursor and selection end, max length, responder, filter. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94201_();
        m_94208_(cursorPos);
        onValueChange(text);
    }

    public String m_94155_() { return value; }

    public void m_257771_(Component hint) { this.hint = hint; }

    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    public void m_94202_(int color) { this.textColor = color; }

    /**
     * Empty here, while the game's EditBox counts frames in tick to blink its cursor.
     */
    public void m_94120_() {
    }

    public void m_94201_() {
        cursorPos = value.length();
        highlightPos = cursorPos;
    }

    public void m_94208_(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    private void moveCursorTo(int pos, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!select) highlightPos = cursorPos;
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Puts text in place of the selection (or at the cursor), as far as the max length and filter allow. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = new StringBuilder(value).replace(start, end, insert).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start + insert.length(), false);
        onValueChange(value);
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int a = Math.max(0, Math.min(cursorPos, cursorPos + count)), b = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(a, false);
        onValueChange(value);
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.m_96638_();
        if (Screen.m_96634_(keyCode)) {
            moveCursorTo(value.length(), false);
            highlightPos = 0;
            return true;
        }
        if (Screen.m_96637_() && !shift && !Screen.m_96639_()) {
            if (keyCode == 67 || keyCode == 88) {
                Minecraft.m_91087_().f_91068_.setClipboard(selected());
                if (keyCode == 88) insertText("");
                return true;
            }
            if (keyCode == 86) {
                insertText(Minecraft.m_91087_().f_91068_.m_90876_());
                return true;
            }
        }
        switch (keyCode) {
            // Backspace, Delete and the arrow keys always act on single characters here, while the
            // game's EditBox deletes or moves by whole words when Ctrl is held.
            case 259: deleteChars(-1); return true;
            case 261: deleteChars(1); return true;
            case 263: moveCursorTo(cursorPos - 1, shift); return true;
            case 262: moveCursorTo(cursorPos + 1, shift); return true;
            case 268: moveCursorTo(0, shift); return true;
            case 269: moveCursorTo(value.length(), shift); return true;
            default: return false;
        }
    }

    private String selected() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int inner = (int) mouseX - m_252754_() - (bordered ? 4 : 0);
        moveCursorTo(font.m_92834_(value, inner).length(), Screen.m_96638_());
    }

    @Override
    protected void playDownSound() {
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the text from its start, clipped to the inner width, or the hint is drawn. The
        // game's EditBox also draws its border, cursor and selection, and scrolls to keep the
        // cursor in view, which this stub never does.
        int tx = m_252754_() + (bordered ? 4 : 0), ty = m_252907_() + (bordered ? (m_93694_() - 8) / 2 : 0);
        String shown = font.m_92834_(value, m_5711_() - (bordered ? 8 : 0));
        if (!shown.isEmpty()) g.m_280056_(font, shown, tx, ty, textColor, true);
        else if (hint != null) g.m_280614_(font, hint, tx, ty, 0x808080, false);
    }

    @Override
    public String describe() {
        // describe() is this stub's own addition and has no counterpart in the game's EditBox.
        return super.describe() + " value=\"" + value + "\"";
    }
}
