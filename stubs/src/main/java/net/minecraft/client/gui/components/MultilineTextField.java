// Stand-in for the game's MultilineTextField.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

/** The text of a MultiLineEditBox: value, cursor, selection anchor, lines wrapped to the width. */
public class MultilineTextField {
    private final Font font;
    private final int width;
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private Runnable valueListener = () -> { };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
    }

    public record StringView(int beginIndex, int endIndex) {}

    public String m_239618_() { return value; }

    public int m_239456_() { return cursor; }

    public boolean m_239344_() { return selectCursor != cursor; }

    public StringView m_239982_() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public void m_239677_(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectCursor = cursor;
        valueListener.run();
    }

    public void m_239797_(Whence whence, int offset) {
        int to = switch (whence) {
            case ABSOLUTE -> offset;
            case RELATIVE -> cursor + offset;
            case END -> value.length() + offset;
        };
        cursor = Math.max(0, Math.min(value.length(), to));
        if (!selecting) selectCursor = cursor;
    }

    private void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    /** Moves the cursor to the character nearest to (x, y), measured from the text's top-left. */
    private void seekCursorToPoint(double x, double y) {
        List<int[]> lines = lines();
        int row = (int) Math.max(0, Math.min(lines.size() - 1, Math.floor(y / font.f_92710_)));
        int[] line = lines.get(row);
        // The column is x divided by the fixed Font.CHAR_W, rounded, so a point 2.6 widths in
        // lands on column 3. The game measures each glyph's own width instead.
        int col = (int) Math.max(0, Math.round(x / Font.CHAR_W));
        m_239797_(Whence.ABSOLUTE, Math.min(line[1], line[0] + col));
    }

    /** A click (or drag, with {@code select}) at a point; returns true. Not void, so it is not taken for seekCursorToPoint. */
    boolean pointAt(double x, double y, boolean select) {
        setSelecting(select);
        seekCursorToPoint(x, y);
        setSelecting(false);
        return true;
    }

    /** Start and end index of each shown line (breaks at new lines and at the width). */
    public List<int[]> lines() {
        List<int[]> out = new ArrayList<>();
        // Lines break every width / CHAR_W characters, whatever the words, while the game splits
        // lines by glyph widths at word boundaries.
        int perLine = Math.max(1, width / Font.CHAR_W);
        int start = 0;
        for (int i = 0; i <= value.length(); i++) {
            if (i == value.length() || value.charAt(i) == '\n') {
                int s = start;
                while (i - s > perLine) {
                    out.add(new int[]{s, s + perLine});
                    s += perLine;
                }
                out.add(new int[]{s, i});
                start = i + 1;
            }
        }
        return out;
    }

    public void insertText(String text) {
        int a = Math.min(selectCursor, cursor), b = Math.max(selectCursor, cursor);
        int room = characterLimit - value.length() + (b - a);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        // Text goes in unfiltered here, so pasted control characters or section signs are kept.
        // The game's field filters inserted text and keeps only new lines.
        value = value.substring(0, a) + text + value.substring(b);
        cursor = a + text.length();
        selectCursor = cursor;
        valueListener.run();
    }

    private String selectedText() {
        StringView v = m_239982_();
        return value.substring(v.beginIndex(), v.endIndex());
    }

    public boolean keyPressed(int keyCode) {
        selecting = Screen.m_96638_();
        try {
            if (Screen.m_96634_(keyCode)) {
                cursor = value.length();
                selectCursor = 0;
                return true;
            }
            // Copy and cut need only Ctrl here, while the game's Screen.isCopy and isCut also
            // require Shift and Alt to be up. Page Up, Page Down and Ctrl word moves are not
            // handled in this stub.
            if (Screen.m_96637_() && (keyCode == 67 || keyCode == 88)) {
                Minecraft.m_91087_().f_91068_.setClipboard(selectedText());
                if (keyCode == 88) insertText("");
                return true;
            }
            if (Screen.m_96637_() && keyCode == 86) {
                insertText(Minecraft.m_91087_().f_91068_.m_90876_());
                return true;
            }
            switch (keyCode) {
                case 257, 335 -> insertText("\n");
                case 259 -> {
                    if (selectCursor == cursor && cursor > 0) selectCursor = cursor - 1;
                    insertText("");
                }
                case 261 -> {
                    if (selectCursor == cursor && cursor < value.length()) selectCursor = cursor + 1;
                    insertText("");
                }
                case 263 -> m_239797_(Whence.RELATIVE, -1);
                case 262 -> m_239797_(Whence.RELATIVE, 1);
                case 268 -> m_239797_(Whence.ABSOLUTE, lineOf(cursor)[0]);
                case 269 -> m_239797_(Whence.ABSOLUTE, lineOf(cursor)[1]);
                case 265, 264 -> {
                    List<int[]> lines = lines();
                    int here = rowOf(cursor);
                    int row = here + (keyCode == 265 ? -1 : 1);
                    if (row >= 0 && row < lines.size()) {
                        int col = cursor - lines.get(here)[0];
                        int[] to = lines.get(row);
                        m_239797_(Whence.ABSOLUTE, Math.min(to[1], to[0] + col));
                    }
                }
                default -> { return false; }
            }
            return true;
        } finally {
            selecting = false;
        }
    }

    private int rowOf(int index) {
        List<int[]> lines = lines();
        for (int i = 0; i < lines.size(); i++) if (index >= lines.get(i)[0] && index <= lines.get(i)[1]) return i;
        return lines.size() - 1;
    }

    private int[] lineOf(int index) {
        return lines().get(rowOf(index));
    }
}
