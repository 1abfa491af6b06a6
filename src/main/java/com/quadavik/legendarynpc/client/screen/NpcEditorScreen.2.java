package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.network.CreateDialogPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class NpcEditorScreen extends Screen {
    public enum Tab { NPC, BOARDS, DIALOGS, POSE }
    private static final Gson GSON = new Gson();

    private int panelWidth;
    private int panelHeight;
    private final int entityId;
    private final String definitionId;
    private final String editingId;
    private final List<String> presets;
    private Tab currentTab = Tab.NPC;

    private Button poseTabButton;

    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }
    private NpcView npcView = NpcView.PRESETS;
    private String rawNpcJson = "{}";
    private String rawBoardsJson = null;
    private JsonObject boardsRoot = null;
    private String selectedBoard = null;
    private final List<Button> boardTabButtons = new ArrayList<>();
    private final Map<String, String> presetCategories = new HashMap<>();
    private int panelLeft;
    private int panelTop;
    private int bodyTop;
    private EditBox boardPickerSearch = null;
    private String boardPickerQuery = "";
    private float boardPickerScroll = 0f;

    private Button npcTabButton;
    private Button boardsTabButton;
    private Button dialogsTabButton;

    private final Map<String, String> textState = new LinkedHashMap<>();
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    private final Map<String, CycleButton<Boolean>> toggles = new LinkedHashMap<>();
    private final Map<String, String> labels = new LinkedHashMap<>();
    private String pendingPopupOpen = null;
    private final Map<String, Integer> labelXs = new LinkedHashMap<>();

    private record HelpSpot(int x, int y, String text) {}
    private final List<HelpSpot> helpSpots = new ArrayList<>();

    private record ActionHandle(int row, int index, Button anchor) {}

    private boolean hasDialog = false;
    private final GraphLayout graph = new GraphLayout();
    private float graphPanX = 0, graphPanY = 0, graphZoom = 1.0f;

    private String selectedDialogId = null;
    private static boolean pendingRestoreView = false;
    private static float restorePanX = 0;
    private static float restorePanY = 0;
    private static float restoreZoom = 1.0f;
    private static String pendingSelectId = null;
    private static String pendingPopupId = null;
    private boolean pendingFitView = false;
    private boolean pendingViewApplied = false;

    private String graphSearchQuery = "";
    private final Set<String> searchMatches = new LinkedHashSet<>();
    private int searchCursor = -1;
    private boolean searchPrevHovered = false;
    private boolean searchNextHovered = false;

    private static final int PREVIEW_COLOR_NAME = -1;
    private static final int PREVIEW_COLOR_BODY = -2039584;
    private static final int PREVIEW_COLOR_ANSWER = -11151712;
    private static final int PREVIEW_COLOR_SELECTED = -11702;

    private String[] valuePickerOptions = null;
    private int valuePickerX;
    private int valuePickerY;
    private int valuePickerRow = -1;
    private int valuePickerIndex = -1;
    private int valuePickerParam = -1;
    private boolean valuePickerCondition = false;
    private final List<ActionHandle> popupActionHandles = new ArrayList<>();
    private int dragActionRow = Integer.MIN_VALUE;
    private int dragActionIndex = -1;

    private static final ResourceLocation QUEST_ATLAS =
            new ResourceLocation("legendarynpc", "textures/gui/quest_menu.png");
    private static final int QUEST_ATLAS_W = 1024;
    private static final int QUEST_ATLAS_H = 512;
    private static final int MARKER_ICON = 20;
    private static final int MARKER_ICON_V = 321;

    private static final String[][] FORMAT_BUTTONS = {
            {"l", "B", "Bold"}, {"o", "I", "Italic"}, {"n", "U", "Underline"},
            {"m", "S", "Strikethrough"}, {"k", "K", "Obfuscated"}, {"r", "R", "Reset formatting"}};
    private final List<Button> popupFormatButtons = new ArrayList<>();
    private boolean popupTextPreview = false;
    private Button popupPreviewToggle = null;
    private long popupToggleFlashUntil = 0L;

    private final List<int[]> badgeRects = new ArrayList<>();
    private final Set<DialogGraphModel.DialogEdge> badgeDone = new HashSet<>();
    private final Set<DialogGraphModel.DialogEdge> pathDone = new HashSet<>();

    private final CaretBlink caretBlink = new CaretBlink();

    private final class BoardDeleteButton extends Button {
        private final String boardId;

        BoardDeleteButton(int x, int y, String boardId) {
            super(x, y, 18, 18, Component.m_237119_(), button -> {}, f_252438_);
            this.boardId = boardId;
            this.m_257544_(Tooltip.m_257550_(Component.m_237113_("Delete board \"" + boardId + "\"")));
        }

        public void m_5691_() {
            NpcEditorScreen.this.selectedBoard = this.boardId;
            NpcEditorScreen.this.deleteBoard();
        }

        // Draws the icon from the trading atlas, with a light overlay while hovered.
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            g.m_280163_(NpcEditorScreen.TRADING_ATLAS, this.m_252754_(), this.m_252907_(), 113f, 284f, 18, 18, 512, 512);
            if (this.m_198029_()) {
                g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 18, this.m_252907_() + 18, 1090519039);
            }
        }
    }

    public NpcEditorScreen(int entityId, String definitionId, String editingId,
                           String rawJson, String rawDialogJson,
                           java.util.List<String> presets,
                           java.util.List<String> presetCategories,
                           boolean openProperties, boolean openDialogs) {
        super(net.minecraft.network.chat.Component.m_237113_("NPC Editor"));
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.editingId = editingId;
        this.presets = presets;
        // Missing or null categories become "", and each category is trimmed; a preset name that
        // appears twice keeps the category of its later occurrence.
        for (int i = 0; i < presets.size(); i++) {
            String cat = i < presetCategories.size() ? presetCategories.get(i) : "";
            this.presetCategories.put(presets.get(i), cat == null ? "" : cat.trim());
        }
        if (openProperties) this.npcView = NpcView.PROPERTIES;
        if (openDialogs) {
            this.currentTab = Tab.DIALOGS;
            // Dialog-tab fitting is only requested when no popup is waiting to reopen, and a
            // restored view further down overrides it.
            this.pendingFitView = (pendingPopupId == null);
        }
        // The graph must be built before the pending select and popup ids are checked, because
        // both are matched against its dialog nodes.
        loadState(rawJson);
        this.buildDialogGraph(rawDialogJson);

        // These static fields carry the view across screen instances; they are consumed here once,
        // so a later screen starts fresh unless they are set again.
        if (pendingRestoreView) {
            pendingRestoreView = false;
            this.pendingFitView = false;
            this.graphPanX = restorePanX;
            this.graphPanY = restorePanY;
            this.graphZoom = restoreZoom;
            this.pendingViewApplied = true;
            // A remembered selection only applies if that dialog still exists, but it is cleared
            // either way.
            if (pendingSelectId != null && this.graph.dialogNodes.containsKey(pendingSelectId)) {
                this.currentTab = Tab.DIALOGS;
                this.selectedDialogId = pendingSelectId;
            }
            pendingSelectId = null;
        }
        // The popup target is always cleared, and it only switches to the dialogs tab if its node
        // is in the rebuilt graph.
        if (pendingPopupId != null) {
            String target = pendingPopupId;
            pendingPopupId = null;
            if (this.graph.dialogNodes.containsKey(target)) {
                this.currentTab = Tab.DIALOGS;
                this.selectedDialogId = target;
                this.pendingPopupOpen = target;
            }
        }
    }

    private void loadState(String rawJson) {
        this.rawNpcJson = rawJson;
        JsonObject root;
        // If parsing fails or gives null, every field below falls back to its default.
        try {
            root = GSON.fromJson(rawJson, JsonObject.class);
        } catch (JsonParseException e) {
            root = null;
        }
        if (root == null) root = new JsonObject();
        JsonObject appearance = childObject(root, "appearance");
        JsonObject attributes = childObject(root, "attributes");

        this.textState.put("name", str(root, "name", "NPC"));
        this.textState.put("title", str(root, "title", ""));
        this.textState.put("category", str(root, "category", ""));
        this.textState.put("sign", str(root, "sign", ""));
        this.textState.put("appearance.model", str(appearance, "model", "minecraft:villager"));
        this.textState.put("appearance.skin", str(appearance, "skin", ""));
        this.textState.put("appearance.animation", str(appearance, "animation", "idle"));
        this.textState.put("appearance.walk_animation", str(appearance, "walk_animation", ""));
        this.textState.put("appearance.animation_controller", str(appearance, "animation_controller", "controller"));
        this.textState.put("appearance.nbt", str(appearance, "nbt", ""));
        this.textState.put("appearance.scale", num(appearance, "scale", "1.0"));
        this.textState.put("attributes.step_height", num(attributes, "step_height", "0.6"));
        this.textState.put("attributes.max_head_yaw", num(attributes, "max_head_yaw", "80"));
        this.textState.put("attributes.max_health", num(attributes, "max_health", "20"));
        this.textState.put("marker_offset", num(root, "marker_offset", "0"));
        this.textState.put("name_offset", num(root, "name_offset", "0"));
        this.textState.put("attributes.hitbox_width", num(attributes, "hitbox_width", "0.6"));
        this.textState.put("attributes.hitbox_height", num(attributes, "hitbox_height", "1.95"));

        // Flags that are missing from the JSON default to false, except gravity, swim,
        // avoid_water and climb_ladders, which default to true.
        this.boolState.put("attributes.vulnerable", flag(attributes, "vulnerable"));
        this.boolState.put("attributes.looks_at_player", flag(attributes, "looks_at_player"));
        this.boolState.put("attributes.movable", flag(attributes, "movable"));
        // A gravity key that is present but not true turns gravity off; only a missing key gives
        // true.
        this.boolState.put("attributes.gravity", !attributes.has("gravity") || flag(attributes, "gravity"));
        this.boolState.put("attributes.invisible", flag(attributes, "invisible"));
        this.boolState.put("attributes.untargetable", flag(attributes, "untargetable"));
        this.boolState.put("attributes.roam", flag(attributes, "roam"));
        this.boolState.put("attributes.follow", flag(attributes, "follow"));
        this.boolState.put("attributes.hostile", flag(attributes, "hostile"));
        this.boolState.put("attributes.panic_on_hurt", flag(attributes, "panic_on_hurt"));
        this.boolState.put("attributes.retaliate", flag(attributes, "retaliate"));
        this.boolState.put("attributes.avoid_sun", flag(attributes, "avoid_sun"));
        this.boolState.put("attributes.swim", !attributes.has("swim") || flag(attributes, "swim"));
        this.boolState.put("attributes.avoid_water", !attributes.has("avoid_water") || flag(attributes, "avoid_water"));
        this.boolState.put("attributes.open_doors", flag(attributes, "open_doors"));
        this.boolState.put("attributes.break_doors", flag(attributes, "break_doors"));
        this.boolState.put("attributes.look_around", flag(attributes, "look_around"));
        this.boolState.put("attributes.lock_body", flag(attributes, "lock_body"));
        this.boolState.put("attributes.climb_ladders", !attributes.has("climb_ladders") || flag(attributes, "climb_ladders"));
        this.boolState.put("appearance.slim", flag(appearance, "slim"));
        this.boolState.put("name_hidden", flag(root, "name_hidden"));
        this.boolState.put("title_hidden", flag(root, "title_hidden"));

        this.textState.put("attributes.roam_speed", num(attributes, "roam_speed", "0.25"));
        this.textState.put("attributes.roam_radius", num(attributes, "roam_radius", "10"));
        this.textState.put("attributes.follow_radius", num(attributes, "follow_radius", "10"));
        this.textState.put("attributes.attack_damage", num(attributes, "attack_damage", "2"));
        this.textState.put("attributes.avoid_entity", str(attributes, "avoid_entity", ""));
        this.textState.put("attributes.avoid_distance", num(attributes, "avoid_distance", "8"));
        this.textState.put("attributes.attack_targets", str(attributes, "attack_targets", ""));
        this.textState.put("attributes.chase_speed", num(attributes, "chase_speed", "1.2"));
        this.textState.put("attributes.roam_interval", num(attributes, "roam_interval", "120"));
    }

    private static JsonObject childObject(JsonObject parent, String key) {
        // A missing or non-object child yields a new empty object that is not attached to the
        // parent, so writes to it never reach the parent.
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject obj, String key, String def) {
        // Only primitives are read; a number comes back as its text, and arrays, objects and JSON
        // null give the default.
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : def;
    }

    // Whole numbers are shown without a decimal part.
    static String num(JsonObject obj, String key, String def) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            double d = obj.get(key).getAsDouble();
            // For example, 2.0 becomes "2" and 2.5 stays "2.5".
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return def;
    }

    private static boolean flag(JsonObject obj, String key) {
        // A string primitive counts as true only if its text is "true", ignoring case; absent or
        // non-primitive values are false.
        return obj.has(key) && obj.get(key).isJsonPrimitive() && obj.get(key).getAsBoolean();
    }

    protected void m_7856_() {
        this.panelLeft = 8;
        this.panelTop = 8;
        this.panelWidth = this.f_96543_ - 16;
        this.panelHeight = this.f_96544_ - 16;
        this.bodyTop = this.panelTop + 24;
        // Only the widget maps are cleared; textState and boolState persist, so values typed
        // before a rebuild are shown again.
        this.textFields.clear();
        this.toggles.clear();
        this.labels.clear();
        this.labelXs.clear();
        this.helpSpots.clear();

        // The tabs are 70 wide with a 2 px gap, giving x = 8, 80, 152 and 224 for NPC, Boards,
        // Dialogs and Pose.
        int tabWidth = 70;
        int x = this.panelLeft;
        this.npcTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("NPC"), b -> this.setTab(Tab.NPC))
                .m_252987_(x, this.panelTop, tabWidth, 20).m_253136_());
        x += tabWidth + 2;
        this.boardsTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Boards"), b -> this.setTab(Tab.BOARDS))
                .m_252987_(x, this.panelTop, tabWidth, 20).m_253136_());

        // The properties, triggers and attributes views show the id being edited; the others the definition id.
        String shownName = this.npcView != NpcView.PROPERTIES && this.npcView != NpcView.TRIGGERS
                && this.npcView != NpcView.ATTRIBUTES ? this.definitionId : this.editingId;
        int nameW = this.f_96547_.m_92895_(shownName) + 14;
        // This button is right-aligned 4 px inside the panel, sized to its text plus 14, and
        // always returns to the preset view.
        this.m_142416_(Button.m_253074_(Component.m_237113_(shownName), b -> {
            this.npcView = NpcView.PRESETS;
            this.setTab(Tab.NPC);
        }).m_252987_(this.panelLeft + this.panelWidth - nameW - 4, this.panelTop + 2, nameW, 16).m_253136_());

        x += tabWidth + 2;
        this.dialogsTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Dialogs"), b -> this.setTab(Tab.DIALOGS))
                .m_252987_(x, this.panelTop, tabWidth, 20).m_253136_());
        x += tabWidth + 2;
        this.poseTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Pose"), b -> this.setTab(Tab.POSE))
                .m_252987_(x, this.panelTop, tabWidth, 20).m_253136_());
        this.updateTabButtons();
        this.requestBoards();

        if (this.currentTab == Tab.NPC) {
            switch (this.npcView) {
                case PRESETS:
                    this.initPresetView();
                    break;
                case PROPERTIES:
                    this.initNpcTab();
                    break;
                case CREATE:
                    this.initCreateView();
                    break;
                case TRIGGERS:
                    this.initTriggersView();
                    break;
                case ATTRIBUTES:
                    this.initAttributesView();
                    break;
                default:
                    break;
            }
        } else if (this.currentTab == Tab.BOARDS) {
            this.initBoardsTab();
        } else if (this.currentTab == Tab.DIALOGS && !this.hasDialog) {
            this.m_142416_(Button.m_253074_(Component.m_237113_("Add entry dialog"),
                            b -> ModNetwork.CHANNEL.sendToServer(new CreateDialogPacket(this.entityId, this.editingId)))
                    .m_252987_(this.panelLeft + (this.panelWidth - 140) / 2,
                            this.bodyTop + (this.panelHeight - 24) / 2 - 20, 140, 20)
                    .m_253136_());
        } else if (this.currentTab == Tab.DIALOGS) {
            this.initGraphSearchBox();
            this.restoreEditPopup();
        } else if (this.currentTab == Tab.POSE) {
            this.initPoseTab();
        }
    }

    private List<String> boardIds() {
        List<String> out = new ArrayList<>();
        if (this.boardsRoot == null) return out;
        // Boards are listed in the root's key order; entries that are not objects are skipped.
        for (String key : this.boardsRoot.keySet()) {
            // Keys starting with '_' are not boards.
            if (!key.startsWith("_") && this.boardsRoot.get(key).isJsonObject()) {
                out.add(key);
            }
        }
        return out;
    }

    private JsonObject board(String id) {
        // An unknown or null id gives a new detached object, so edits made through it are not
        // stored in the root.
        if (this.boardsRoot != null && id != null && this.boardsRoot.has(id) && this.boardsRoot.get(id).isJsonObject()) {
            return this.boardsRoot.getAsJsonObject(id);
        }
        return new JsonObject();
    }

    private void parseBoardsRoot() {
        // The raw JSON is only parsed while boardsRoot is null; new raw JSON has no effect unless
        // boardsRoot is reset first.
        if (this.boardsRoot == null) {
            try {
                this.boardsRoot = this.rawBoardsJson != null && !this.rawBoardsJson.isBlank()
                        ? GSON.fromJson(this.rawBoardsJson, JsonObject.class) : new JsonObject();
            } catch (JsonParseException e) {
                this.boardsRoot = new JsonObject();
            }
            if (this.boardsRoot == null) this.boardsRoot = new JsonObject();
        }
        // This runs on every call, so the selection follows deletions and renames.
        this.ensureBoardSelected();
    }

    private void ensureBoardSelected() {
        List<String> ids = this.boardIds();
        // A selection that no longer exists falls back to the first board, or to null when there
        // are none.
        if (this.selectedBoard == null || !ids.contains(this.selectedBoard)) {
            this.selectedBoard = ids.isEmpty() ? null : ids.get(0);
        }
    }

    private void initBoardsTab() {
        this.boardTabButtons.clear();
        if (this.rawBoardsJson == null) {
            // The JSON may not have arrived yet; in that case only the tab buttons are built.
            this.requestBoards();
            if (this.rawBoardsJson == null) return;
        }
        this.parseBoardsRoot();

        int x = this.panelLeft + 8;
        int y = this.bodyTop + 6;
        for (String id : this.boardIds()) {
            // Tab labels are capped at 90 px; each delete button sits directly after its tab, so x
            // advances by w + 22.
            int w = Math.min(90, this.f_96547_.m_92895_(id) + 14);
            Button tab = this.m_142416_(Button.m_253074_(Component.m_237113_(id), button -> {
                this.selectedBoard = id;
                this.m_232761_();
            }).m_252987_(x, y, w, 18).m_253136_());
            // This flag is cleared only on the tab of the selected board.
            tab.f_93623_ = !id.equals(this.selectedBoard);
            this.boardTabButtons.add(tab);
            Button del = this.m_142416_(new BoardDeleteButton(x + w, y, id));
            this.boardTabButtons.add(del);
            x += w + 18 + 4;
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_("+"), button -> this.addBoard())
                .m_252987_(x, y, 18, 18).m_253136_());
        // With no boards there is only the add button and a create prompt, and no fields.
        if (this.selectedBoard == null) {
            this.m_142416_(Button.m_253074_(Component.m_237113_("Create the first board"), button -> this.addBoard())
                    .m_252987_(this.panelLeft + (this.panelWidth - 160) / 2, this.bodyTop + 60, 160, 20).m_253136_());
            return;
        }

        JsonObject current = this.board(this.selectedBoard);
        int lx = this.panelLeft + 8;
        int fx = lx + 96;
        int fw = 90;
        // Fields start 34 px below the body top, spaced 20 px apart; the gap after the last one is
        // 24.
        int fy = this.bodyTop + 34;
        // These values are refilled from the board on every rebuild, so field edits must be
        // captured before anything rebuilds the screen.
        this.textState.put("board.id", this.selectedBoard);
        this.textState.put("board.title", str(current, "title", ""));
        this.textState.put("board.message", str(current, "message", ""));
        this.textState.put("board.restock_time", num(current, "restock_time", "0"));
        this.textState.put("board.start_level", num(current, "start_level", "0"));
        this.textState.put("board.max_level", num(current, "max_level", "10"));
        this.textState.put("board.levelup_xp", num(current, "levelup_xp", "0"));
        this.textState.put("board.xp_added_per_level", num(current, "xp_added_per_level", "0"));
        this.addTextField("board.id", "Board id", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.title", "Shop name", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.message", "Message", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.restock_time", "Restock (ticks)", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.start_level", "Start level", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.max_level", "Max level", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.levelup_xp", "Level-up XP", lx, fx, fy, fw);
        fy += 20;
        this.addTextField("board.xp_added_per_level", "XP per level", lx, fx, fy, fw);
        fy += 24;

        // Toggles the board between "open" and "unlock" leveling.
        String levelingNow = str(current, "leveling", "open");
        this.m_142416_(Button.m_253074_(Component.m_237113_("Leveling: " + levelingNow), btn -> {
            // Typed field values are captured first so they survive the rebuild that follows.
            this.captureBoardFields();
            // Any value other than "open" (ignoring case) switches back to "open".
            this.board(this.selectedBoard).addProperty("leveling", "open".equalsIgnoreCase(levelingNow) ? "unlock" : "open");
            this.m_232761_();
        }).m_252987_(lx, fy, 108, 18).m_253136_());
        this.helpSpots.add(new HelpSpot(lx + 111, fy + 5,
                "open: every trade is available at once. unlock: trades appear as the shop levels up."));
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), btn -> this.saveBoards())
                .m_252987_(lx + 124, fy, 92, 18).m_253136_());
        fy += 20;

        String colorNow = str(current, "color", "red");
        this.m_142416_(Button.m_253074_(Component.m_237113_("Color: " + colorNow), btn -> {
            this.captureBoardFields();
            this.board(this.selectedBoard).addProperty("color", nextBoardColor(colorNow));
            this.m_232761_();
        }).m_252987_(lx, fy, 108, 18).m_253136_());
        this.helpSpots.add(new HelpSpot(lx + 111, fy + 5, "Frame colour of the shop window: red, blue, yellow or green."));
        fy += 26;

        this.buildBoardPreview();
        this.buildTradePopup();
        int[] pickerBounds = this.boardPickerBounds();
        if (pickerBounds != null) {
            // The box is 18 px narrower than the picker, leaving room for the 16 px clear button
            // and a 2 px gap.
            this.boardPickerSearch = new EditBox(this.f_96547_, pickerBounds[0], pickerBounds[1], pickerBounds[2] - 18, 16,
                    Component.m_237113_("Search items"));
            this.boardPickerSearch.m_257771_(Component.m_237113_("Search..."));
            this.boardPickerSearch.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Click an item: +1. Shift: +64. Ctrl: +10. Scroll wheel while holding adjusts the count. Right click: drop the held item.")));
            this.boardPickerSearch.m_94199_(64);
            // The stored query is put back before the listener is attached, so restoring it
            // neither resets the scroll nor triggers a refresh.
            this.boardPickerSearch.m_94144_(this.boardPickerQuery);
            this.boardPickerSearch.m_94151_(q -> {
                this.boardPickerQuery = q;
                this.boardPickerScroll = 0f;
                this.refreshBoardPicker();
            });
            this.m_142416_(this.boardPickerSearch);
            // Clearing goes through the listener, which also resets the query and the scroll.
            this.m_142416_(Button.m_253074_(Component.m_237113_("x"), btn -> this.boardPickerSearch.m_94144_(""))
                    .m_252987_(pickerBounds[0] + pickerBounds[2] - 16, pickerBounds[1], 16, 16).m_253136_());
            this.refreshBoardPicker();
        } else {
            this.boardPickerSearch = null;
        }
    }

    // Appends a new trade costing one emerald; leveled boards start it at level 1.
    private void addTrade() {
        // Captures field edits before the trades are rewritten and the screen is rebuilt.
        this.captureBoardFields();
        JsonArray flat = this.flatTrades();
        JsonObject trade = new JsonObject();
        JsonArray cost = new JsonArray();
        cost.add("minecraft:emerald x1");
        trade.add("cost", cost);
        // Trades on boards that are not leveled get no level key.
        if (this.boardIsLeveled()) {
            trade.addProperty("level", 1);
        }
        flat.add(trade);
        this.writeTrades(flat);
        this.markBoardsDirty();
        this.m_232761_();
    }

}
