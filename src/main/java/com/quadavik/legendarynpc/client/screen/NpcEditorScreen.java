package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.entity.NpcEntity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen with four top-level tabs (NPC, BOARDS, DIALOGS, POSE). Each tab's widgets and
 * working state live in the fields below, so they persist while switching tabs.
 */
public class NpcEditorScreen extends Screen {

    public enum Tab {
        NPC, BOARDS, DIALOGS, POSE
    }

    /**
     * Sub-views of the NPC tab only. The other tabs do not use this.
     */
    private enum NpcView {
        PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS
    }

    private static final Gson GSON = new Gson();

    private final int entityId;
    private final String definitionId;
    private final String editingId;
    private final List<String> presets;
    private Tab currentTab = Tab.NPC;

    /**
     * Pairs an attribute widget with its base y position. attrScroll is applied relative to this
     * stored value.
     */
    private record AttrRow(AbstractWidget widget, int baseY) {}
    private final List<AttrRow> attrRows = new ArrayList<>();
    private final List<Integer> attrHelpBase = new ArrayList<>();
    private int attrHelpFrom = 0;
    private int attrScrollBottom = 0;
    private int attrColLeft, attrColMid, attrColRight;
    private float attrScroll = 0f;

    /**
     * Each row is a triple: JSON trigger key, button label, help text. Every row must have all
     * three entries.
     */
    private static final String[][] TRIGGER_KEYS = {
            {"on_first_interact", "On first interact", "Runs once, the first time this player interacts."},
            {"on_interact", "On interact", "Runs every time this player right-clicks the NPC."},
            {"on_dialog_close", "On dialog close", "Runs when the dialog window closes."},
            {"on_death", "On death", "Runs when the NPC is killed."},
            {"on_hurt", "On hurt", "Runs when the NPC takes damage."}
    };

    /**
     * The range 0-23999 covers one 24000-tick day, the same day length the restock help uses.
     */
    private static final String ON_TIME_HELP = "Fires once per day cycle when world time reaches this tick (0-23999). " +
            "0 sunrise, 6000 noon, 12000 sunset, 13000 night (beds usable), 18000 midnight, 23000 dawn. " +
            "Runs without a player: command uses the NPC as @s, player-only actions are skipped.";
    private int onTimeCount = 0;

    private final Map<String, Integer> labelXs = new LinkedHashMap<>();

    private record ScreenBox(EditBox box, int row, int index, int slot, boolean weight) {}

    private int panelLeft, panelTop, panelWidth, panelHeight, bodyTop;

    private record HelpSpot(int x, int y, String text) {}
    private final List<HelpSpot> helpSpots = new ArrayList<>();

