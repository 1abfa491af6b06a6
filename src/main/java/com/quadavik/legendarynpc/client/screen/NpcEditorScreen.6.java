package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Editor screen whose views all read and write one NPC definition, held as the JSON text in
 * rawNpcJson.
 */
public class NpcEditorScreen extends Screen {
    private static final Gson GSON = new Gson();

    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }

    private int panelWidth;
    private int panelHeight;
    private final int entityId;
    private final String editingId;
    private NpcView npcView = NpcView.PRESETS;
    private String rawNpcJson = "{}";
    private String folderNotice = null;
    private long folderNoticeTime = 0L;
    private EditBox presetSearchBox = null;
    private int panelLeft;
    private int panelTop;
    private int bodyTop;
    private long savedFlashUntil = 0L;
    private final Map<String, String> textState = new LinkedHashMap<>();
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    private static List<EntityType<?>> modelTypes = null;
    private Entity modelPreviewEntity = null;
    private String modelPreviewId = "";

    private record AttrRow(AbstractWidget widget, int baseY) {}

    private record HelpSpot(int x, int y, String text) {}

    private final List<AttrRow> attrRows = new ArrayList<>();
    private final List<Integer> attrHelpBase = new ArrayList<>();

    private int attrHelpFrom = 0;

    private int attrScrollBottom = 0;

    private int attrColLeft = 0, attrColMid = 0, attrColRight = 0;

    private float attrScroll = 0f;

    private int onTimeCount = 0;

    /**
     * Draws the model picker: a dark box with a live preview of the entity type named by
     * appearance.model, its name above and a position counter below. The villager id is used when
     * no model has been chosen.
     */
    private void renderModelPicker(GuiGraphics g, int mouseX, int mouseY) {
        int[] pk = modelPickerBounds();
        if (pk == null || this.f_96541_ == null || this.f_96541_.f_91073_ == null) return;
        String currentId = (String) this.textState.getOrDefault("appearance.model", "minecraft:villager");
        int cx = pk[0] + pk[2] / 2;
        int boxTop = pk[1] + 22;
        int boxBottom = modelBoxBottom(pk);
        int boxH = boxBottom - boxTop;
        int hw = pickerHalfWidth(pk);
        g.m_280509_(cx - hw, boxTop, cx + hw, boxBottom, 0x50000000);
        // The player model returns early, so the arms label is drawn where the counter would
        // otherwise go.
        if ("minecraft:player".equals(currentId)) {
            renderPlayerPickerPreview(g, mouseX, mouseY, cx, boxTop, boxBottom, boxH, hw);
            String pname2 = "Player";
            g.m_280056_(this.f_96547_, pname2, cx - this.f_96547_.m_92895_(pname2) / 2, boxTop + 3, 16777215, false);
            String arms = ((Boolean) this.boolState.getOrDefault("appearance.slim", false)).booleanValue() ? "Slim arms" : "Normal arms";
            g.m_280056_(this.f_96547_, arms, cx - this.f_96547_.m_92895_(arms) / 2, boxBottom + 3, 10132133, false);
            return;
        }
        EntityType<?> type = null;
        // An id that is not a valid resource location throws here and is shown as "Unknown model"
        // instead of breaking the frame.
        try { type = (EntityType)ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(currentId)); } catch (Exception ignored) {}
        if (type != null) {
            // The preview entity is cached and rebuilt only when the model id changes. A failed
            // creation leaves it null, so creation is tried again on the next frame.
            if (this.modelPreviewEntity == null || !currentId.equals(this.modelPreviewId)) {
                this.modelPreviewId = currentId;
                try { this.modelPreviewEntity = type.m_20615_(this.f_96541_.f_91073_); }
                catch (Throwable t) { this.modelPreviewEntity = null; }
            }
            if (this.modelPreviewEntity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity)this.modelPreviewEntity;
                // The model is scaled to fit both the box height (less 20 px) and a 150 px width,
                // then shrunk to 70% with a floor of 8. For example, with boxH 200 and a 2.0 high,
                // 0.6 wide type: byHeight 90, byWidth 250, scale 63, modelPx 126. That leaves free
                // (180 - 126) / 2 = 27, so the feet sit 37 px above boxBottom.
                float bbH = Math.max(0.4f, type.m_20679_());
                float byHeight = (boxH - 20) / bbH;
                float byWidth = 150.0f / Math.max(0.4f, type.m_20678_());
                int scale = Math.max(8, (int)(Math.min(byHeight, byWidth) * 0.7f));
                int modelPx = Math.round(bbH * scale);
                int free = Math.max(0, (boxH - 20 - modelPx) / 2);
                int feet = boxBottom - 10 - free;
                // The look target sits 14 px below the top of the model, so the preview turns
                // toward the mouse from roughly head height.
                int eyeY = feet - modelPx + 14;
                g.m_280588_(cx - hw, boxTop, cx + hw, boxBottom);
                InventoryScreen.m_274545_(g, cx, feet, scale,
                    (float)(cx - mouseX), (float)(eyeY - mouseY), living);
                g.m_280618_();
            } else {
                String nop = "No preview";
                g.m_280056_(this.f_96547_, nop, cx - this.f_96547_.m_92895_(nop) / 2, boxTop + boxH / 2, 6316138, false);
            }
            String pname = type.m_20676_().getString();
            g.m_280056_(this.f_96547_, pname, cx - this.f_96547_.m_92895_(pname) / 2, boxTop + 3, 16777215, false);
        } else {
            String unknown = "Unknown model";
            g.m_280056_(this.f_96547_, unknown, cx - this.f_96547_.m_92895_(unknown) / 2, boxTop + boxH / 2, -2271915, false);
        }
        List<EntityType<?>> all = modelTypes();
        int idx = indexOfModel(currentId, all);
        // An id that is not in the model list shows the raw id instead of a position.
        String counter = (idx < 0) ? currentId : (String.valueOf(idx + 1) + " / " + all.size());
        g.m_280056_(this.f_96547_, counter, cx - this.f_96547_.m_92895_(counter) / 2, boxBottom + 3, 10132133, false);
    }

    /**
     * Returns the position of the type whose registry key matches id as a string, or -1 when none
     * does.
     */
    private int indexOfModel(String id, List<EntityType<?>> all) {
        for (int i = 0; i < all.size(); i++) {
            if (id.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(all.get(i)))))
                return i;
        }
        return -1;
    }

    /**
     * Records each widget added since child index from, together with its current y as the
     * unscrolled base. Call it after the last scrolling widget is added and before any fixed
     * widget, or the fixed one will scroll too.
     */
    private void trackAttrWidgets(int from) {
        java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> kids = this.m_6702_();
        for (int i = from; i < kids.size(); i++) {
            if (kids.get(i) instanceof AbstractWidget) {
                AbstractWidget w = (AbstractWidget)kids.get(i);
                this.attrRows.add(new AttrRow(w, w.m_252907_()));
            }
        }
    }

    /**
     * Lowest bottom edge of the tracked widgets at scroll 0, or bodyTop when none are tracked.
     */
    private int attrContentBottom() {
        int bottom = this.bodyTop;
        for (AttrRow r : this.attrRows)
            bottom = Math.max(bottom, r.baseY() + r.widget().m_93694_());
        return bottom;
    }

    /**
     * Builds the three attribute columns. Every widget and help spot added between startChildren
     * and trackAttrWidgets scrolls. The Back button is added afterwards, so it stays fixed.
     */
    private void initAttributesView() {
        this.presetSearchBox = null;
        this.attrRows.clear();
        // Help spots from this index onward belong to this view, so their base y values can be
        // saved for scrolling.
        this.attrHelpFrom = this.helpSpots.size();
        this.attrHelpBase.clear();
        int startChildren = this.m_6702_().size();

        int ncols = 3;
        int colGap = 12;
        // Columns are at least 150 wide. For example, with panelWidth 520: colW (520 - 16 - 24) /
        // 3 = 160, valW 78, togW 160.
        int colW = Math.max(150, (this.panelWidth - 16 - colGap * (ncols - 1)) / ncols);
        int togW = Math.min(174, colW);
        int valW = Math.max(60, colW - 82);

        int col1X = this.panelLeft + 8, col1LabelW = 78, col1FieldX = col1X + col1LabelW;
        int y = this.bodyTop + 20;
        this.addTextField("attributes.max_health", "Max Health", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.roam_speed", "Move Speed", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.roam_radius", "Roam Radius", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.follow_radius", "Follow Rad.", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.attack_damage", "Atk Damage", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.hitbox_width", "Hitbox W", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.hitbox_height", "Hitbox H", col1X, col1FieldX, y, valW); y += 20;
        this.addTextField("attributes.step_height", "Step Height", col1X, col1FieldX, y, valW); y += 24;
        this.addTextField("attributes.max_head_yaw", "Head Turn", col1X, col1FieldX, y, valW); y += 24;
        this.addToggle("attributes.vulnerable", "Vulnerable", col1X, y, togW); y += 17;
        this.addToggle("attributes.looks_at_player", "Looks at player", col1X, y, togW); y += 17;
        this.addToggle("attributes.invisible", "Invisible", col1X, y, togW); y += 17;
        this.addToggle("attributes.untargetable", "Untargetable", col1X, y, togW); y += 20;
        JsonArray hiddenIf = this.currentHiddenIf();
        // The button captures the array read at build time. The sub-screen edits that array and
        // returns through applyHiddenIfLocally, which rebuilds this view with a fresh count.
        Button hiddenBtn = this.m_142416_(Button.m_253074_(
            Component.m_237113_("Hidden if  (" + hiddenIf.size() + ")"),
            b -> Minecraft.m_91087_().m_91152_(
                new HiddenIfEditorScreen(this, this.entityId, this.editingId, hiddenIf))
        ).m_252987_(col1X, y, togW, 18).m_253136_());
        hiddenBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_("Per player conditions. When they all pass, that player does not see the NPC at all. Creative and spectator always see it.")));

        y += 22;
        JsonArray animSounds = this.currentAnimationSounds();
        Button soundsBtn = this.m_142416_(Button.m_253074_(
            Component.m_237113_("Anim sounds  (" + animSounds.size() + ")"),
            b -> Minecraft.m_91087_().m_91152_(
                new AnimationSoundsEditorScreen(this, this.entityId, this.editingId, animSounds))
        ).m_252987_(col1X, y, togW, 18).m_253136_());
        soundsBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_("Sounds repeated while an animation plays, for example footsteps on the walk animation.")));
        y += 22;

        int col2X = col1X + colW + colGap, col2LabelW = 78, col2FieldX = col2X + col2LabelW;
        this.attrColLeft = col1X; this.attrColMid = col2X;
        int y2 = this.bodyTop + 20;
        this.addTextField("attributes.avoid_entity", "Avoid", col2X, col2FieldX, y2, valW); y2 += 20;
        this.addTextField("attributes.avoid_distance", "Avoid Dist.", col2X, col2FieldX, y2, valW); y2 += 20;
        this.addTextField("attributes.attack_targets", "Atk Targets", col2X, col2FieldX, y2, valW); y2 += 20;
        this.addTextField("attributes.chase_speed", "Chase Speed", col2X, col2FieldX, y2, valW); y2 += 20;
        this.addTextField("attributes.roam_interval", "Roam Pause", col2X, col2FieldX, y2, valW); y2 += 24;
        this.addToggle("attributes.roam", "Roam", col2X, y2, togW); y2 += 17;
        this.addToggle("attributes.follow", "Follow player", col2X, y2, togW); y2 += 17;
        this.addToggle("attributes.hostile", "Hostile", col2X, y2, togW); y2 += 17;
        this.addToggle("attributes.panic_on_hurt", "Panic when hurt", col2X, y2, togW); y2 += 17;
        this.addToggle("attributes.retaliate", "Fight back when hurt", col2X, y2, togW); y2 += 17;
        this.addToggle("attributes.avoid_sun", "Avoid sunlight", col2X, y2, togW); y2 += 17;

        int col3X = col2X + colW + colGap; this.attrColRight = col3X;
        int y3 = this.bodyTop + 20;
        this.addToggle("attributes.movable", "Movable", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.gravity", "Gravity", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.climb_ladders", "Climb ladders", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.swim", "Swim", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.avoid_water", "Avoid water", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.open_doors", "Open doors", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.break_doors", "Break doors", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.look_around", "Look around", col3X, y3, togW); y3 += 17;
        this.addToggle("attributes.lock_body", "Lock body", col3X, y3, togW); y3 += 17;

        // Remember the unscrolled positions of everything added above so layoutAttrScroll can offset them
        this.trackAttrWidgets(startChildren);
        for (int i = this.attrHelpFrom; i < this.helpSpots.size(); ++i)
            this.attrHelpBase.add(this.helpSpots.get(i).y());

        int backY = this.panelTop + this.panelHeight - 26;
        // The scroll area ends 6 px above the fixed Back row.
        this.attrScrollBottom = backY - 6;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> {
            // State is captured before the view switch so values typed here survive the rebuild.
            this.captureState(); this.npcView = NpcView.PROPERTIES; this.m_232761_();
        }).m_252987_(col1X, backY, 58, 18).m_253136_());
    }

    /**
     * Applies attrScroll to the tracked widgets and help spots. It runs from the saved base
     * positions, so repeated calls never accumulate an offset.
     */
    private void layoutAttrScroll() {
        int top = this.bodyTop + 16;
        // Before the attributes view has been built, attrScrollBottom is 0, and a bottom 32 px
        // above the panel edge is used.
        int bottom = this.attrScrollBottom > 0 ? this.attrScrollBottom : this.panelTop + this.panelHeight - 32;
        int max = Math.max(0, this.attrContentBottom() - bottom);
        // Scroll is clamped to [0, max]. For example, content ending at 400 with the area ending
        // at 350 allows up to 50. Content that fits gives max 0, which pins the scroll at 0.
        this.attrScroll = Math.max(0f, Math.min(max, this.attrScroll));
        int off = Math.round(this.attrScroll);

        // Widgets only partly inside the scroll area are hidden
        for (AttrRow r : this.attrRows) {
            AbstractWidget w = r.widget();
            w.m_253211_(r.baseY() - off);
            w.f_93624_ = w.m_252907_() >= top
                && (w.m_252907_() + w.m_93694_()) <= bottom;
        }

        // Help spots outside the scroll area are moved off screen
        for (int i = 0; i < this.attrHelpBase.size(); ++i) {
            int idx = this.attrHelpFrom + i;
            // Stops if the help spot list has shrunk since the bases were recorded.
            if (idx >= this.helpSpots.size()) break;
            HelpSpot h = this.helpSpots.get(idx);
            int ny = this.attrHelpBase.get(i) - off;
            boolean vis = ny >= top && ny <= bottom;
            // Only the top y of a help spot is tested. Hidden spots are parked at -1000 rather
            // than removed, so their indices stay aligned with attrHelpBase.
            this.helpSpots.set(idx, new HelpSpot(h.x(), vis ? ny : -1000, h.text()));
        }
    }

    /**
     * The folder path is fixed when the button is made, from editingId under
     * config/legendarynpc/npcs.
     */
    private void addOpenFolderButton(int x, int y) {
        final File folder = FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("npcs")
            .resolve(this.editingId).toFile();
        Button b = Button.m_253074_(Component.m_237113_("Folder"), btn -> {
            if (folder.isDirectory()) {
                Util.m_137581_().m_137644_(folder);
            } else {
                // A missing folder shows a timed notice, and any saved flash is cleared at the
                // same moment.
                this.savedFlashUntil = 0L;
                this.folderNotice = "No folder for " + this.editingId;
                this.folderNoticeTime = System.currentTimeMillis();
            }
        }).m_252987_(x, y, 58, 18).m_253136_();
        b.m_257544_(Tooltip.m_257550_(Component.m_237113_(Minecraft.m_91087_().m_91091_()
            ? "Open config/legendarynpc/npcs/" + this.editingId
            : "Opens the folder on this computer. On a server the real files are remote.")));
        this.m_142416_(b);
    }

    private final List<HelpSpot> helpSpots = new ArrayList<>();

    /**
     * Unparseable or empty JSON gives an empty array, so callers can always read size().
     */
    private JsonArray currentHiddenIf() {
        JsonObject root;
        try { root = GSON.fromJson(this.rawNpcJson, JsonObject.class); } catch (JsonParseException ignored) { root = null; }
        if (root == null) return new JsonArray();
        JsonObject attr = childObject(root, "attributes");
        return attr.has("hidden_if") && attr.get("hidden_if").isJsonArray()
            ? attr.getAsJsonArray("hidden_if") : new JsonArray();
    }

    private JsonArray currentAnimationSounds() {
        JsonObject root;
        try { root = GSON.fromJson(this.rawNpcJson, JsonObject.class); } catch (JsonParseException ignored) { root = null; }
        return root != null && root.has("animation_sounds") && root.get("animation_sounds").isJsonArray()
            ? root.getAsJsonArray("animation_sounds") : new JsonArray();
    }

    /**
     * A null or empty list removes the key rather than storing an empty array. The screen is then
     * rebuilt so button counts pick up the change.
     */
    void applyAnimationSoundsLocally(JsonArray animSounds) {
        JsonObject root;
        try { root = GSON.fromJson(this.rawNpcJson, JsonObject.class); } catch (JsonParseException ignored) { root = null; }
        if (root == null) root = new JsonObject();
        if (animSounds == null || animSounds.isEmpty()) {
            root.remove("animation_sounds");
        } else {
            root.add("animation_sounds", animSounds);
        }
        this.rawNpcJson = GSON.toJson(root);
        this.m_232761_();
    }

    void applyHiddenIfLocally(JsonArray hiddenIf) {
        JsonObject root;
        try { root = GSON.fromJson(this.rawNpcJson, JsonObject.class); } catch (JsonParseException ignored) { root = null; }
        if (root == null) root = new JsonObject();
        JsonObject attr = childObject(root, "attributes");
        if (hiddenIf == null || hiddenIf.isEmpty()) {
            attr.remove("hidden_if");
        } else {
            attr.add("hidden_if", hiddenIf);
        }
        // attr is put back under root, so the change is written whether or not it was already
        // attached.
        root.add("attributes", attr);
        this.rawNpcJson = GSON.toJson(root);
        this.m_232761_();
    }

    /**
     * Never works on a null root. Unparseable JSON is treated as an empty object.
     */
    private JsonObject triggersObject() {
        JsonObject root;
        try { root = GSON.fromJson(this.rawNpcJson, JsonObject.class); } catch (JsonParseException ignored) { root = null; }
        if (root == null) root = new JsonObject();
        return childObject(root, "triggers");
    }

    private void initTriggersView() {
        this.presetSearchBox = null;
        int col1X = this.panelLeft + 8;
        int y = this.bodyTop + 30;
        JsonObject triggers = this.triggersObject();
        // Each row is key, label and tooltip text. The actions array is captured per row for its
        // editor.
        for (String[] row : TRIGGER_KEYS) {
            final String key = row[0], label = row[1];
            JsonArray actions = triggers.has(key) && triggers.get(key).isJsonArray()
                ? triggers.getAsJsonArray(key) : new JsonArray();
            int count = actions.size();
            Button eb = this.m_142416_(Button.m_253074_(
                Component.m_237113_(label + "  (" + count + ")"),
                b -> Minecraft.m_91087_().m_91152_(
                    new TriggerEditorScreen(this, this.entityId, this.editingId, key, label, actions))
            ).m_252987_(col1X, y, 240, 18).m_253136_());
            eb.m_257544_(Tooltip.m_257550_(Component.m_237113_(row[2])));
            y += 22;
        }
        y += 10;

        JsonObject prox = childObject(triggers, "on_proximity");
        // Defaults when absent: radius 6 and cooldown 100.
        this.textState.put("triggers.on_proximity.radius",
            num(prox, "radius", "6"));
        this.textState.put("triggers.on_proximity.cooldown",
            num(prox, "cooldown", "100"));

        // Refire defaults to on when the key is absent
        this.boolState.put("triggers.on_proximity.refire",
            !prox.has("refire") || NpcEditorScreen.flag(prox, "refire"));
        this.boolState.put("triggers.on_proximity.repeat", NpcEditorScreen.flag(prox, "repeat"));
        this.addTextField("triggers.on_proximity.radius", "Prox. radius", col1X, col1X + 90, y, 100);
        y += 20;
        this.addTextField("triggers.on_proximity.cooldown", "Prox. cooldown", col1X, col1X + 90, y, 100);
        y += 20;
        this.addToggle("triggers.on_proximity.refire", "Proximity refires", col1X, y, 118);
        this.addToggle("triggers.on_proximity.repeat", "Repeat inside", col1X + 122, y, 118);
        y += 24;
        JsonArray proxDo = prox.has("do") && prox.get("do").isJsonArray()
            ? prox.getAsJsonArray("do") : new JsonArray();
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("On proximity  (" + proxDo.size() + ")"),
            b -> Minecraft.m_91087_().m_91152_(
                new TriggerEditorScreen(this, this.entityId, this.editingId,
                    "on_proximity.do", "On proximity", proxDo))
        ).m_252987_(col1X, y, 240, 18).m_253136_());
        y += 28;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> this.saveProximity())
            .m_252987_(col1X, y, 58, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> {
            this.npcView = NpcView.PROPERTIES; this.m_232761_();
        }).m_252987_(col1X + 62, y, 58, 18).m_253136_());
        this.addOpenFolderButton(col1X + 124, y);

        int col2X = this.panelLeft + 270;
        int oy = this.bodyTop + 30;
        JsonArray onTime = triggers.has("on_time") && triggers.get("on_time").isJsonArray()
            ? triggers.getAsJsonArray("on_time") : new JsonArray();
        // Number of on_time rows drawn, kept for later use.
        this.onTimeCount = onTime.size();
        for (int i = 0; i < onTime.size(); ++i) {
            // A copy of i is needed because the button lambdas must capture a final value.
            final int index = i;
            JsonObject ot = onTime.get(i).isJsonObject() ? onTime.get(i).getAsJsonObject() : new JsonObject();
            // Entries without "at" show 13000. An entry that is not an object is read as empty.
            String at = ot.has("at") ? ot.get("at").getAsString() : "13000";
            this.textState.put("triggers.on_time." + i + ".at", at);
            this.addTextField("triggers.on_time." + i + ".at", "Tick", col2X, col2X + 28, oy, 50);
            EditBox box = this.textFields.get("triggers.on_time." + i + ".at");
            if (box != null) {
                box.m_257544_(Tooltip.m_257550_(Component.m_237113_("Fires once per day cycle when world time reaches this tick (0-23999). 0 sunrise, 6000 noon, 12000 sunset, 13000 night (beds usable), 18000 midnight, 23000 dawn. Runs without a player: command uses the NPC as @s, player-only actions are skipped.")));
            }
            JsonArray acts = ot.has("do") && ot.get("do").isJsonArray()
                ? ot.getAsJsonArray("do") : new JsonArray();
            this.m_142416_(Button.m_253074_(
                Component.m_237113_("Actions  (" + acts.size() + ")"),
                b -> Minecraft.m_91087_().m_91152_(
                    new TriggerEditorScreen(this, this.entityId, this.editingId,
                        "on_time." + index + ".do", "On time " + at, acts))
            ).m_252987_(col2X + 82, oy, 116, 18).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("X"), b -> this.removeOnTime(index))
                .m_252987_(col2X + 202, oy, 18, 18).m_253136_());
            oy += 22;
        }
        Button addOnTimeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("+ On time"), b -> this.addOnTime())
            .m_252987_(col2X, oy, 220, 18).m_253136_());
        addOnTimeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_("Fires once per day cycle when world time reaches this tick (0-23999). 0 sunrise, 6000 noon, 12000 sunset, 13000 night (beds usable), 18000 midnight, 23000 dawn. Runs without a player: command uses the NPC as @s, player-only actions are skipped.")));
    }
}
