// Stand-in for the game's GuiGraphics.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/** Draws nothing; remembers each string drawn (screen position, text, drop shadow) for the `screen` verb. */
public class GuiGraphics {
    public record DrawnString(int x, int y, String text, boolean shadow) {}

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnString> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The strings drawn so far, in order. */
    public List<DrawnString> drawn() { return drawn; }

    private void record(String text, int x, int y) {
        record(text, x, y, false);
    }

    private void record(String text, int x, int y, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        int sx = Math.round(p.x()), sy = Math.round(p.y());
        int[] clip = scissors.peekLast();
        if (clip != null) {
            Vector3f c = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x + 3, y + 4, 0.0F));
            if (c.x() < clip[0] || c.x() >= clip[2] || c.y() < clip[1] || c.y() >= clip[3]) return;
        }
        drawn.add(new DrawnString(sx, sy, stripCodes(text), shadow));
    }

    private static String stripCodes(String s) {
        return s.indexOf('\u00a7') < 0 ? s : s.replaceAll("\u00a7.", "");
    }

    private static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.m_13731_((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }

    public PoseStack m_280168_() { return pose; }

    public void m_280262_() {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peekLast();
        if (outer != null) {
            x1 = Math.max(x1, outer[0]);
            y1 = Math.max(y1, outer[1]);
            x2 = Math.min(x2, outer[2]);
            y2 = Math.min(y2, outer[3]);
        }
        scissors.addLast(new int[]{x1, y1, x2, y2});
    }

    public void m_280618_() {
        scissors.pollLast();
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y, shadow);
        return x + font.m_92895_(text);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text.getString();
        record(s, x, y, shadow);
        return x + font.m_92895_(s);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(plain(text), x, y, shadow);
        return x + font.m_92724_(text);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    private void tooltip(Font font, List<String> lines, int x, int y) {
        // The tooltip is never shifted back onto the screen here, unlike the game, which moves a
        // tooltip that would overflow an edge.
        int ty = y - 12;
        for (String line : lines) {
            record(line, x + 12, ty);
            ty += 10;
        }
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        tooltip(font, List.of(text.getString()), x, y);
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        List<String> s = new ArrayList<>();
        for (Component c : lines) s.add(c.getString());
        tooltip(font, s, x, y);
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        List<String> s = new ArrayList<>();
        for (FormattedCharSequence c : lines) s.add(plain(c));
        tooltip(font, s, x, y);
    }

    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        tooltip(font, List.of(stack.m_41786_().getString()), x, y);
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
    }

    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        m_280302_(font, stack, x, y, null);
    }

    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
        // Only the count is recorded, while the game also draws the durability bar and the
        // cooldown overlay.
        if (stack.m_41619_()) return;
        if (text == null && stack.m_41613_() != 1) text = String.valueOf(stack.m_41613_());
        if (text != null && !text.isEmpty()) record(text, x + 17 - font.m_92895_(text), y + 9);
    }
}