    /**
     * Keys are dotted paths that mirror the JSON nesting, for example "attributes.max_health" for
     * max_health inside attributes. Map.ofEntries throws at class load on a duplicate key or a
     * null key or value, so each new entry needs a fresh key. A key with no entry just makes get
     * return null. The restock example works out as 72000 / 20 = 3600 seconds, one real hour. The
     * leveling pair gives thresholds of 50, 75, 100 and so on with levelup_xp 50 and
     * xp_added_per_level 25.
     */
    private static final Map<String, String> HELP = Map.ofEntries(
            Map.entry("name", "Display name shown above the NPC. Example: Patrick"),
            Map.entry("title", "Subtitle shown under the name. Leave empty for none. Example: Blacksmith"),
            Map.entry("appearance.model", "Entity model used to render the NPC. Example: legendary_additions:blacksmith, or minecraft:player for the player model"),
            Map.entry("appearance.skin", "PNG file in config/legendarynpc/npcs/<id>/ replacing the model's own texture. Must match that model's UV layout. Example: patrick.png"),
            Map.entry("appearance.animation", "Idle animation played by the model. Example: idle"),
            Map.entry("appearance.walk_animation", "Animation played while the NPC is moving. Leave empty to always use the idle animation. Example: walk"),
            Map.entry("appearance.animation_controller", "GeckoLib controller name defined in the model. Example: controller"),
            Map.entry("appearance.nbt", "NBT applied to the model for vanilla variants, visual only. Example: {variant:\"minecraft:siamese\"}"),
            Map.entry("attributes.max_health", "Health points of the NPC. Example: 20 = same as a player"),
            Map.entry("marker_offset", "Raises or lowers the quest marker above the head. Example: 0.5 for tall models"),
            Map.entry("name_offset", "Raises or lowers the name and title above the head, in blocks. The quest marker follows."),
            Map.entry("category", "Groups this NPC in the NPC list. Leave empty to only show it under ALL"),

            Map.entry("sign", "Alias a WIP sign can use in its first field instead of the folder name. Example: shroomie"),
            Map.entry("attributes.vulnerable", "ON: the NPC can take damage and die. OFF: invincible"),
            Map.entry("attributes.looks_at_player", "ON: head follows nearby players. OFF: keeps its fixed rotation"),
            Map.entry("attributes.movable", "ON: can be pushed and knocked back. OFF: frozen in place"),
            Map.entry("attributes.gravity", "ON: falls like a mob. OFF: floats where placed, never falls"),
            Map.entry("attributes.invisible", "ON: the NPC is not rendered at all"),
            Map.entry("attributes.untargetable", "ON: right-clicking does nothing, dialogs disabled"),
            Map.entry("attributes.roam", "ON: the NPC wanders around on its own"),
            Map.entry("attributes.roam_speed", "Walking speed when roaming, following or fighting. Example: 0.25 = villager speed"),
            Map.entry("attributes.follow", "ON: follows the nearest player, stops at 2.5 blocks"),
            Map.entry("attributes.follow_radius", "Detection range in blocks: how far the NPC starts following, and how far it spots targets when hostile. Example: 16"),
            Map.entry("attributes.hostile", "ON: attacks nearby players in melee"),
            Map.entry("attributes.attack_damage", "Damage per hit in half hearts. Example: 2 = 1 heart"),
            Map.entry("attributes.roam_radius", "Max distance in blocks from its position when loaded. 0 = unlimited. Example: 10"),
            Map.entry("attributes.avoid_entity", "Entities to run away from, comma separated. Leave empty for none. Example: minecraft:zombie, minecraft:creeper"),
            Map.entry("attributes.avoid_distance", "How close an avoided entity has to get before the NPC flees. Example: 8"),
            Map.entry("attributes.attack_targets", "Entities attacked on sight, comma separated. Leave empty for none. Example: minecraft:zombie"),
            Map.entry("attributes.chase_speed", "Move Speed is multiplied by this while chasing a target. Example: 1.2, or 2 to sprint after the player"),
            Map.entry("board.id", "Folder-wide id for this board. Dialogs open it with an open_board action using this exact name. Example: wares1"),
            Map.entry("board.title", "Name on the shop sign. Leave empty to use the NPC's own name, which can be too long to fit. Example: Traveller's Rest"),
            Map.entry("board.message", "Line shown at the top of the shop window. Leave empty for none. Example: Finest steel in the marshes"),
            Map.entry("board.restock_time", "Ticks before stock refills. 20 ticks is 1 second, 24000 is a full Minecraft day. 0 means stock never runs out. Example: 72000 for one real hour"),
            Map.entry("board.start_level", "Shop level a player begins at. Example: 0"),
            Map.entry("board.max_level", "Highest level this shop can reach. Example: 10"),
            Map.entry("board.levelup_xp", "Shop XP needed for the first level up. 0 disables leveling entirely. Example: 50"),
            Map.entry("board.xp_added_per_level", "Extra XP each level needs on top of the previous one. Example: 25"),
            Map.entry("attributes.climb_ladders", "ON: ladders and vines carry the NPC upward, as they do for most mobs"),
            Map.entry("attributes.step_height", "How high a step it walks up without jumping. 0.6 is vanilla, 1.0 clears a full block. Example: 1.0"),
            Map.entry("appearance.scale", "Render size multiplier. Visual only, the hitbox stays on Hitbox W and H. Example: 1.5"),
            Map.entry("attributes.roam_interval", "Average ticks of standing still between roam destinations. 120 is vanilla, 1 means it almost never stops. Example: 20"),
            Map.entry("attributes.panic_on_hurt", "ON: runs away in panic after taking damage"),
            Map.entry("attributes.retaliate", "ON: targets back whoever damaged it. Needs Hostile off to matter on its own"),
            Map.entry("attributes.avoid_sun", "ON: looks for shade during the day"),
            Map.entry("attributes.swim", "ON: swims and stays afloat. OFF: sinks and drowns"),
            Map.entry("attributes.avoid_water", "ON: keeps away from water while roaming. OFF: walks straight through it"),
            Map.entry("attributes.open_doors", "ON: opens wooden doors on its path and closes them behind"),
            Map.entry("attributes.break_doors", "ON: breaks down doors. Needs the mobGriefing gamerule"),
            Map.entry("attributes.look_around", "ON: idly looks around when no player is nearby"),
            Map.entry("attributes.lock_body", "ON: the body stays where you rotated it and only the head turns to follow the player"),
            Map.entry("attributes.max_head_yaw", "How far the head can turn from the body, in degrees each way. 80 gives a 160 degree sweep. Example: 80")
    );

