package com.quadavik.legendarynpc.client.screen;

import com.quadavik.legendarynpc.client.EditorKeybind;
import com.quadavik.legendarynpc.client.IconCodes;
import com.quadavik.legendarynpc.client.PortraitCache;
import com.quadavik.legendarynpc.config.ClientConfig;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenDialogPacket;
import com.quadavik.legendarynpc.network.PickAnswerPacket;
import com.quadavik.legendarynpc.network.RequestOpenEditorPacket;
import com.quadavik.legendarynpc.registry.ModSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import org.lwjgl.glfw.GLFW;

/**
 * Bottom-of-screen dialog, centered. Animated typewriter with blab sounds;
 * mouse-wheel scrolls the answer selection; selection sound plays on each change.
 *
 * Screen-space layout so text is pixel-crisp; {@link #revealedChars()} drives the
 * typewriter for the body (cut to N chars); answers appear once it is finished.
 */
public class DialogScreen extends Screen {

    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_GAP = 6;

    private static final int PADDING = 10;
    private static final int GAP = 8;
    private static final int LINE = 11;

    private static final int COLOR_PANEL = 0xB3000000;
    private static final int COLOR_NAME = 0xFFFFFFFF;
    private static final int COLOR_BODY = 0xFFE0E0E0;
    private static final int COLOR_ANSWER = 0xFF55D6A0;
    private static final int COLOR_SELECTED = 0xFFFFD24A;

    private static final float CHARS_PER_SEC = 38.4f;

    // ── Server-synced state ─────────────────────────────────────────────
    private String definitionId;
    /** Dialog screen this panel is showing (for the editor's Edit button). null/"" = not editable. */
    private String screenId;
    /** NPC entity id and name (for returning to the conversation after editing). -1 = unknown. */
    private int npcEntityId = -1;
    private String npcName;
    private int[] editButtonRect = null; // {x,y,w,h} the ✎ edit button in the NPC name row (null = hidden)
    private String body;
    private java.util.List<String> answerTexts;
    private java.util.List<Integer> answerIndices;

    // ── Selection (answers only) ────────────────────────────────────────
    /** Index into answerTexts (0-based slot). */
    private int selected = 0;

    // Answer hitboxes recomputed every frame: {x, y, w, h} in screen pixels.
    private final java.util.List<int[]> answerHitboxes = new java.util.ArrayList<>();

    // Deny feedback; shown in red above the panel.
    private String denyMessage = null;
    private long denyShownAt = 0L;

    /** Show a red deny message above the panel. */
    public void showDeny(String msg) {
        this.denyMessage = msg;
        this.denyShownAt = System.currentTimeMillis();
    }

    public DialogScreen(OpenDialogPacket pkt) {
        super(Component.m_237113_("NPC Dialog"));
        applyContent(pkt);
    }

    /** The NPC entity id currently in this panel (for returning after editing). */
    public int getNpcEntityId() { return npcEntityId; }

    /** Re-show the open panel with fresh content. */
    public void updateContent(OpenDialogPacket pkt) {
        applyContent(pkt);
        this.selected = 0;
        // Clear the quest-screen suppression so the fade plays again for new content.
        this.suppressAnimation = false;
        this.openTime = System.currentTimeMillis();
    }

    private void applyContent(OpenDialogPacket pkt) {
        this.definitionId = pkt.definitionId;
        this.screenId = pkt.screenId;
        this.npcEntityId = pkt.npcEntityId;
        this.npcName = pkt.npcName;
        this.body = pkt.body;
        this.answerTexts = pkt.answerTexts;
        this.answerIndices = pkt.answerIndices;
        // Every new content restarts the typewriter and silences the previous blab. An instant
        // packet also disables the blab.
        this.textStartTime = System.currentTimeMillis();
        stopBlab();
        this.blabDone = pkt.instant;
        this.revealSpeed = 1.0f;
        // A null or empty body must start revealed, because the typing branch of revealedChars()
        // calls body.length() without a null check.
        this.fullyRevealed = pkt.instant || this.body == null || this.body.isEmpty();
        this.soundSelected = 0;
    }

