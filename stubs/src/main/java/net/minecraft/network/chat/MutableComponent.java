// Stand-in for the game's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key) {
        this.text = text == null ? "null" : text;
        this.key = key;
    }

    @Override public String contents() { return text; }
    @Override public Style style() { return style; }
    @Override public List<Component> siblings() { return siblings; }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Replaces the whole style, unlike the game's withStyle(Style), which layers the given style
     * over the current one.
     */
    public MutableComponent m_130948_(Style s) {
        this.style = s;
        return this;
    }

    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        this.style = op.apply(style);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = style.m_131164_(format);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && Objects.equals(m.key, key)
                && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(text, key, style, siblings); }

    @Override public String toString() { return getString(); }
}
