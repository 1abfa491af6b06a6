// Stand-in for the game's AbstractSliderButton.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A slider: value 0..1 across the width (4 px margins), set by click, drag or the arrow keys. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (double) (width - 8));
    }

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void playDownSound() {
    }

    @Override
    protected void onRelease(double mouseX, double mouseY) {
        super.playDownSound();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        if (keyCode == 263 || keyCode == 262) {
            float step = keyCode == 263 ? -1.0F : 1.0F;
            setValue(f_93577_ + step / (width - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Only the centred message is recorded, while the game also draws the track and handle and
        // scrolls a message too wide for the slider.
        g.m_280614_(font, m_6035_(), m_252754_() + (m_5711_() - font.m_92852_(m_6035_())) / 2,
                m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0, true);
    }

    @Override
    public String describe() {
        return super.describe() + " value=" + f_93577_;
    }
}