    // ── Animation state ─────────────────────────────────────────────────
    private long openTime = 0L;
    private boolean suppressAnimation = false;

    private long textStartTime;
    private boolean fullyRevealed;
    private boolean blabDone; // true once the reveal blab should no longer play

    /** Reveal speed multiplier: 1 = normal, 2 = twice as fast. */
    private float revealSpeed = 1.0f;

    private SoundInstance currentBlab = null;
    private final java.util.Random blabRandom = new java.util.Random();

    private int panelX, panelY, panelW, panelH;

    private int soundSelected = 0;

    @Override protected void m_7856_() {
        // init runs again after a resize or when returning from the quest screen. It restarts the
        // reveal clock and drops any playing blab.
        textStartTime = System.currentTimeMillis();
        clearanceLock = -1; // re-measure the HUD clearance for the new layout
        stopBlab();
    }

    /**
     * Returning false keeps the game running while the dialog is open.
     */
    @Override public boolean m_7043_() { return false; }

    private int clearanceLock = -1; // largest clearance seen since the last init

    /** How much vertical space the stock/Forge HUD reserves at the bottom middle.
     *  Only ever grows until the next init, so the panel doesn't jump down. */
    private int hudBottomClearance() {
        int clearance = 22; // base hotbar height etc.
        Gui gui = Minecraft.m_91087_().f_91065_;
        if (gui instanceof ForgeGui fg) {
            // leftHeight/rightHeight are the real vertical space the side HUD rendering
            // consumed this tick; the stock HUD uses fixed heights. Take the max.
            clearance = Math.max(clearance, Math.max(fg.leftHeight, fg.rightHeight));
        }
        // The configured extra clearance and a fixed 6 px margin sit on top of the measured HUD
        // height.
        int total = clearance + ClientConfig.DIALOG_EXTRA_CLEARANCE.get() + 6;
        // The lock only rises until init() resets it to -1, so a HUD that shrinks for one tick
        // does not make the panel jump down.
        if (total > clearanceLock) clearanceLock = total;
        return clearanceLock;
    }

    /** Fade alpha; forced fully-visible once suppressed (during quest transition). */
    private float fade() {
        if (suppressAnimation) return 1f;
        // The panel fades in over 200 ms. For example, at 100 ms the alpha is 0.5.
        float t = (System.currentTimeMillis() - openTime) / 200f;
        return Mth.m_14036_(t, 0f, 1f);
    }

    /** A character together with the style covering it (colour/italic/etc.). */
    private record StyledChar(Style style, int codePoint) {}