    private final PoseState pose = new PoseState();
    private long poseAutoSaveAt = 0L;
    /**
     * Names of the six posable parts, in the order the pose tab lays them out.
     */
    private static final List<String> POSE_LAYOUT =
            List.of("head", "body", "left_arm", "right_arm", "left_leg", "right_leg");
    private long poseSavedFlashUntil = 0L;

    /**
     * Maximum number of undo snapshots. ArrayDeque does not bound itself, so this cap has to be
     * enforced wherever poseUndo grows.
     */
    private static final int POSE_UNDO_DEPTH = 2;
    /**
     * Each snapshot maps a part name from POSE_LAYOUT to its values.
     */
    private final ArrayDeque<Map<String, double[]>> poseUndo = new ArrayDeque<>();

    private Button poseTabButton;
    private NpcEntity posePreviewEntity;
    private double poseViewYaw = 0;
    private boolean draggingPoseView = false;

    private String rawNpcJson = "{}";
    private long autoSaveAt = 0L;

    /**
     * Static, so these outlive this screen instance and are shared by every instance.
     * pendingBoardsFor names the definition that pendingBoardsJson belongs to, and the two are
     * meant to be read as a pair.
     */
    private static String pendingBoardsJson = null;
    private static String pendingBoardsFor = null;

    private String rawBoardsJson = null;
    private String requestedBoardsFor = null;

    private JsonObject boardsRoot = null;
    private String selectedBoard = null;
    private final List<Button> boardTabButtons = new ArrayList<>();

    private ItemStack pickedStack = ItemStack.f_41583_;

    private boolean boardNbtShown = false;
    private String boardNbtText = "";
    private static final int BOARD_FIELD_W = 90;
    private static final int BOARD_PREVIEW_W = 272;
    private static final int BOARD_PREVIEW_H = 216;
    private BoardScreen boardPreview = null;
    private int boardPreviewScroll = 0;
    private EditBox boardPickerSearch = null;
    private String boardPickerQuery = "";
    private float boardPickerScroll = 0f;
    private final List<ItemStack> boardPickerResults = new ArrayList<>();
    /**
     * Static and initially null, so the list is shared by every editor instance once it has been
     * built.
     */
    private static List<ItemStack> allCreativeItems = null;
    private ItemStack heldStack = ItemStack.f_41583_;
    private long boardAutoSaveAt = 0L;

    private long savedFlashUntil = 0L;

    private Button npcTabButton;
    private Button boardsTabButton;
    private Button dialogsTabButton;

    private final Map<String, String> textState = new LinkedHashMap<>();
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    private final Map<String, String> textSnapshot = new LinkedHashMap<>();
    private final Map<String, Boolean> boolSnapshot = new LinkedHashMap<>();

    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    private final Map<String, CycleButton<Boolean>> toggles = new LinkedHashMap<>();
    private final Map<String, String> labels = new LinkedHashMap<>();

    private String pendingPopupOpen = null;

    private int selectedTrade = -1;

    private int selectedSlot = -1;

    /**
     * Four board colours. Code indexing into this array has to stay within these four entries.
     */
    private static final String[] BOARD_COLORS = {"red", "blue", "yellow", "green"};

    private static final int BOARD_DEL_U = 113;
    private static final int BOARD_DEL_V = 284;
    private static final int BOARD_DEL_SIZE = 18;

    private static final ResourceLocation TRADING_ATLAS =
            new ResourceLocation("legendarynpc", "textures/gui/trading.png");
    private static final int TRADING_ATLAS_W = 512;
    private static final int TRADING_ATLAS_H = 512;

    /**
     * The trade popup occupies u 300-426 and v 15-92, which stays inside the 512-pixel atlas.
     */
    private static final int TP_U = 300;
    private static final int TP_V = 15;

    private static final int TP_W = 127;
    private static final int TP_H = 78;

