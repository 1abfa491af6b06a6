// Stand-in for the game's CycleButton.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                Function<T, Component> toText, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.m_237119_());
        this.name = name;
        this.values = values;
        this.toText = toText;
        this.onValueChange = onValueChange;
        this.index = index;
        updateMessage();
    }

    public static Builder<Boolean> m_168916_(boolean initial) {
        // The values show as literal ON and OFF here, while the game's on/off builder uses its
        // translated option texts.
        return new Builder<Boolean>(List.of(true, false), initial,
                b -> Component.m_237113_(b ? "ON" : "OFF"));
    }

    public T m_168883_() { return values.get(index); }

    private void updateMessage() {
        m_93666_(Component.m_237113_(name.getString() + ": " + toText.apply(m_168883_()).getString()));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        index = (index + (net.minecraft.client.gui.screens.Screen.m_96638_() ? values.size() - 1 : 1)) % values.size();
        updateMessage();
        onValueChange.onValueChange(this, m_168883_());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            playDownSound();
            m_5716_(0, 0);
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // As in the Button stub, only the label is drawn, without the game's button background.
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280614_(font, m_6035_(), m_252754_() + (m_5711_() - font.m_92852_(m_6035_())) / 2,
                m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0, true);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final T initial;
        private final Function<T, Component> toText;

        Builder(List<T> values, T initial, Function<T, Component> toText) {
            this.values = values;
            this.initial = initial;
            this.toText = toText;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            int index = Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, width, height, name, values, index, toText, onValueChange);
        }
    }
}
