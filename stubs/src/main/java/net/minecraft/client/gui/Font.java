// Stand-in for the game's Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** A fixed-width font: 6 px a character, 9 px a line; a formatting code (section sign + char) takes no room. */
public class Font {
    /**
     * Every character counts as 6 px here, while the game's fonts use each glyph's own advance.
     */
    public static final int CHAR_W = 6;
    public final int f_92710_ = 9;
    public final int f_92715_ = 9;

    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            if (Character.isHighSurrogate(c) && i + 1 < text.length()) i++;
            w += CHAR_W;
        }
        return w;
    }

    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] w = {0};
        text.m_13731_((i, style, cp) -> { w[0] += CHAR_W; return true; });
        return w[0];
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String m_92834_(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            if (w + CHAR_W > maxWidth) return text.substring(0, i);
            w += CHAR_W;
        }
        return text;
    }

    private record StyledChar(Style style, int codePoint) {}

    /** Word-wraps styled text to lines no wider than {@code maxWidth} (line breaks kept). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<StyledChar> chars = new ArrayList<>();
        text.visitStyled((s, style) -> s.codePoints().forEach(cp -> chars.add(new StyledChar(style, cp))), Style.f_131099_);
        int perLine = Math.max(1, maxWidth / CHAR_W);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<StyledChar> line = new ArrayList<>();
        int lastSpace = -1;
        for (StyledChar c : chars) {
            if (c.codePoint() == '\n') {
                lines.add(sequence(line));
                line = new ArrayList<>();
                lastSpace = -1;
                continue;
            }
            line.add(c);
            if (c.codePoint() == ' ') lastSpace = line.size() - 1;
            if (line.size() > perLine) {
                if (c.codePoint() == ' ') {
                    line.remove(line.size() - 1);
                    lines.add(sequence(line));
                    line = new ArrayList<>();
                } else if (lastSpace > 0) {
                    List<StyledChar> rest = new ArrayList<>(line.subList(lastSpace + 1, line.size()));
                    lines.add(sequence(line.subList(0, lastSpace)));
                    line = rest;
                } else {
                    StyledChar last = line.remove(line.size() - 1);
                    lines.add(sequence(line));
                    line = new ArrayList<>(List.of(last));
                }
                lastSpace = -1;
                for (int i = 0; i < line.size(); i++) if (line.get(i).codePoint() == ' ') lastSpace = i;
            }
        }
        lines.add(sequence(line));
        return lines;
    }

    private static FormattedCharSequence sequence(List<StyledChar> chars) {
        List<StyledChar> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.m_6411_(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            }
            return true;
        };
    }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // Nothing goes into the buffers here, unlike the game, which renders the glyphs; only the
        // end x is worked out.
        return (int) x + m_92895_(text);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