    /**
     * Delete button offsets are relative to the popup's corner. 73 + 52 = 125 fits within TP_W
     * 127, and 63 + 15 = 78 ends exactly at the popup's bottom edge.
     */
    private static final int TP_DEL_DX = 73;
    private static final int TP_DEL_DY = 63;
    private static final int TP_DEL_W = 52;
    private static final int TP_DEL_H = 15;

    /**
     * Three field offsets, one per popup EditBox. With height 18, the rows at 8, 27 and 46 leave a
     * 1-pixel gap between fields (8 + 18 = 26, next row at 27).
     */
    private static final int TP_FIELD_DX = 8;
    private static final int[] TP_FIELD_DY = {8, 27, 46};

    private static final int TP_FIELD_W = 43;
    private static final int TP_FIELD_H = 18;

    /**
     * -1 here, and in the other int fields starting at -1 below, marks that nothing is selected or
     * open.
     */
    private int tradePopupIndex = -1;
    private int tradePopupX, tradePopupY;
    private EditBox tradePopupXp, tradePopupStock, tradePopupLevel;

    private boolean draggingPickerBar = false;

    private static final int PICKER_BAR_W = 5;

    private static final int MAX_TRADE_COUNT = 9999;

    private final List<Integer> previewTradeOrder = new ArrayList<>();

    private static final int GEAR_BROWSER_H = 94;

    private EditBox gearSearchBox = null;
    private float gearScroll = 0f;
    private String gearQuery = "";
    private final List<ItemStack> gearResults = new ArrayList<>();
    /**
     * Static cache like allCreativeItems, shared by every editor instance once filled.
     */
    private static List<ItemStack> allGearItems = null;
    private ItemStack draggedGearStack = ItemStack.f_41583_;
    private String gearOverrideDef = null;
    /**
     * Length 6 matches GEAR_SLOT_KEYS and GEAR_SLOTS. All three arrays share the same index per
     * slot, so adding a slot means extending all three in the same order.
     */
    private final String[] gearOverrides = new String[6];
    // Indexed in parallel with GEAR_SLOTS
    private static final String[] GEAR_SLOT_KEYS = {"main_hand", "off_hand", "helmet", "chestplate", "leggings",
            "boots"};
    /**
     * Order must stay aligned with GEAR_SLOT_KEYS: index 0 is main_hand/MAINHAND through index 5
     * boots/FEET.
     */
    private static final EquipmentSlot[] GEAR_SLOTS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Bounds for the NPC picker width. MIN must stay at or below MAX.
     */
    private static final int NPC_PICKER_MIN_W = 200;
    private static final int NPC_PICKER_MAX_W = 320;

    private int npcPickerLeft = -1;

    private String npcPreviewId = null;
    private NpcEntity npcPreviewEntity = null;

    private static List<EntityType<?>> modelTypes = null;
    private Entity modelPreviewEntity = null;
    private String modelPreviewId = "";
    private EditBox modelSearchBox = null;
    private String modelQuery = "";

    private NpcEntity modelPreviewNpc = null;

    private long deleteEntityArmedUntil = 0L;

    private String folderNotice = null;
    private long folderNoticeTime = 0L;

    private EditBox presetSearchBox = null;
    private String presetQuery = "";
    private float presetScroll = 0f;
    private float categoryScroll = 0f;
    private final List<Button> presetButtons = new ArrayList<>();
    private final List<String> presetButtonIds = new ArrayList<>();
    private final List<Button> presetPlusButtons = new ArrayList<>();

    private final Map<String, String> presetCategories = new HashMap<>();

    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Starts on the same literal as ALL_CATEGORY. The two must stay equal.
     */
    private String selectedCategory = "ALL";
    private static final String ALL_CATEGORY = "ALL";

    private NpcView npcView = NpcView.PRESETS;

    private EditBox createNameBox;
    private String createName = "";

    private boolean hasDialog = false;
    private final GraphLayout graph = new GraphLayout();

    private float graphPanX = 0, graphPanY = 0, graphZoom = 1f;
    private boolean draggingGraph = false;
    private String selectedDialogId = null;
    private double pressX, pressY;

    private DialogGraphModel.DialogNode draggingNode = null;
    private float dragOffsetX, dragOffsetY;
    private boolean nodeWasDragged = false;

    private String contextMenuNode = null;
    private int contextMenuX, contextMenuY;

    private String graphNotice = "";
    private long graphNoticeTime = 0L;

