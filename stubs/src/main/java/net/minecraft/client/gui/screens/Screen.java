// Stand-in for the game's Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Sets the screen up for a window of the given GUI size: widgets cleared, init(), then Forge's Init.Post. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
        // Only Init.Post is posted here, while Forge also posts a cancelable Init.Pre before
        // init().
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventListener));
    }

    private void addEventListener(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.add(r);
        children.add(listener);
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    public GuiEventListener m_7222_() { return focused; }

    public void m_7522_(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Empty in this stub, while the game draws the screen background here.
     */
    public void m_280273_(GuiGraphics g) {
    }

    public void m_86600_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void m_7861_() {
    }

    public boolean m_7043_() { return true; }

    public boolean m_6913_() { return true; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.m_6375_(mouseX, mouseY, button)) {
                m_7522_(l);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean wasDragging = dragging;
        if (button == 0) dragging = false;
        if (wasDragging && focused != null) return focused.m_6348_(mouseX, mouseY, button);
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.m_5953_(mouseX, mouseY)) return l.m_6348_(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.m_5953_(mouseX, mouseY)) return l.m_6050_(mouseX, mouseY, delta);
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Keys the focused listener ignores end here, while the game's Screen goes on to move
        // focus with Tab and the arrow keys.
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    public static boolean m_96637_() {
        // Reads the HELD set instead of asking the window, and always checks the Ctrl keys, while
        // the game checks the Command keys on macOS.
        return InputConstants.HELD.contains(341) || InputConstants.HELD.contains(345);
    }

    public static boolean m_96638_() {
        return InputConstants.HELD.contains(340) || InputConstants.HELD.contains(344);
    }

    public static boolean m_96639_() {
        return InputConstants.HELD.contains(342) || InputConstants.HELD.contains(346);
    }

    public static boolean m_96634_(int keyCode) {
        return keyCode == 65 && m_96637_() && !m_96638_() && !m_96639_();
    }
}
