package com.quadavik.legendarynpc.client.screen.widget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A {@link MultiLineEditBox} where a left click moves the caret to the clicked character, a double
 * click selects the word there, and Ctrl+A selects all.
 *
 * <p>The text field and its seek/selecting methods are private, so they are found by reflection;
 * if any of them is missing, these features do nothing.
 */
public class ClickableMultiLineEditBox extends MultiLineEditBox {

    /**
     * Each of these is null when no matching member is found, and every user checks for null
     * before use.
     */
    private static final Field TEXT_FIELD;
    private static final Method SET_SELECTING;
    private static final Method SEEK_CURSOR_TO_POINT;

    /** How close (ms) two clicks must land to count as a double click. */
    private static final long DOUBLE_CLICK_MS = 300;

    private long lastClickTime = 0;
    private double lastClickX = -1;
    private double lastClickY = -1;

    public ClickableMultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(font, x, y, width, height, placeholder, message);
    }

    static {
        Field field = null;
        // Takes the first declared field whose type is MultilineTextField.
        for (Field candidate : MultiLineEditBox.class.getDeclaredFields()) {
            if (candidate.getType() == MultilineTextField.class) {
                candidate.setAccessible(true);
                field = candidate;
                break;
            }
        }

        Method selecting = null;
        Method seek = null;
        for (Method m : MultilineTextField.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Matched by signature alone: the first void method taking one boolean, and the first
            // void method taking two doubles.
            if (m.getReturnType() != void.class) continue;
            if (selecting == null && p.length == 1 && p[0] == boolean.class) {
                m.setAccessible(true);
                selecting = m;
            } else if (seek == null && p.length == 2 && p[0] == double.class && p[1] == double.class) {
                m.setAccessible(true);
                seek = m;
            }
        }

        TEXT_FIELD = field;
        SET_SELECTING = selecting;
        SEEK_CURSOR_TO_POINT = seek;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && this.m_239606_(mouseX, mouseY)) {
            long now = Util.m_137550_();
            // A shift-click never counts as a double click. Otherwise the click must come within
            // 300 ms and within 3 pixels on each axis of the last one.
            boolean duplicate = !Screen.m_96638_()
                    && now - lastClickTime <= DOUBLE_CLICK_MS
                    && Math.abs(mouseX - lastClickX) <= 3
                    && Math.abs(mouseY - lastClickY) <= 3;

            // Resetting the time to 0 after a double click makes a third quick click start a new
            // pair rather than another double click.
            lastClickTime = duplicate ? 0 : now;
            lastClickX = mouseX;
            lastClickY = mouseY;

            // Caret under the cursor: shift extends the selection, otherwise clear it.
            seekCursor(mouseX, mouseY, Screen.m_96638_());

            // The caret is moved before the superclass handles the click. Its result is returned
            // unchanged.
            boolean handled = super.m_6375_(mouseX, mouseY, button);

            // A double click also selects the word now under the caret.
            if (duplicate) selectWordAtCursor();
            return handled;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** A character that keeps a word together: letter, digit, apostrophe, hyphen or underscore. */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '\'' || c == '-' || c == '_';
    }

    /** Whether the character at {@code i} is the code of a formatting code, i.e. follows a § or & marker. */
    private static boolean isFormatCode(String value, int i) {
        if (i < 1 || i >= value.length()) return false;
        char prev = value.charAt(i - 1);
        // The code character is lowercased before lookup, so both cases of a code letter count.
        return (prev == '&' || prev == '§') && ChatFormatting.m_126645_(Character.toLowerCase(value.charAt(i))) != null;
    }

    /** Selects the word around the caret. */
    private void selectWordAtCursor() {
        // Any failure while reflecting or seeking ends the method silently.
        if (TEXT_FIELD == null || SET_SELECTING == null) return;
        try {
            MultilineTextField tf = (MultilineTextField) TEXT_FIELD.get(this);
            String value = tf.m_239618_();
            // Clamps the caret into [0, length] so charAt below stays in range.
            int cursor = Math.max(0, Math.min(tf.m_239456_(), value.length()));
            int begin = cursor, end = cursor;

            // Expand left/right over an unbroken word; the left side stops at a formatting code.
            while (begin > 0 && isWordChar(value.charAt(begin - 1)) && !isFormatCode(value, begin - 1)) begin--;
            while (end < value.length() && isWordChar(value.charAt(end))) end++;

            // Skip formatting codes at the start of the word.
            while (begin < end && isFormatCode(value, begin)) begin++;
            // For "&lhello" with the caret inside the word, begin stops at 2 and end at 7, so only
            // "hello" is selected. With the caret on the "l", begin is moved past the code to 2.
            if (begin >= end) return; // empty, or only formatting codes

            // Selecting is off for the seek to begin, which anchors the selection there, on for
            // the seek to end, and off again so later caret moves don't extend it.
            SET_SELECTING.invoke(tf, false);
            tf.m_239797_(Whence.ABSOLUTE, begin);
            SET_SELECTING.invoke(tf, true);
            tf.m_239797_(Whence.ABSOLUTE, end);
            SET_SELECTING.invoke(tf, false);
        } catch (Exception ignored) { }
    }

    /** Ctrl+A selects the whole buffer. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (isSelectAllCombo(keyCode, scanCode)) {
            selectAll();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    public static boolean isSelectAllCombo(int keyCode, int scanCode) {
        if (!Screen.m_96637_() || Screen.m_96638_() || Screen.m_96639_()) return false;
        if (Screen.m_96634_(keyCode)) return true;

        // Layout-specific key name, so it also fires where A isn't at its QWERTY position.
        String name = GLFW.glfwGetKeyName(keyCode, scanCode);
        // A key with no name from GLFW returns null, which counts as no match.
        return name != null && name.equalsIgnoreCase("a");
    }

    /** Selects the whole buffer; seeking far past the end clamps to it. */
    private void selectAll() {
        if (TEXT_FIELD == null || SET_SELECTING == null || SEEK_CURSOR_TO_POINT == null) return;
        try {
            MultilineTextField tf = (MultilineTextField) TEXT_FIELD.get(this);
            SET_SELECTING.invoke(tf, false);
            // Seeking to the origin with selecting off anchors the selection at the start of the
            // buffer.
            SEEK_CURSOR_TO_POINT.invoke(tf, 0.0D, 0.0D);
            SET_SELECTING.invoke(tf, true);
            SEEK_CURSOR_TO_POINT.invoke(tf, 1.0E7D, 1.0E7D);
            SET_SELECTING.invoke(tf, false);
        } catch (Exception ignored) { }
    }

    /**
     * Wraps the current selection in {@code prefix} and {@code suffix}, or inserts {@code prefix} at
     * the caret when nothing is selected, then moves the caret after the inserted text.
     */
    public void wrapSelection(String prefix, String suffix) {
        if (TEXT_FIELD == null) return;
        try {
            MultilineTextField tf = (MultilineTextField) TEXT_FIELD.get(this);
            String value = tf.m_239618_();

            int begin = tf.m_239456_(), end = begin;
            if (tf.m_239344_()) {
                // The selection is a record; read its bounds through its accessors.
                Object sel = tf.m_239982_();
                // The first two components are taken as the two ends. min and max below make their
                // order irrelevant.
                RecordComponent[] parts = sel.getClass().getRecordComponents();
                Method beginM = parts[0].getAccessor();
                Method endM = parts[1].getAccessor();
                beginM.setAccessible(true);
                endM.setAccessible(true);
                int a = (int) beginM.invoke(sel), b = (int) endM.invoke(sel);
                begin = Math.min(a, b);
                end = Math.max(a, b);
            }
            // Clamping keeps begin within the text and end no lower than begin, so the substrings
            // cannot throw.
            begin = Math.max(0, Math.min(begin, value.length()));
            end = Math.max(begin, Math.min(end, value.length()));

            // With no selection the suffix is unused. For "hi there" with 3..8 selected, prefix
            // "&l" and suffix "&r" give "hi &lthere&r" and a caret at 3 + 9 = 12.
            String inserted = begin == end
                    ? prefix
                    : prefix + value.substring(begin, end) + suffix;
            String updated = value.substring(0, begin) + inserted + value.substring(end);
            tf.m_239677_(updated);
            tf.m_239797_(Whence.ABSOLUTE, begin + inserted.length());
        } catch (Exception ignored) { }
    }

    /**
     * Moves the caret to a screen position, extending the selection when {@code selecting} is true.
     */
    private void seekCursor(double mouseX, double mouseY, boolean selecting) {
        if (TEXT_FIELD == null || SET_SELECTING == null || SEEK_CURSOR_TO_POINT == null) return;
        try {
            MultilineTextField tf = (MultilineTextField) TEXT_FIELD.get(this);
            SET_SELECTING.invoke(tf, selecting);
            // Subtracts m_252754_() and m_252907_() from the mouse position, and m_239244_() from
            // both axes. m_239030_() is added on the vertical axis only.
            SEEK_CURSOR_TO_POINT.invoke(tf,
                    mouseX - m_252754_() - m_239244_(),
                    mouseY - m_252907_() - m_239244_() + m_239030_());
            // Selecting is switched off again so later caret moves don't extend the selection.
            SET_SELECTING.invoke(tf, false);
        } catch (Exception ignored) { }
    }
}
