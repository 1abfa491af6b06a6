package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.entity.NpcEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Editor screen for an NPC's definition: presets, properties, attributes, triggers and routines. */
public class NpcEditorScreen extends Screen {
    private static final Gson GSON = new Gson();

    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }

    private int panelWidth;
    private int panelHeight;

    private final int entityId;
    private final String editingId;
    // Preview entity for the model picker, kept separate from npcPreviewEntity.
    private NpcEntity modelPreviewNpc;
    private NpcView npcView = NpcView.PRESETS;
    private String rawNpcJson = "{}";
    private EditBox presetSearchBox = null;
    private float presetScroll = 0f;
    private float categoryScroll = 0f;
    private final List<Button> presetButtons = new ArrayList<>();
    private final List<String> presetButtonIds = new ArrayList<>();
    private final List<Button> categoryButtons = new ArrayList<>();
    private String npcPreviewId = null;
    private static final net.minecraft.world.entity.EquipmentSlot[] GEAR_SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.OFFHAND,
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET};
    private NpcEntity npcPreviewEntity = null;
    private EditBox createNameBox;
    private String createName = "";
    private int panelLeft, panelTop, bodyTop;

    private final Map<String, String> textState = new LinkedHashMap<>();
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    private int npcPickerLeft = -1;
    private static List<EntityType<?>> modelTypes = null;
    private Entity modelPreviewEntity = null;
    private EditBox modelSearchBox = null;
    private String modelQuery = "";
    private final List<HelpSpot> helpSpots = new ArrayList<>();

    private void renderPresetPreview(GuiGraphics g, int mouseX, int mouseY) {
        int y0 = bodyTop + 8;
        int viewH = presetListViewHeight();
        // Preset list scrollbar, right of the list.
        int listRight = presetListRight();
        // Two preset buttons share a row, so the count rounds up: 5 buttons make 3 rows, or 66px
        // of content at 22px per row.
        int rows = (presetButtons.size() + 1) / 2;
        int maxScroll = Math.max(0, rows * 22 - viewH);
        if (maxScroll > 0) {
            // The thumb height is the visible fraction of the track, never under 10px. With viewH
            // 110 and 10 rows (220px), the thumb is 110*110/220 = 55px.
            int barH = Math.max(10, viewH * viewH / (rows * 22));
            // This maps presetScroll in 0..maxScroll onto the free track. The division is only
            // reached when maxScroll > 0.
            int barY = y0 + Math.round((viewH - barH) * (presetScroll / maxScroll));
            g.m_280509_(listRight + 2, y0, listRight + 4, y0 + viewH, 0xFF23233A);
            g.m_280509_(listRight + 2, barY, listRight + 4, barY + barH, 0xFF555577);
        }
        // Category column scrollbar, right of the category column.
        int catRows = categoryButtons.size();
        // The category column uses one button per row, unlike the two-per-row preset list.
        int maxCatScroll = Math.max(0, catRows * 22 - viewH);
        if (maxCatScroll > 0) {
            int catRight = panelLeft + 8 + presetColumnWidth();
            int barH = Math.max(10, viewH * viewH / (catRows * 22));
            int barY = y0 + Math.round((viewH - barH) * (categoryScroll / maxCatScroll));
            g.m_280509_(catRight + 1, y0, catRight + 3, y0 + viewH, 0xFF23233A);
            g.m_280509_(catRight + 1, barY, catRight + 3, barY + barH, 0xFF555577);
        }
        int prevW = Math.min(presetPreviewWidth(), panelLeft + panelWidth - 8 - (listRight + 14));
        int prevH = previewBoxHeight();
        // Below 60px in either direction the box and model are skipped entirely, and so is the
        // hover lookup.
        if (prevW < 60 || prevH < 60) return;
        int prevLeft = listRight + 14;
        int prevTop = y0;
        int prevRight = prevLeft + prevW;
        int prevBottom = prevTop + prevH;
        g.m_280509_(prevLeft, prevTop, prevRight, prevBottom, 0x60000000);
        // Preview the hovered preset, else the one being edited; gear follows the previewed preset.
        npcPreviewId = editingId;
        for (int i = 0; i < presetButtons.size(); i++) {
            // The first matching button wins; its id sits at the same index in presetButtonIds.
            if (presetButtons.get(i).f_93624_ && presetButtons.get(i).m_198029_()) { npcPreviewId = presetButtonIds.get(i); break; }
        }
        // Without a client world no preview entity can be made, so nothing past this point is
        // drawn.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return;
        // The entity is created once and then reused across frames and presets.
        if (npcPreviewEntity == null) {
            npcPreviewEntity = new NpcEntity(com.quadavik.legendarynpc.registry.ModEntities.NPC.get(), f_96541_.f_91073_);
        }
        // The definition is only reassigned when the previewed id actually changes.
        if (!npcPreviewId.equals(npcPreviewEntity.getDefinitionId())) npcPreviewEntity.setDefinitionId(npcPreviewId);
        for (int i = 0; i < GEAR_SLOTS.length; i++) {
            npcPreviewEntity.m_8061_(GEAR_SLOTS[i], previewItem(gearFieldValue(npcPreviewId, i)));
        }
        // Fit by the proxy model's height and width, so wide proxies don't overflow;
        // 0.75x keeps a little headroom.
        float bbH = 1.95f, bbW = 0.6f;
        com.quadavik.legendarynpc.config.NpcDefinition previewDef = com.quadavik.legendarynpc.config.NpcDefinitionManager.get(npcPreviewId);
        // An empty or player model keeps the 1.95 x 0.6 default box.
        if (previewDef != null && previewDef.appearance != null && previewDef.appearance.model != null
                && !previewDef.appearance.model.isEmpty() && !previewDef.appearance.model.equals("minecraft:player")) {
            // An invalid id throws while building the ResourceLocation, and the default box is
            // kept.
            try {
                net.minecraft.world.entity.EntityType<?> proxyType = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation(previewDef.appearance.model));
                if (proxyType != null) { bbH = proxyType.m_20679_(); bbW = proxyType.m_20678_(); }
            } catch (Exception ignored) {}
        }
        int cx = (prevLeft + prevRight) / 2;
        // Width is floored at 0.4 so thin models don't blow up the ratio, and scale never drops
        // under 8. For prevH 200, prevW 160 and the default box: min(166/1.95, 140/0.6) = 85.1,
        // times 0.75 gives 63.
        int scale = Math.max(8, (int) (Math.min((prevH - 34) / bbH, (prevW - 20) / Math.max(0.4f, bbW)) * 0.75f));
        int modelPx = Math.round(bbH * scale);
        // The feet sit 14px above the bottom, raised by half the unused height. At scale 63,
        // modelPx is 123 and (166-123)/2 = 21, so cy = bottom-35.
        int cy = prevBottom - 14 - Math.max(0, (prevH - 34 - modelPx) / 2);
        g.m_280588_(prevLeft, prevTop, prevRight, prevBottom);
        g.m_280168_().m_85836_();
        // This offset grows with the scaled model width past 30px and is never negative.
        g.m_280168_().m_85837_(0, 0, Math.max(0.0, (double) (bbW * scale) - 30));
        InventoryScreen.m_274545_(g, cx, cy, scale, (float) (cx - mouseX), (float) (cy - modelPx + 14 - mouseY), npcPreviewEntity);

        g.m_280168_().m_85849_();
        g.m_280618_();
        // Previewed preset id, centered at the top of the box.
        g.m_280056_(f_96547_, npcPreviewId, cx - f_96547_.m_92895_(npcPreviewId) / 2, prevTop + 4, 0xC0C0C0, false);
    }

    private void initCreateView() {
        presetSearchBox = null;
        int x = panelLeft + 8, y = bodyTop + 30;
        createNameBox = new EditBox(f_96547_, x + 50, y, 180, 18, Component.m_237113_("Name"));
        createNameBox.m_94199_(64);
        createNameBox.m_94144_(createName);
        m_142416_(createNameBox);
        m_142416_(Button.m_253074_(Component.m_237113_("Create"), b -> {
            // The name is saved before the blank check so a rebuilt view refills the box.
            createName = createNameBox.m_94155_();
            // Blank or whitespace-only names are never sent.
            if (!createName.trim().isEmpty()) {
                com.quadavik.legendarynpc.network.ModNetwork.CHANNEL.sendToServer(
                        new com.quadavik.legendarynpc.network.CreateNpcTemplatePacket(entityId, createName));
            }
        }).m_252987_(x, y + 28, 80, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> { createName = ""; npcView = NpcView.PRESETS; m_232761_(); })
                .m_252987_(x + 84, y + 28, 80, 20).m_253136_());
    }

    private void switchPreset(String preset) {
        com.quadavik.legendarynpc.network.ModNetwork.CHANNEL.sendToServer(new com.quadavik.legendarynpc.network.SetNpcDefinitionPacket(entityId, preset));
    }

    private void initNpcTab() {
        presetSearchBox = null;
        // Three columns when the panel is wide enough, else two.
        int leftX = panelLeft + 8;
        int fieldX = leftX + 62;
        // At 720px and wider, the fields and middle labels get extra width.
        int fieldW = panelWidth >= 720 ? 110 : 100;
        int y = bodyTop + 6;
        int right = panelLeft + panelWidth - 68;
        int midX = fieldX + fieldW + 18;
        int midLabelW = panelWidth >= 720 ? 70 : 58;
        int midFieldX = midX + midLabelW;
        // This reserves 200px for the picker plus a 16px gap. If fewer than 80px remain for the
        // middle column, the layout falls back to two columns.
        int midFieldW = Math.min(130, right - 200 - 16 - midFieldX);
        boolean wide = midFieldW >= 80;
        // In the two-column layout the picker starts a fixed 200px into the panel.
        npcPickerLeft = wide ? midFieldX + midFieldW + 16 : panelLeft + 200;
        // Cap the picker column at 320px and give the middle column the slack.
        if (wide && right - npcPickerLeft > 320) { npcPickerLeft = right - 320; midFieldW = Math.min(170, npcPickerLeft - 16 - midFieldX); }

        addTextField("name", "Name", leftX, fieldX, y, fieldW - 22); // eye button takes 22px
        addVisibilityEye("name_hidden", "name", fieldX + fieldW - 8, y);
        y += 20;
        addTextField("title", "Title", leftX, fieldX, y, fieldW - 22);
        addVisibilityEye("title_hidden", "title", fieldX + fieldW - 8, y);
        y += 20;
        addTextField("category", "Category", leftX, fieldX, y, fieldW);
        y += 20;
        addTextField("sign", "Sign", leftX, fieldX, y, fieldW);
        y += 20;
        // In the two-column layout the model fields continue down the left column from the current
        // y.
        int mx = wide ? midX : leftX, mfx = wide ? midFieldX : fieldX, mfw = wide ? midFieldW : fieldW;
        int my = wide ? bodyTop + 6 : y;
        addTextField("appearance.model", "Model", mx, mfx, my, mfw); my += 20;
        addTextField("appearance.skin", "Skin", mx, mfx, my, mfw); my += 20;
        addTextField("appearance.animation", "Animation", mx, mfx, my, mfw); my += 20;
        addTextField("appearance.walk_animation", "Walk anim", mx, mfx, my, mfw); my += 20;
        addTextField("appearance.animation_controller", "Controller", mx, mfx, my, mfw); my += 20;
        addTextField("appearance.nbt", "Model NBT", mx, mfx, my, mfw); my += 20;
        // The left column resumes below the stacked model fields only when they were placed there.
        if (!wide) y = my;
        addTextField("appearance.scale", "Scale", leftX, fieldX, y, fieldW); y += 20;
        addTextField("marker_offset", "Marker Off.", leftX, fieldX, y, fieldW); y += 20;
        addTextField("name_offset", "Name Off.", leftX, fieldX, y, fieldW); y += 24;
        initModelPicker();

        int ty = y;
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(leftX, ty, 58, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> { npcView = NpcView.PRESETS; captureState(); m_232761_(); })
                .m_252987_(leftX + 62, ty, 58, 18).m_253136_());
        ty += 22;
        m_142416_(Button.m_253074_(Component.m_237113_("Attributes"), b -> {
            captureState(); npcView = NpcView.ATTRIBUTES; m_232761_();
        }).m_252987_(leftX, ty, 88, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Triggers"), b -> {
            npcView = NpcView.TRIGGERS; captureState(); m_232761_();
        }).m_252987_(leftX + 92, ty, 68, 18).m_253136_());
        addOpenFolderButton(leftX + 164, ty);
        Button routineBtn = m_142416_(Button.m_253074_(Component.m_237113_("Routine"), b -> {
            captureState();
            // Open on the route tool's routine when the tool is working on this NPC.
            int toolRoutine = com.quadavik.legendarynpc.client.NpcRouteOverlay.entityId() == entityId
                    ? com.quadavik.legendarynpc.client.NpcRouteOverlay.editIndex() : -1;
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new RoutineEditorScreen(this, entityId, editingId, currentRoutines(), toolRoutine));
        }).m_252987_(leftX + 226, ty, 62, 18).m_253136_());
        routineBtn.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(
                "Waypoint routes the NPC walks along, with optional day/night windows. Place points in the world with the moving tool (V for route mode).")));
    }

    private JsonArray currentRoutines() {
        JsonObject root;
        // Empty or malformed JSON yields a new empty array. Each call parses a fresh copy, so
        // changing the result leaves rawNpcJson untouched.
        try { root = GSON.fromJson(rawNpcJson, JsonObject.class); }
        catch (JsonParseException e) { root = null; }
        return root != null && root.has("routines") && root.get("routines").isJsonArray()
                ? root.getAsJsonArray("routines") : new JsonArray();
    }

    /** Folds routines into the local NPC JSON copy and rebuilds the screen. */
    void applyRoutinesLocally(JsonArray routines) {
        JsonObject root;
        try { root = GSON.fromJson(rawNpcJson, JsonObject.class); }
        catch (JsonParseException e) { root = null; }
        // Unparseable JSON is replaced by a fresh object, so its other content is lost here.
        if (root == null) root = new JsonObject();
        // A null or empty list removes the key instead of storing [].
        if (routines == null || routines.isEmpty()) root.remove("routines");
        else root.add("routines", routines);
        rawNpcJson = GSON.toJson(root);
        m_232761_();
    }

    private List<EntityType<?>> modelTypes() {
        // The cache is static, so it is built once and shared by every editor screen. MISC types
        // are left out, except the one type that is added explicitly. Entries are sorted by
        // registry id.
        if (modelTypes == null) {
            modelTypes = new ArrayList<>();
            for (EntityType<?> type : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES) {
                if (type == EntityType.f_20532_) { modelTypes.add(type); continue; }
                if (type.m_20674_() == net.minecraft.world.entity.MobCategory.MISC) continue;
                modelTypes.add(type);
            }
            modelTypes.sort(java.util.Comparator.comparing(t -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(t))));
        }
        if (modelQuery.isBlank()) return modelTypes;
        String q = modelQuery.toLowerCase(java.util.Locale.ROOT).trim();
        List<EntityType<?>> out = new ArrayList<>();
        for (EntityType<?> type : modelTypes) {
            String id = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type));
            // Queries match the registry id or the lower-cased display name.
            if (id.contains(q) || type.m_20676_().getString().toLowerCase(java.util.Locale.ROOT).contains(q)) out.add(type);
        }
        // A query with no match shows the full list rather than an empty one.
        return out.isEmpty() ? modelTypes : out;
    }

    private void stepModel(int delta) {
        captureState();
        List<EntityType<?>> list = modelTypes();
        if (list.isEmpty()) return;
        int at = indexOfModel(textState.getOrDefault("appearance.model", ""), list);
        // An unknown model jumps to the first entry. Otherwise the index wraps both ways: at 0
        // with delta -1 and size 10 gives ((-1)%10+10)%10 = 9.
        if (at < 0) at = 0; else at = ((at + delta) % list.size() + list.size()) % list.size();
        textState.put("appearance.model", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(list.get(at))));
        // Clearing this forces a new preview of the chosen type.
        modelPreviewEntity = null;
        m_232761_();
    }

    private void initModelPicker() {
        int[] pk = modelPickerBounds();
        if (pk == null) return;
        int cx = pk[0] + pk[2] / 2;
        int hw = pickerHalfWidth(pk);
        int searchW = Math.min(180, pk[2] - 8);
        modelSearchBox = new EditBox(f_96547_, cx - searchW / 2, pk[1], searchW, 16, Component.m_237113_("Search"));
        modelSearchBox.m_257771_(Component.m_237113_("Search entities..."));
        modelSearchBox.m_94199_(64);
        modelSearchBox.m_94144_(modelQuery);
        // Typing drops the cached preview because the shown entry may change.
        modelSearchBox.m_94151_(q -> { modelQuery = q; modelPreviewEntity = null; });
        m_142416_(modelSearchBox);

        // The 22px arrows are centered between the search box bottom (top+22) and the model box
        // bottom.
        int arrowY = (pk[1] + 22 + modelBoxBottom(pk)) / 2 - 11;
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> stepModel(-1))
                .m_252987_(cx - hw - 26, arrowY, 22, 22).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> stepModel(1))
                .m_252987_(cx + hw + 4, arrowY, 22, 22).m_253136_());

        int by = modelBoxBottom(pk) + 15;
        int bx = cx - Math.min(110, pk[2] / 2 - 2);
        m_142416_(Button.m_253074_(Component.m_237113_("Use player model"), b -> {
            captureState();
            textState.put("appearance.model", "minecraft:player");
            modelPreviewEntity = null;
            markDirty();
            m_232761_();
        }).m_252987_(bx, by, 130, 18).m_253136_());
        boolean slim = boolState.getOrDefault("appearance.slim", false);
        m_142416_(Button.m_253074_(Component.m_237113_(slim ? "Slim" : "Normal"), b -> {
            captureState();
            boolState.put("appearance.slim", !boolState.getOrDefault("appearance.slim", false));
            markDirty();
            m_232761_();
        }).m_252987_(bx + 134, by, 52, 18).m_253136_());
        helpSpots.add(new HelpSpot(bx + 190, by + 5,
                "Arm width of the player model: normal is wide, slim is narrow. Ignored by other models."));
    }

    private void renderPlayerPickerPreview(GuiGraphics g, int mouseX, int mouseY, int cx, int top, int bottom, int boxH, int hw) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return;
        if (modelPreviewNpc == null) {
            modelPreviewNpc = new NpcEntity(com.quadavik.legendarynpc.registry.ModEntities.NPC.get(), f_96541_.f_91073_);
        }
        // This preview always shows the edited preset as a player model, whatever preset is
        // hovered.
        if (!editingId.equals(modelPreviewNpc.getDefinitionId())) modelPreviewNpc.setDefinitionId(editingId);
        com.quadavik.legendarynpc.client.NpcPreview.setModel(modelPreviewNpc, "minecraft:player");
        com.quadavik.legendarynpc.client.NpcPreview.setSlim(modelPreviewNpc, boolState.getOrDefault("appearance.slim", false));
        for (int i = 0; i < GEAR_SLOTS.length; i++) {
            modelPreviewNpc.m_8061_(GEAR_SLOTS[i], previewItem(gearFieldValue(editingId, i)));
        }
        // The scale stops at (int)(249.99998*0.7) = 174, and at 8 from below.
        int scale = Math.max(8, (int) (Math.min((boxH - 20) / 1.95f, 249.99998f) * 0.7f));
        int modelPx = Math.round(1.95f * scale);
        int cy = bottom - 10 - Math.max(0, (boxH - 20 - modelPx) / 2);
        g.m_280588_(cx - hw, top, cx + hw, bottom);
        try {
            InventoryScreen.m_274545_(g, cx, cy, scale, (float) (cx - mouseX), (float) (cy - modelPx + 14 - mouseY), modelPreviewNpc);
        } catch (Throwable ignored) { /* preview only */ }
        g.m_280618_();
    }

    /**
     * The half width is at most 84, leaving 28px per side for a 22px arrow, its 4px gap and a 2px
     * margin.
     */
    private int pickerHalfWidth(int[] pk) { return Math.min(84, pk[2] / 2 - 28); }
    /**
     * The 46px under the model box hold the player-model and arm-width buttons.
     */
    private int modelBoxBottom(int[] pk) { return pk[1] + pk[3] - 46; }

    private int[] modelPickerBounds() {
        // npcPickerLeft stays -1 until initNpcTab sets it.
        int left = npcPickerLeft > 0 ? npcPickerLeft : panelLeft + 200;
        int right = panelLeft + panelWidth - 68;
        int top = bodyTop + 10;
        int bottom = panelTop + panelHeight - 34;
        // Areas narrower than 200px or shorter than 120px return null, and then no picker widgets
        // are added.
        return right - left >= 200 && bottom - top >= 120 ? new int[]{left, top, right - left, bottom - top} : null;
    }

    private record HelpSpot(int x, int y, String text) {}
}