    /** Convert a legacy ChatFormatting string (§ codes) into one Component. */
    static MutableComponent legacy(String text) {
        MutableComponent out = Component.m_237119_();
        if (text == null) return out;
        Style style = Style.f_131099_;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            net.minecraft.ChatFormatting fmt;
            // Only a § followed by a recognised format code is consumed. A lone or trailing §, or
            // one with an unknown code, stays as literal text.
            if (c == '\u00a7' && i + 1 < text.length()
                    && (fmt = net.minecraft.ChatFormatting.m_126645_(text.charAt(i + 1))) != null) {
                // Flush the pending text with its old style before the style changes.
                if (run.length() > 0) { out.m_7220_(Component.m_237113_(run.toString()).m_130948_(style)); run.setLength(0); }
                // RESET returns to the empty style. Any other code is layered onto the current
                // style.
                style = fmt == net.minecraft.ChatFormatting.RESET ? Style.f_131099_ : style.m_131164_(fmt);
                i++;
            } else run.append(c);
        }
        if (run.length() > 0) out.m_7220_(Component.m_237113_(run.toString()).m_130948_(style));
        return out;
    }

    /** Word-wrap styled Component text into per-line styled-character lists. */
    private static java.util.List<java.util.List<StyledChar>> wrapStyled(Font font, String text, int width) {
        java.util.List<java.util.List<StyledChar>> out = new java.util.ArrayList<>();
        for (FormattedCharSequence seq : font.m_92923_(legacy(text), width)) {
            java.util.List<StyledChar> line = new java.util.ArrayList<>();
            // Each code point is kept together with its resolved style, so a partial line keeps
            // its colours.
            seq.m_13731_((index, style, codePoint) -> { line.add(new StyledChar(style, codePoint)); return true; });
            out.add(line);
        }
        return out;
    }

    /** FormattedCharSequence of the first count styled characters (for the typewriter). */
    private static FormattedCharSequence styledPiece(java.util.List<StyledChar> line, int count) {
        // A count past the end of the line shows the whole line.
        int n = Math.min(count, line.size());
        return sink -> {
            for (int i = 0; i < n; i++) {
                StyledChar c = line.get(i);
                if (!sink.m_6411_(i, c.style(), c.codePoint())) return false;
            }
            return true;
        };
    }

    private int revealedChars() {
        if (fullyRevealed) {
            long elapsed = System.currentTimeMillis() - textStartTime;
            // This is the time a normal-speed reveal would take. For example, 96 chars / 38.4 *
            // 1000 = 2500 ms, so the blab keeps going for that long after the text is already
            // fully shown.
            long dur = body == null ? 0L : (long)((body.length() / CHARS_PER_SEC) * 1000f);
            // Keep the reveal blab going for its full duration (incl. after confirm).
            if (!blabDone && dur > 0 && elapsed < dur) updateBlab(); else stopBlab();
            return body == null ? 0 : body.length();
        }
        long elapsed = System.currentTimeMillis() - textStartTime;
        // For example, 1500 ms elapsed at speed 1 gives 1.5 * 38.4 = 57 characters.
        int chars = (int)((elapsed / 1000.0f) * CHARS_PER_SEC * revealSpeed);
        // Reaching the end flips fullyRevealed, which also makes the answers visible and enables
        // scrolling.
        if (chars >= body.length()) { fullyRevealed = true; stopBlab(); return body.length(); }
        updateBlab();
        return chars;
    }

    private SoundEvent[] blabSounds() {
        return new SoundEvent[]{ModSounds.BLAB.get(), ModSounds.BLAB2.get(),
                ModSounds.BLAB3.get(), ModSounds.BLAB4.get()};
    }

    // Per-file blab durations (ms) so sounds never overlap.
    private static final long[] BLAB_DURATIONS_MS = {176, 173, 115, 162};
    /**
     * The next blab may start at this time. Zero means one can play at once. BLAB_DURATIONS_MS
     * must match blabSounds() in length and order, since the same random index is used for both.
     */
    private long nextBlabTime = 0;

    /** Play the next blab only after the current one has finished. */
    private void updateBlab() {
        long now = System.currentTimeMillis();
        if (now < nextBlabTime) return; // current blab still playing → don't overlap
        SoundEvent[] sounds = blabSounds();
        int idx = blabRandom.nextInt(sounds.length);
        currentBlab = SimpleSoundInstance.m_119752_(sounds[idx], 1.0f);
        Minecraft.m_91087_().m_91106_().m_120367_(currentBlab);
        nextBlabTime = now + BLAB_DURATIONS_MS[idx];
    }

    private void stopBlab() {
        if (currentBlab != null) { Minecraft.m_91087_().m_91106_().m_120399_(currentBlab); currentBlab = null; }
        // Resetting the gate lets the next updateBlab() start a sound immediately instead of
        // waiting out the stopped one.
        nextBlabTime = 0;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Zero means not yet shown. The fade clock starts on the first frame drawn.
        if (openTime == 0L) openTime = System.currentTimeMillis();
        Font font = this.f_96547_;
        float fade = fade();

        // Centered panel (fade is the only open effect — no slide).
        panelW = PANEL_WIDTH;
        panelX = (this.f_96543_ - panelW) / 2;

        int portrait = 50;
        int textLeft = panelX + PADDING + portrait + GAP;
        // The text column is 360 - 20 - 50 - 8 = 282 px wide.
        int textWidth = panelW - PADDING * 2 - portrait - GAP;

        // ── Typewriter: reveal the body progressively (up to revealed chars) ──
        int revealed = revealedChars();
        java.util.List<java.util.List<StyledChar>> wrapped = wrapStyled(font, body, textWidth);
        java.util.List<FormattedCharSequence> fullLines = font.m_92923_(legacy(body), textWidth);
        java.util.List<FormattedCharSequence> bodyLines = new java.util.ArrayList<>();
        int budget = revealed;
        for (java.util.List<StyledChar> line : wrapped) {
            if (budget <= 0) break;
            bodyLines.add(styledPiece(line, budget));
            // The +1 counts the character each wrapped line break uses up, so the budget stays in
            // step with the raw body length that revealedChars() counts against.
            budget -= line.size() + 1; // +1 per line break
        }

        // ── While typing, show only the body; answers appear once it is finished ──
        boolean answersVisible = fullyRevealed;
        // Lay out every answer (icons/wrap) once so the height + render match.
        java.util.List<AnswerLayout> layouts = new java.util.ArrayList<>();
        int answerLineCount = 0;
        for (int i = 0; i < answerTexts.size(); i++) {
            AnswerLayout al = buildAnswerLayout(font, answerTexts.get(i), i, textWidth);
            layouts.add(al);
            answerLineCount += al.lines.size();
        }
        int answerRows = answerLineCount;
        // Height comes from the full wrapped body plus every answer row, even while typing, so the
        // panel keeps its final size and does not grow as text appears. Example: 3 body lines and
        // 2 answer lines give 13 + 33 + 4 + 22 = 72, so panelH = 10 + 72 + 10 = 92.
        int textContent = (LINE + 2) + fullLines.size() * LINE + GAP / 2 + answerRows * LINE;
        int contentHeight = Math.max(portrait, textContent);
        // The panel sits right above the measured HUD clearance.
        panelH = PADDING + contentHeight + PADDING;

        // Bottom-middle, just above the hotbar and whatever HUD sits above it,
        // as measured by hudBottomClearance().
        panelY = this.f_96544_ - hudBottomClearance() - panelH;

        // Deny message in red just above the panel.
        if (denyMessage != null) {
            long age = System.currentTimeMillis() - denyShownAt;
            if (age < 2500L) {
                // The message stays fully opaque for 2 s, then fades over the last 500 ms. For
                // example, at 2250 ms the alpha is 0.5.
                float a = age > 2000L ? (2500L - age) / 500f : 1f;
                // The alpha goes in the top byte over the red 0xFF5555.
                int c = ((int)(a * 255) << 24) | 0xFF5555;
                int w = font.m_92895_(denyMessage);
                g.m_280056_(font, denyMessage, panelX + (panelW - w) / 2, panelY - 14, c, true);
            } else denyMessage = null;
        }

        // ── Panel background ────────────────────────────────────────────
        int bgAlpha = (int)(fade * 0xB3);
        // The alpha scales from the same 0xB3 as COLOR_PANEL, with black RGB.
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, (bgAlpha << 24));

        // ── Portrait ────────────────────────────────────────────────────
        ResourceLocation tex = PortraitCache.get(definitionId);
        RenderSystem.enableBlend();
        // The portrait follows the panel fade through the shader colour, which is reset right
        // after.
        RenderSystem.setShaderColor(1f, 1f, 1f, fade);
        g.m_280411_(tex, panelX + PADDING, panelY + PADDING, portrait, portrait,
                0f, 0f, portrait, portrait, portrait, portrait);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        // ── Name (white) + edit button (creative + a real NPC only) ──────
        int y = panelY + PADDING;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, fade);
        boolean shadow = ClientConfig.DIALOG_TEXT_SHADOW.get();
        g.m_280614_(font, Component.m_237113_("▶ " + npcName), textLeft, y, COLOR_NAME, shadow);
        // ✎ edit button at the end of the NPC name row.
        editButtonRect = null;
        if (canEdit()) {
            int nameW = font.m_92895_("▶ " + npcName);
            int bx = textLeft + nameW + 6;
            int by = y - 1;
            // The rect is rebuilt every frame and cleared when the button is hidden, so a click
            // cannot hit a stale button.
            editButtonRect = new int[]{bx, by, 10, 10};
            // Half-open bounds, the same as the click test in the mouse handler.
            boolean hovered = mouseX >= bx && mouseX < bx + 10 && mouseY >= by && mouseY < by + 10;
            RenderSystem.setShaderColor(1f, 1f, 1f, hovered ? fade : fade * 0.7f);
            // Crop the ✎ icon off the quest_menu atlas (u=40, v=331, 10×10).
            g.m_280163_(EDIT_ATLAS, bx, by, (float) EDIT_ICON_U, (float) EDIT_ICON_V,
                    EDIT_ICON_SIZE, EDIT_ICON_SIZE, EDIT_ATLAS_W, EDIT_ATLAS_H);
            RenderSystem.setShaderColor(1f, 1f, 1f, fade);
            if (hovered) g.m_280557_(font, Component.m_237113_("Edit this dialog"), mouseX, mouseY);
        }
        y += LINE + 2;

        // ── Body (typewriter, word-wrapped) ─────────────────────────────
        for (FormattedCharSequence line : bodyLines) {
            g.m_280649_(font, line, textLeft, y, COLOR_BODY, shadow);
            y += LINE;
        }
        // Skip the rows not yet typed, so the answers start at the same y they will have once the
        // body is complete.
        y += (fullLines.size() - bodyLines.size()) * LINE;
        y += GAP / 2;

        // ── Answers (selection highlight, hover selects) ─────────────────
        answerHitboxes.clear();
        if (answersVisible) {
            for (int i = 0; i < layouts.size(); i++) {
                AnswerLayout al = layouts.get(i);
                boolean sel = (i == selected);
                int color = sel ? COLOR_SELECTED : COLOR_ANSWER;
                String prefix = (sel ? "➡ " : "  ") + (i + 1) + ". ";
                int blockTop = y;
                int textX = textLeft + al.indent;
                g.m_280614_(font, Component.m_237113_(prefix), textLeft, y, color, shadow);
                // The lead icon fills the leadW slot between the number prefix and the text.
                if (al.leadCode != null)
                    drawInlineIcon(g, al.leadCode, textLeft + al.indent - al.leadW, y, sel, fade);
                for (int l = 0; l < al.lines.size(); l++) {
                    FormattedCharSequence line = al.lines.get(l);
                    g.m_280649_(font, line, textX, y, color, shadow);
                    // The tail icon sits 2 px after the end of the last wrapped line.
                    if (al.tailCode != null && l == al.lines.size() - 1)
                        drawInlineIcon(g, al.tailCode, textX + font.m_92724_(line) + 2, y, sel, fade);
                    y += LINE;
                }
                int blockH = al.lines.size() * LINE;
                answerHitboxes.add(new int[]{textLeft, blockTop, textWidth, blockH});
                int[] hb = answerHitboxes.get(i);
                // Hover selects the answer. The edges are inclusive, so the bottom pixel of one
                // block is also the top pixel of the next, and the later answer wins here.
                if (mouseX >= hb[0] && mouseX <= hb[0] + hb[2]
                        && mouseY >= hb[1] && mouseY <= hb[1] + hb[3]) selected = i;
            }

            // Only a changed selection, whether from hover or the wheel, plays the sound.
            // applyContent resets soundSelected to 0 to match the reset selection.
            if (selected != soundSelected) { soundSelected = selected; playSelection(); }
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** Pre-laid-out answer (after stripping/resolving any leading or trailing /icon). */
    private static final class AnswerLayout {
        String leadCode, tailCode;
        int leadW, indent;
        java.util.List<FormattedCharSequence> lines;
    }

    /** Build the wrapped lines for one answer, accounting for leading/trailing inline icons. */
    private AnswerLayout buildAnswerLayout(Font font, String rawText, int index, int textWidth) {
        String leadCode = null, tailCode = null;
        java.util.regex.Matcher lead = LEAD_ICON.matcher(rawText);
        // The leading marker is stripped first and the trailing one is matched on what remains.
        // For example, "/coin Buy it /check" gives lead "coin", tail "check" and text "Buy it".
        if (lead.find()) { leadCode = lead.group(1); rawText = rawText.substring(lead.end()); }
        java.util.regex.Matcher tail = TAIL_ICON.matcher(rawText);
        if (tail.find()) { tailCode = tail.group(1); rawText = rawText.substring(0, tail.start()); }

        int leadW = 0;
        if (leadCode != null) {
            IconCodes.Icon ic = IconCodes.get(leadCode);
            // An unknown leading code is dropped, and no width is reserved for it. An unknown
            // trailing code is left to drawInlineIcon, which then draws nothing.
            if (ic != null) leadW = ic.w + 2; else leadCode = null;
        }
        // The indent is always measured with the "➡ " prefix, even for unselected rows drawn with
        // two spaces, so the wrapping does not change when the selection moves.
        int indent = font.m_92895_("➡ " + (index + 1) + ". ") + leadW;
        // Never wrap narrower than 8 px, even if a long prefix plus icon eats the whole text
        // width.
        int wrapW = Math.max(8, textWidth - indent);
        java.util.List<FormattedCharSequence> lines = font.m_92923_(legacy(rawText), wrapW);
        // An empty answer still gets one blank line, so it keeps a numbered row and a hitbox with
        // non-zero height.
        if (lines.isEmpty()) lines = java.util.Collections.singletonList(net.minecraft.util.FormattedCharSequence.f_13691_);

        AnswerLayout al = new AnswerLayout();
        al.leadCode = leadCode; al.tailCode = tailCode; al.leadW = leadW; al.indent = indent; al.lines = lines;
        return al;
    }

    /** Leading / trailing "/code" inline icon markers in answer text. */
    private static final java.util.regex.Pattern LEAD_ICON =
            java.util.regex.Pattern.compile("^\\s*/(\\w+)\\s+");
    private static final java.util.regex.Pattern TAIL_ICON =
            java.util.regex.Pattern.compile("\\s*/(\\w+)\\s*$");

    /** Draw one inline icon centered on the row. Returns the next x. */
    private int drawInlineIcon(GuiGraphics g, String code, int x, int y, boolean isSel, float fade) {
        IconCodes.Icon icon = IconCodes.get(code);
        if (icon == null) return x;
        IconCodes.Icon drawn = isSel ? icon.highlighted() : icon;
        // Centres the icon on an 11 px row, then lifts it 2 px. For example, a 9 px icon is drawn
        // at y - 1.
        int iconY = y + (LINE - drawn.h) / 2 - 2;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, fade);
        // Icon UVs are read against a 512×512 texture.
        g.m_280411_(IconCodes.TEXTURE, x, iconY, drawn.w, drawn.h,
                drawn.u, drawn.v, drawn.w, drawn.h, 512, 512);
        return x + drawn.w;
    }

    /** Skip the typewriter on interaction. Returns true if it was still typing. */
    private boolean skipIfTyping() {
        if (!fullyRevealed) { fullyRevealed = true; blabDone = true; stopBlab(); return true; }
        return false;
    }

    /** Mouse wheel scrolls the answer selection (wrapping). */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only scroll answers once the text is fully revealed.
        if (!fullyRevealed || answerTexts.isEmpty()) return true;
        // Wheel down moves to the next answer and wheel up to the previous, wrapping both ways.
        // With 3 answers, down from 2 goes to 0 and up from 0 goes to 2.
        if (delta < 0) selected = (selected + 1) % answerTexts.size();
        else if (delta > 0) selected = (selected - 1 + answerTexts.size()) % answerTexts.size();
        return true;
    }

    // ── Edit button ─────────────────────────────────────────────────────
    private static final ResourceLocation EDIT_ATLAS =
            new ResourceLocation("legendarynpc", "textures/gui/quest_menu.png");
    private static final int EDIT_ATLAS_W = 1024;
    private static final int EDIT_ATLAS_H = 512;
    private static final int EDIT_ICON_U = 40;
    private static final int EDIT_ICON_V = 331;
    private static final int EDIT_ICON_SIZE = 10;

    /** Show the ✏ edit button only for an editable dialog (creative + a real NPC). */
    private boolean canEdit() {
        net.minecraft.client.player.LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_7500_() && npcEntityId >= 0
                && screenId != null && !screenId.isEmpty();
    }

    /** Open the NPC editor on this dialog screen and come back to the conversation afterwards. */
    private void openEditor() {
        // The popup target and the return-to-dialog target are recorded before the request goes to
        // the server.
        NpcEditorScreen.openPopupOnLoad(screenId);
        NpcEditorScreen.returnToDialog(npcEntityId, screenId);
        ModNetwork.CHANNEL.sendToServer(new RequestOpenEditorPacket(npcEntityId));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Edit button next to the NPC name (creative only). Opens the editor without skipping typing.
        if (button == 0 && editButtonRect != null
                && mouseX >= editButtonRect[0] && mouseX < editButtonRect[0] + editButtonRect[2]
                && mouseY >= editButtonRect[1] && mouseY < editButtonRect[1] + editButtonRect[3]) {
            openEditor();
            return true;
        }
        // Click skips the typewriter first; ignore answer clicks until text is fully shown.
        if (skipIfTyping()) return true;
        // Only reached once the text is fully shown. The hitboxes come from the last frame that
        // drew answers.
        for (int i = 0; i < answerHitboxes.size(); i++) {
            int[] hb = answerHitboxes.get(i);
            if (mouseX >= hb[0] && mouseX <= hb[0] + hb[2]
                    && mouseY >= hb[1] && mouseY <= hb[1] + hb[3]) {
                confirm(i); return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Close silently — don't snap the text to finished (skipIfTyping not called).
            sendPick(-1);
            // Escape sends the -1 pick itself before clearing the screen.
            this.f_96541_.m_91152_(null);
            return true;
        }
        // Any other key finishes the typewriter instead of acting.
        if (skipIfTyping()) return true;

        // The quests keybind opens QuestScreen over this dialog.
        if (EditorKeybind.OPEN_QUESTS.m_90832_(keyCode, scanCode)) {
            // Finish the text and silence the blab before leaving, so that when the quest screen
            // returns here nothing replays.
            suppressAnimation = true;       // keep the panel fully visible, no fade-in
            fullyRevealed = true;           // content already finished
            blabDone = true;
            stopBlab();                     // no blab sound on the quest screen
            this.f_96541_.m_91152_(new QuestScreen(this));
            return true;
        }

        // 1-9 pick an answer slot directly (only once text is fully revealed).
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            // Keys 1-9 map to slots 0-8. Later slots can only be reached by wheel, hover, click or
            // Enter.
            int idx = keyCode - GLFW.GLFW_KEY_1; // 0-based
            // A digit past the last answer falls through to the Enter check and then to the
            // default handling.
            if (idx < answerTexts.size()) { confirm(idx); return true; }
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            confirm(selected); return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Play the selection sound on a new option with a random pitch. */
    private void playSelection() {
        // The pitch is spread evenly between 0.9 and 1.1.
        float pitch = 0.9f + (float)(Math.random() * 0.2f);
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(ModSounds.SELECTION.get(), pitch));
    }

    /** Confirm the currently-shown slot (maps to the real original index). */
    private void confirm(int shownIndex) {
        // Out-of-range slots are ignored. The shown slot is mapped through answerIndices to the
        // index the server expects.
        if (shownIndex < 0 || shownIndex >= answerIndices.size()) return;
        sendPick(answerIndices.get(shownIndex));
    }

    private void sendPick(int originalIndex) {
        ModNetwork.CHANNEL.sendToServer(new PickAnswerPacket(originalIndex));
    }

    @Override
    public void m_7379_() {
        // Switching to the quest screen keeps the conversation open: don't send PICK(-1).
        if (this.f_96541_ != null && this.f_96541_.f_91080_ instanceof QuestScreen) {
            // When the current screen is already a QuestScreen, the conversation stays open and no
            // pick is sent.
            return;
        }
        // Genuine dismissal: send PICK(-1).
        sendPick(-1);
        super.m_7379_();
    }
}