    /**
     * CONTEXT_OPTIONS_CONFIRM keeps the same length and positions, with only the third entry
     * replaced, so an option index means the same action in both menus.
     */
    private static final String[] CONTEXT_OPTIONS = {"Edit dialog", "Copy dialog", "Delete dialog"};
    private static final String[] CONTEXT_OPTIONS_CONFIRM = {"Edit dialog", "Copy dialog", "Confirm delete?"};
    /**
     * The paste variant only appends a second option, so index 0 is "Add new dialog" in both.
     */
    private static final String[] CONTEXT_OPTIONS_EMPTY = {"Add new dialog"};
    private static final String[] CONTEXT_OPTIONS_EMPTY_PASTE = {"Add new dialog", "Paste dialog"};

    /**
     * Static, so a copied dialog stays available after this screen instance is replaced.
     */
    private static String copiedDialogId = null;

    /**
     * Static view state that lets a later instance of this screen pick up the pan and zoom saved
     * here.
     */
    private static boolean pendingRestoreView = false;
    private static float restorePanX = 0, restorePanY = 0, restoreZoom = 1f;

    private static String pendingSelectId = null;

    private boolean contextMenuEmpty = false;

    private boolean contextMenuConfirmDelete = false;
    private long contextMenuConfirmTime = 0L;

    private DialogGraphModel.DialogNode hoveredEntryToggleNode = null;

    private DialogGraphModel.DialogNode hoveredSilentToggleNode = null;

    private float contextWorldX, contextWorldY;

    private static String pendingPopupId = null;

    private static int returnDialogEntityId = -1;

    private static String returnDialogScreen = null;

    private static final int CONTEXT_W = 110;
    private static final int CONTEXT_LINE = 13;

    private String popupNode = null;
    private MultiLineEditBox popupTextBox;

    private record PopupRow(AbstractWidget widget, int baseY, ParamBind bind, String helpParam, String helpType) {}
    private final List<PopupRow> popupRows = new ArrayList<>();

    /**
     * Colours are 24-bit RGB with no alpha byte.
     */
    private static final int ACTION_COLOR = 0xFBE89B;
    private static final int CONDITION_COLOR = 0x96E36F;

    private static final int NEGATE_OFF_COLOR = 0x808080;
    private static final int NEGATE_ON_COLOR = 0xE05050;

    private static final Map<String, String[]> POPUP_COND_PARAMS = new HashMap<>();

    private final List<EditBox> popupAnswerBoxes = new ArrayList<>();
    private final List<Integer> popupAnswerOrig = new ArrayList<>();
    private final List<Button> popupRemoveButtons = new ArrayList<>();
    private final List<Button> popupActionButtons = new ArrayList<>();

    private final List<Button> popupConditionButtons = new ArrayList<>();
    private Button popupAddButton;

    private int popupReorderRow = -1;

    private int popupExpandedRow = -1;

    private int popupDropdownAction = -1;

    private final List<JsonArray> popupActions = new ArrayList<>();

    private final List<String> popupMarkers = new ArrayList<>();
    private final List<Button> popupMarkerButtons = new ArrayList<>();
    private static final String[] MARKER_CYCLE = {
            "", "question_mark", "exclamation_point",
            "blue_question_mark", "blue_exclamation_point", "remove"};

    private final List<ScreenBox> popupScreenBoxes = new ArrayList<>();
    private final List<Button> popupActionRowButtons = new ArrayList<>();

    private static final String SILENT_NOTICE =
            "This card is set to \"No dialogs\". It can only be used to trigger " +
                    "actions on right-click. Click on the small \"N\" button on the " +
                    "card to allow the dialog to be edited.";

    private int popupContentHeight = 0;
    private float popupScrollTarget = 0;
    private float popupScrollSmooth = 0;

    private final List<String> popupTexts = new ArrayList<>();
    private final List<JsonArray> popupConditions = new ArrayList<>();
    private final List<JsonArray> popupElse = new ArrayList<>();
    /**
     * ENTRY_ROW, ONOPEN_ROW and the range starting at ELSE_BASE sit far above any ordinary row
     * index. They must stay distinct from each other and from real row numbers, or a special row
     * would be mistaken for a normal one.
     */
    private static final int ELSE_BASE = 200000;
    private boolean popupDropdownElse = false;

    private static final int ENTRY_ROW = 100000;

    private JsonArray popupEntryConditions = new JsonArray();

    private boolean popupDropdownEntry = false;

    private int popupAnswersHeaderBaseY = -1;

    private static final int ONOPEN_ROW = 100001;

