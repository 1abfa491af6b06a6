package com.quadavik.legendarynpc.client.screen.widget;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Drives the caret blink of every text box in a screen.
 *
 * <p>Call {@link #tick(Iterable)} once a client tick with the screen's widgets.
 */
public final class CaretBlink {
    /** Number of client ticks per text box tick. */
    private static final int SLOWDOWN = 2;

    /**
     * Increases by one per call, so with SLOWDOWN 2 the boxes tick on counts 2, 4, 6 and so on.
     * After wrapping past Integer.MAX_VALUE the counter is even and negative, and its remainder is
     * still 0, so the alternation holds.
     */
    private int counter;

    public void tick(Iterable<? extends GuiEventListener> children) {
        if (++counter % SLOWDOWN != 0) return; // skip until every SLOWDOWNth tick, to slow the flash

        for (GuiEventListener child : children) {
            // Children of any other type are skipped.
            if (child instanceof EditBox box) box.m_94120_();
            else if (child instanceof MultiLineEditBox multi) multi.m_239213_();
        }
    }
}
