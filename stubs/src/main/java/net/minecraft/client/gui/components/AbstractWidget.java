// Stand-in for the game's AbstractWidget.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    private int x;
    private int y;
    protected int width;
    protected int height;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean isHovered;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        m_87963_(g, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) g.m_280557_(Minecraft.m_91087_().f_91062_, tooltip.message(), mouseX, mouseY);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    public int m_252754_() { return x; }

    public int m_252907_() { return y; }

    public void m_253211_(int y) { this.y = y; }

    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int m_5711_() { return width; }

    public int m_93694_() { return height; }

    public void m_93666_(Component message) { this.message = message; }

    public Component m_6035_() { return message; }

    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean m_198029_() { return isHovered || focused; }

    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    @Override
    public boolean m_93696_() { return focused; }

    protected boolean clicked(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return clicked(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !clicked(mouseX, mouseY)) return false;
        playDownSound();
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        onRelease(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY, dragX, dragY);
        return true;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    protected void onRelease(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
    }

    protected void playDownSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    /** The label shown for the `screen` verb and matched by `click "<label>"`. */
    public String label() {
        // Not a member of the game's AbstractWidget. A null message gives an empty label here.
        return message == null ? "" : message.getString();
    }

    /** One line for the `screen` verb: type, label, x, y, w, h (and state). */
    public String describe() {
        // Anonymous subclasses have an empty simple name, so an anonymous Button subclass reports
        // Button. describe() has no counterpart in the game's class.
        String type = getClass().getSimpleName().isEmpty() ? getClass().getSuperclass().getSimpleName() : getClass().getSimpleName();
        StringBuilder sb = new StringBuilder("widget ").append(type).append(" \"").append(label()).append("\" ")
                .append(x).append(' ').append(y).append(' ').append(width).append(' ').append(height);
        if (!f_93624_) sb.append(" hidden");
        else if (!f_93623_) sb.append(" inactive");
        if (focused) sb.append(" focused");
        return sb.toString();
    }
}