    private JsonArray popupOnOpenActions = new JsonArray();
    private boolean popupDropdownOnOpen = false;
    private int popupDropdownKind = 0;
    private EditBox popupRenameBox;

    private List<Component> pendingHelpTooltip = null;
    private int pendingHelpX;
    private int pendingHelpY;

    private Button popupSaveButton;
    private Button popupCancelButton;
    private static final int POPUP_W = 330;

    /**
     * TreeMap keeps flags sorted by name, so iteration is alphabetical rather than in insertion
     * order.
     */
    private final TreeMap<String, Boolean> knownFlags = new TreeMap<>();
    private static List<String> soundIds = null;

    private static final int SOUND_SUGGESTION_LIMIT = 10;

    /**
     * Bare attribute names. Each has an "attributes."-prefixed counterpart in
     * DEFINITION_PROPERTIES. Attributes such as max_health, open_doors, break_doors, hitbox_width,
     * avoid_entity and attack_targets appear only in DEFINITION_PROPERTIES.
     */
    private static final String[] ENTITY_PROPERTIES = {
            "roam", "looks_at_player", "movable", "gravity",
            "follow", "hostile", "look_around", "untargetable", "invisible", "vulnerable",
            "swim", "avoid_water", "avoid_sun", "panic_on_hurt", "retaliate",
            "climb_ladders", "lock_body",
            "roam_speed", "roam_interval", "roam_radius", "follow_radius", "chase_speed",
            "avoid_distance", "step_height", "attack_damage", "max_head_yaw"
    };

    /**
     * Full dotted paths in the same form as the HELP keys. Not every path has a HELP entry
     * (name_hidden, title_hidden, appearance.helmet, appearance.slim and others), so a HELP lookup
     * with one of these yields null.
     */
    private static final String[] DEFINITION_PROPERTIES = {
            "name", "title", "name_hidden", "title_hidden",
            "marker_offset", "name_offset",
            "attributes.max_health", "attributes.vulnerable",
            "attributes.looks_at_player", "attributes.movable",
            "attributes.gravity", "attributes.invisible", "attributes.untargetable",
            "attributes.roam", "attributes.roam_speed", "attributes.roam_radius",
            "attributes.roam_interval",
            "attributes.follow", "attributes.follow_radius",
            "attributes.hostile", "attributes.attack_damage",
            "attributes.attack_targets",
            "attributes.hitbox_width", "attributes.hitbox_height",
            "attributes.panic_on_hurt", "attributes.retaliate",
            "attributes.avoid_entity", "attributes.avoid_distance",
            "attributes.avoid_sun", "attributes.swim", "attributes.avoid_water",
            "attributes.open_doors", "attributes.break_doors",
            "attributes.look_around",
            "attributes.chase_speed", "attributes.climb_ladders",
            "attributes.step_height", "attributes.lock_body",
            "attributes.max_head_yaw",
            "appearance.model", "appearance.skin", "appearance.animation",
            "appearance.walk_animation", "appearance.animation_controller",
            "appearance.helmet", "appearance.chestplate",
            "appearance.leggings", "appearance.boots",
            "appearance.main_hand", "appearance.off_hand", "appearance.nbt",
            "appearance.scale", "appearance.slim"
    };

    /**
     * Starts above any real screen y, so the first real preview position is always lower than the
     * stored value.
     */
    private int lastPreviewTop = Integer.MAX_VALUE;
    private final List<int[]> previewAnswerBoxes = new ArrayList<>();
    private boolean resetHovered = false;
    private boolean resetLayoutHovered = false;
    private boolean openFileHovered = false;

    private boolean pendingFitView = false;

    private boolean pendingViewApplied = false;

    private String previewHoverOpen = null;
    private boolean previewHoverNoLink = false;
    private int previewHoverIndex = -1;
    private String hoveredNodeId = null;
    private DialogGraphModel.DialogNode hoveredButtonNode = null;
    private int hoveredButtonIndex = -1;
    private final List<DialogGraphModel.PinnedTip> pinnedTips = new ArrayList<>();
    private DialogGraphModel.DialogEdge hoveredStubEdge = null;
    private final List<float[]> stubHitBoxes = new ArrayList<>();
    private final List<DialogGraphModel.DialogEdge> stubHitEdges = new ArrayList<>();

    private static final int SEARCH_X = 244;
    private static final int SEARCH_W = 120;

    private EditBox graphSearchBox = null;
}
