// Stand-in for the game's Minecraft.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    public Gui f_91065_ = new Gui(this);
    public final Options f_91066_ = new Options();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public HitResult f_91077_;
    public Screen f_91080_;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    /** The integrated server; the game sets it at start. */
    public MinecraftServer singleplayerServer;
    /** Mouse position in GUI pixels (480 x 270 at GUI scale 4). */
    private double mouseX = -1, mouseY = -1;
    private GuiGraphics lastFrame;

    public static Minecraft m_91087_() {
        // Made on the first call here, while the game sets its single instance when it starts.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Drops the client (a fresh one is made on next use); the game calls it at each start. */
    public static void reset() {
        instance = null;
        InputConstants.HELD.clear();
    }

    /**
     * A null screen simply closes the open one here, while the game puts up the title screen when
     * no level is loaded.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        lastFrame = null;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public SoundManager m_91106_() { return soundManager; }

    public MusicManager m_91397_() { return musicManager; }

    public Window m_91268_() { return window; }

    public TextureManager m_91097_() { return textureManager; }

    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    public RenderBuffers m_91269_() { return renderBuffers; }

    public ModelManager m_91304_() { return modelManager; }

    public MinecraftServer m_91092_() { return singleplayerServer; }

    public boolean m_91091_() { return singleplayerServer != null; }

    /**
     * Only the open screen decides here, while the game pauses only on an unpublished integrated
     * server whose open screen pauses.
     */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    /**
     * Always true, while the game reports whether its window has focus.
     */
    public boolean m_91302_() { return true; }

    public float m_91296_() { return 0.0F; }

    public float m_91297_() { return 1.0F; }

    public void execute(Runnable task) {
        // Runs at once on the caller's thread, while the game's event loop queues tasks from other
        // threads onto its main thread.
        task.run();
    }

    // ---- Hooks for the game's Main (not part of the game's API) ----

    /** One client tick: camera follows the player, the open screen ticks, sounds tick. */
    public void runClientTick() {
        if (f_91074_ != null) f_91063_.m_109153_().setup(f_91074_);
        if (f_91080_ != null) f_91080_.m_86600_();
        soundManager.tick();
    }

    /** Renders the open screen into a fresh GuiGraphics (strings drawn are recorded). */
    public void renderScreen() {
        Screen screen = f_91080_;
        if (screen == null) { lastFrame = null; return; }
        GuiGraphics g = new GuiGraphics(this);
        int mx = (int) mouseX, my = (int) mouseY;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, mx, my, 0.0F))) {
            screen.m_88315_(g, mx, my, 0.0F);
        }
        if (f_91080_ == screen) lastFrame = g;
    }

    /** What the `screen` verb prints: the screen's class, its widgets and the strings of its last render. */
    public String describeScreen() {
        Screen screen = f_91080_;
        if (screen == null) return "screen none";
        if (lastFrame == null) renderScreen();
        if (f_91080_ != screen) return describeScreen();
        StringBuilder sb = new StringBuilder("screen ").append(screen.getClass().getSimpleName());
        for (GuiEventListener l : screen.m_6702_()) {
            if (l instanceof AbstractWidget w) sb.append('\n').append(w.describe());
        }
        if (lastFrame != null) {
            for (GuiGraphics.DrawnString s : lastFrame.drawn()) {
                sb.append("\ntext ").append(s.x()).append(' ').append(s.y()).append(" \"").append(s.text()).append('"').append(s.shadow() ? " shadow" : "");
            }
        }
        return sb.toString();
    }

    /** The GUI scale option changed: the open screen is laid out again for the new GUI size (as on a resize). */
    public void setGuiScale(int scale) {
        window.setGuiScale(scale);
        lastFrame = null;
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Moves the mouse; a frame is drawn before anything else happens there, as in the game. */
    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        f_91067_.setPosition(x * window.m_85449_(), y * window.m_85449_());
        renderScreen();
    }

    /** A click (press and release) at GUI pixel (x, y) on the open screen. */
    public boolean mouseClick(double x, double y, int button) {
        moveMouse(x, y);
        Screen screen = f_91080_;
        if (screen == null) return false;
        boolean handled = screen.m_6375_(x, y, button);
        if (f_91080_ == screen) screen.m_6348_(x, y, button);
        return handled;
    }

    /** Clicks the middle of the first visible widget whose label is {@code label}; false if none. */
    public boolean clickLabel(String label) {
        AbstractWidget w = findWidget(label);
        if (w == null) return false;
        mouseClick(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
        return true;
    }

    public AbstractWidget findWidget(String label) {
        if (f_91080_ == null) return null;
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener l : f_91080_.m_6702_()) {
            if (l instanceof AbstractWidget w && w.f_93624_) widgets.add(w);
        }
        for (AbstractWidget w : widgets) if (w.label().equals(label)) return w;
        for (AbstractWidget w : widgets) if (w.label().trim().equalsIgnoreCase(label.trim())) return w;
        return null;
    }

    /** Types text into the open screen (its focused box), one character at a time. */
    public void typeText(String text) {
        text.codePoints().forEach(cp -> {
            if (f_91080_ != null) f_91080_.m_5534_((char) cp, 0);
        });
    }

    public boolean scroll(double x, double y, double amount) {
        moveMouse(x, y);
        return f_91080_ != null && f_91080_.m_6050_(x, y, amount);
    }

    /** Left button pressed at (x1, y1), dragged to (x2, y2) in a few steps, released there. */
    public void drag(double x1, double y1, double x2, double y2) {
        moveMouse(x1, y1);
        Screen screen = f_91080_;
        if (screen == null) return;
        screen.m_6375_(x1, y1, 0);
        double px = x1, py = y1;
        int steps = 4;
        for (int i = 1; i <= steps && f_91080_ == screen; i++) {
            double nx = x1 + (x2 - x1) * i / steps, ny = y1 + (y2 - y1) * i / steps;
            moveMouse(nx, ny);
            screen.m_7979_(nx, ny, 0, nx - px, ny - py);
            px = nx;
            py = ny;
        }
        if (f_91080_ == screen) screen.m_6348_(x2, y2, 0);
    }

    /**
     * A key goes down: the open screen gets it (Escape closes most screens); with no
     * screen the inventory key opens the inventory. The key stays held until {@link #keyRelease}.
     * Modifiers: 1 shift, 2 control, 4 alt (held while the key is delivered).
     */
    public void keyPress(int key, int modifiers) {
        InputConstants.HELD.add(key);
        if ((modifiers & 1) != 0) InputConstants.HELD.add(340);
        if ((modifiers & 2) != 0) InputConstants.HELD.add(341);
        if ((modifiers & 4) != 0) InputConstants.HELD.add(342);
        KeyMapping.setKeyDown(key, true);
        Screen screen = f_91080_;
        if (screen != null) {
            screen.m_7933_(key, 0, modifiers);
        } else if (f_91066_.f_92092_.m_90832_(key, 0) && f_91074_ != null) {
            m_91152_(new InventoryScreen(f_91074_));
        }
        InputConstants.HELD.remove(340);
        InputConstants.HELD.remove(341);
        InputConstants.HELD.remove(342);
    }

    public void keyPress(int key) { keyPress(key, 0); }

    public void keyRelease(int key) {
        InputConstants.HELD.remove(key);
        KeyMapping.setKeyDown(key, false);
    }
}
