/*
 * Lets a player edit a sign block's NPC name, actionbar message and hidden flag, then sends all
 * three with the block position to the server in one SaveWipSignPacket. open builds the screen
 * from the current values, and m_7856_ lays out two boxes seeded from them plus three buttons on a
 * centred 260×190 panel. The hidden field is shared: its button flips it, and both the button
 * label and the rendered hint read it. Each tick passes the screen's children to a CaretBlink.
 */
package com.quadavik.legendarynpc.client.screen;

import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.SaveWipSignPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Configures a WIP sign block: the NPC sign or folder name, the actionbar message, and whether the
 * block is hidden from everyone but creative players.
 */
public class WipSignScreen extends Screen {
    private static final int PANEL_W = 260, PANEL_H = 190;

    private final BlockPos pos;
    private final String initialNpcId;
    private final String initialMessage;
    /**
     * Not final because the toggle button flips it; the box texts are read only when saving.
     */
    private boolean hidden;

    private Button hiddenButton;
    private EditBox npcBox;
    private EditBox messageBox;

    private WipSignScreen(BlockPos pos, String npcId, String message, boolean hidden) {
        super(Component.m_237113_("WIP Sign"));
        this.pos = pos;
        this.initialNpcId = npcId;
        this.initialMessage = message;
        this.hidden = hidden;
    }

    public static void open(BlockPos pos, String npcId, String message, boolean hidden) {
        Minecraft.m_91087_().m_91152_(new WipSignScreen(pos, npcId, message, hidden));
    }

    @Override
    protected void m_7856_() {
        // For a width of 420 this gives left = (420 - 260) / 2 = 80. m_88315_ repeats the same
        // formula, so the panel drawing and the widgets line up only while both stay the same.
        int left = (this.f_96543_ - PANEL_W) / 2;
        int top = (this.f_96544_ - PANEL_H) / 2;

        npcBox = new EditBox(this.f_96547_, left + 12, top + 34, PANEL_W - 24, 18, Component.m_237113_("NPC sign"));
        // The NPC box allows 128 characters and the message box 256.
        npcBox.m_94199_(128);
        npcBox.m_94144_(initialNpcId);
        npcBox.m_257771_(Component.m_237113_("sign name or folder name, e.g. patrick"));
        this.m_142416_(npcBox);

        messageBox = new EditBox(this.f_96547_, left + 12, top + 72, PANEL_W - 24, 18, Component.m_237113_("Actionbar message"));
        messageBox.m_94199_(256);
        messageBox.m_94144_(initialMessage);
        messageBox.m_257771_(Component.m_237113_("shown on right-click"));
        this.m_142416_(messageBox);

        // The button is kept in a field so the lambda can relabel it. The lambda only runs on a
        // click, which comes after this assignment.
        hiddenButton = this.m_142416_(Button.m_253074_(hiddenLabel(), b -> {
            hidden = !hidden;
            hiddenButton.m_93666_(hiddenLabel());
        }).m_252987_(left + 12, top + 110, PANEL_W - 24, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(left + 12, top + PANEL_H - 30, 110, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> this.m_7379_())
                .m_252987_(left + PANEL_W - 12 - 110, top + PANEL_H - 30, 110, 20).m_253136_());

        // The NPC box starts focused, so typing goes there first.
        this.m_264313_(npcBox);
    }

    private Component hiddenLabel() {
        return Component.m_237113_("Hidden in survival: " + (hidden ? "ON" : "OFF"));
    }

    private void save() {
        // Only the NPC name is trimmed; the message is sent with its spaces as typed.
        ModNetwork.CHANNEL.sendToServer(new SaveWipSignPacket(pos,
                npcBox.m_94155_().trim(), messageBox.m_94155_(), hidden));
        // Saving then calls the same m_7379_ that Cancel calls.
        this.m_7379_();
    }

    /** Ctrl+A selects all text in the focused box. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Ctrl+A without Shift or Alt is handled here only when the focused element is an EditBox
        // passing m_93696_. The whole text is then selected with the caret at 0, and the key is
        // consumed; any other key goes to super.
        if (ClickableMultiLineEditBox.isSelectAllCombo(keyCode, scanCode)
                && this.m_7222_() instanceof EditBox box && box.m_93696_()) {
            box.m_94201_();
            box.m_94208_(0);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int left = (this.f_96543_ - PANEL_W) / 2;
        int top = (this.f_96544_ - PANEL_H) / 2;
        // The panel is filled first, then a one-pixel border is drawn as four strips: top, bottom,
        // left, right.
        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xF0181828);
        g.m_280509_(left, top, left + PANEL_W, top + 1, 0xFF55556E);
        g.m_280509_(left, top + PANEL_H - 1, left + PANEL_W, top + PANEL_H, 0xFF55556E);
        g.m_280509_(left, top, left + 1, top + PANEL_H, 0xFF55556E);
        g.m_280509_(left + PANEL_W - 1, top, left + PANEL_W, top + PANEL_H, 0xFF55556E);

        g.m_280056_(this.f_96547_, "WIP Sign", left + 12, top + 10, 0xFFD24A, false);
        g.m_280056_(this.f_96547_, "NPC sign or folder name", left + 12, top + 24, 0xE0E0E0, false);
        g.m_280056_(this.f_96547_, "Actionbar message", left + 12, top + 62, 0xE0E0E0, false);
        g.m_280056_(this.f_96547_, "Becomes the NPC once a matching npc.json exists.",
                left + 12, top + 96, 0x9A9AA5, false);
        // The hint is chosen each frame from hidden, so it changes as soon as the button is
        // toggled.
        g.m_280056_(this.f_96547_, hidden ? "Only creative players can see this block."
                : "Everyone can see this block.", left + 12, top + 136, 0x9A9AA5, false);

        // super runs last, so the widgets are drawn on top of the panel and labels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private final CaretBlink caretBlink = new CaretBlink();

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The blink advances only on every second call, as CaretBlink counts ticks.
        caretBlink.tick(m_6702_());
    }

    @Override
    public boolean m_7043_() { return false; }
}
