// Stand-in for the game's Component.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

/** Text: own contents with a style, then sibling components. getString gives the plain text. */
public interface Component {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }

    /** No language files here: a translatable text reads as its key. */
    static MutableComponent m_237115_(String key) { return new MutableComponent(key, key); }

    static MutableComponent m_237119_() { return new MutableComponent("", null); }

    /** Own text (without siblings). */
    String contents();

    Style style();

    List<Component> siblings();

    MutableComponent m_6881_();

    /** Calls out with each piece of text and its resolved style, contents first, then siblings. */
    default void visitStyled(BiConsumer<String, Style> out, Style parent) {
        Style s = style().inherit(parent);
        if (!contents().isEmpty()) out.accept(contents(), s);
        for (Component c : siblings()) c.visitStyled(out, s);
    }

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visitStyled((text, style) -> sb.append(text), Style.f_131099_);
        return sb.toString();
    }
}
