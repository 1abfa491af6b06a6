package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.client.NpcPoses;
import com.quadavik.legendarynpc.client.PortraitCache;
import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import com.quadavik.legendarynpc.config.BoardDefinition;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.dialog.DialogArgs;
import com.quadavik.legendarynpc.dialog.FlagScope;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.AddDialogScreenPacket;
import com.quadavik.legendarynpc.network.ClearDialogEditorPosPacket;
import com.quadavik.legendarynpc.network.CreateDialogPacket;
import com.quadavik.legendarynpc.network.DeleteNpcPacket;
import com.quadavik.legendarynpc.network.EditDialogScreenPacket;
import com.quadavik.legendarynpc.network.FillDialogNodePosPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenBoardPacket;
import com.quadavik.legendarynpc.network.PasteDialogScreenPacket;
import com.quadavik.legendarynpc.network.RemoveDialogScreenPacket;
import com.quadavik.legendarynpc.network.RenameDialogScreenPacket;
import com.quadavik.legendarynpc.network.ReopenDialogPacket;
import com.quadavik.legendarynpc.network.ReorderStartEntriesPacket;
import com.quadavik.legendarynpc.network.RequestBoardsPacket;
import com.quadavik.legendarynpc.network.RequestNpcJsonPacket;
import com.quadavik.legendarynpc.network.SaveBoardsPacket;
import com.quadavik.legendarynpc.network.SaveNpcEditsPacket;
import com.quadavik.legendarynpc.network.SaveTriggerPacket;
import com.quadavik.legendarynpc.network.SetDialogNodePosPacket;
import com.quadavik.legendarynpc.network.SetNpcEquipmentPacket;
import com.quadavik.legendarynpc.network.ToggleDialogEntryPacket;
import com.quadavik.legendarynpc.network.ToggleDialogSilentPacket;
import com.quadavik.legendarynpc.registry.ModEntities;
import com.quadavik.legendarynpc.registry.ModSounds;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen with four top-level tabs (NPC, BOARDS, DIALOGS, POSE). Each tab's widgets and
 * working state live in the fields below, so they persist while switching tabs.
 */
public class NpcEditorScreen extends Screen {

    /** An open tab. */
    public enum Tab { NPC, BOARDS, DIALOGS, POSE }

    /**
     * Sub-views of the NPC tab only. The other tabs do not use this.
     */
    private enum NpcView {
        PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS
    }

    private static final Gson GSON = new Gson();

    private final int entityId;        // Used to send packets that scope changes to this NPC.
    private final String definitionId;
    private final String editingId;    // NPC id; also the portrait key.

    /** Preset names shown in the presets view. */
    private final List<String> presets;
    /** The tab currently shown. Starts on {@link Tab#NPC}. */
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
    /** Left x of each Attributes-view column header. */
    private int attrColLeft = 0, attrColMid = 0, attrColRight = 0;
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
    // Number of on_time rows in the trigger view.
    private int onTimeCount = 0;
    /** X of each field's label, keyed by the field's key. */
    private final Map<String, Integer> labelXs = new LinkedHashMap<>();
    /**
     * One box per screen or weight of an open_random action; boxes with the same row, index and
     * slot form one screens entry, weight marking the weight half.
     */
    private record ScreenBox(net.minecraft.client.gui.components.EditBox box, int row, int index, int slot, boolean weight) {}

    private int panelWidth;
    private int panelHeight;
    /** Top-left of the panel and of the content area below the title + tabs. */
    private int panelLeft;
    private int panelTop;
    private int bodyTop;

    /** A "?" help marker at a screen position with its description. */
    private record HelpSpot(int x, int y, String text) {}
    /** Help markers, each showing its description on hover. */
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
    // The pose tab autosaves in the same way.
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
    // The Pose tab button lives next to the others; it is disabled while the pose tab is open.
    private Button poseTabButton;
    private NpcEntity posePreviewEntity;

    // The preview turntable angle.
    private double poseViewYaw = 0.0;

    // Pose tab
    private boolean draggingPoseView = false;

    private String rawNpcJson = "{}";

    // Changed widgets are saved after a short quiet period instead of on every keystroke.
    private long autoSaveAt = 0L;

    /**
     * Static, so these outlive this screen instance and are shared by every instance.
     * pendingBoardsFor names the definition that pendingBoardsJson belongs to, and the two are
     * meant to be read as a pair.
     */
    private static String pendingBoardsJson = null;
    private static String pendingBoardsFor = null;

    /** Mutable boards tree; the editor's fields are written back into it before saving. */
    private String rawBoardsJson = null;
    private String requestedBoardsFor = null;

    /** Parsed boards config; {@code null} until it is parsed. */
    private JsonObject boardsRoot = null;
    /** Selected id within {@link #boardsRoot}; {@code null} when none is selected. */
    private String selectedBoard = null;
    private final List<Button> boardTabButtons = new ArrayList<>();

    private ItemStack pickedStack = ItemStack.f_41583_;

    private boolean boardNbtShown = false;
    private String boardNbtText = "";
    private static final int BOARD_FIELD_W = 90;
    private static final int BOARD_PREVIEW_W = 272;
    private static final int BOARD_PREVIEW_H = 216;

    /** BoardScreen used as a live preview inside the boards editor (created on demand). */
    private BoardScreen boardPreview = null;

    /** Scroll offset of the board preview. */
    private int boardPreviewScroll = 0;
    /** Search box of the board picker. */
    private EditBox boardPickerSearch = null;

    /** Search text of the item picker. */
    private String boardPickerQuery = "";
    /** Vertical scroll offset of the item picker grid, in pixels. */
    private float boardPickerScroll = 0.0F;
    /** Items matching {@link #boardPickerQuery}. */
    private final List<ItemStack> boardPickerResults = new ArrayList<>();
    /**
     * Static and initially null, so the list is shared by every editor instance once it has been
     * built.
     */
    private static List<ItemStack> allCreativeItems = null;
    /** Item held on the cursor in the board workspace. */
    private ItemStack heldStack = ItemStack.f_41583_;
    // Boards save after a quiet period too.
    private long boardAutoSaveAt = 0L;

    // The "Saved" flash shows for a little while after a save.
    private long savedFlashUntil = 0L;

    private Button npcTabButton;
    private Button boardsTabButton;
    private Button dialogsTabButton;

    /** Text-field contents by state key. */
    private final Map<String, String> textState = new LinkedHashMap<>();
    // Boolean toggle values by key.
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    // Field values at the last change check; a difference marks the tab dirty.
    private final Map<String, String> textSnapshot = new LinkedHashMap<>();
    private final Map<String, Boolean> boolSnapshot = new LinkedHashMap<>();

    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    private final Map<String, CycleButton<Boolean>> toggles = new LinkedHashMap<>();
    /** Label drawn beside each field, keyed by the field's key. */
    private final Map<String, String> labels = new LinkedHashMap<>();
    private String pendingPopupOpen = null; // node id whose edit popup opens on the next frame render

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
    /** Popup offsets for the XP / max-sells / level fields. */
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
    /** Whether the picker scrollbar is being dragged. */
    private boolean draggingPickerBar = false;

    private static final int PICKER_BAR_W = 5;

    private static final int MAX_TRADE_COUNT = 9999;

    /** Display-index -> original trade index mapping for the current preview. */
    private final List<Integer> previewTradeOrder = new ArrayList<>();

    private static final int GEAR_BROWSER_H = 94;
    /** Gear-browser state: its search box and scrolled offset of the item list. */
    private EditBox gearSearchBox = null;
    private float gearScroll = 0f;
    private float presetScroll = 0f;
    private float categoryScroll = 0f;
    private String gearQuery = "";
    /** The browser's items, filtered by the search. */
    private final List<ItemStack> gearResults = new ArrayList<>();
    /**
     * Static cache like allCreativeItems, shared by every editor instance once filled.
     */
    private static List<ItemStack> allGearItems = null;
    /** Visual gear being dragged into the NPC preview; empty when not dragging. Rendered at the cursor each frame. */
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
    /** Preview NPC shown in the editor. */
    private NpcEntity npcPreviewEntity = null;

    private static List<EntityType<?>> modelTypes = null;
    private Entity modelPreviewEntity = null;
    private String modelPreviewId = "";
    private EditBox modelSearchBox = null;
    private String modelQuery = "";
    // Preview entity for the model picker, kept separate from npcPreviewEntity.
    private NpcEntity modelPreviewNpc;

    private long deleteEntityArmedUntil = 0L;
    /** Transient notice, shown for three seconds after {@code folderNoticeTime}. */
    private String folderNotice = null;
    private long folderNoticeTime = 0L;

    /** Presets view widgets. */
    private EditBox presetSearchBox = null;
    private String presetQuery = "";
    private final List<Button> presetButtons = new ArrayList<>();
    private final List<String> presetButtonIds = new ArrayList<>();
    private final List<Button> presetPlusButtons = new ArrayList<>();
    /** Each saved preset's category ("" = uncategorized), keyed by preset id. */
    private final Map<String, String> presetCategories = new HashMap<>();

    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Starts on the same literal as ALL_CATEGORY. The two must stay equal.
     */
    private String selectedCategory = "ALL";
    private static final String ALL_CATEGORY = "ALL";
    /** Current NPC-tab sub-view; see {@link NpcView}. Starts on PRESETS. */
    private NpcView npcView = NpcView.PRESETS;

    private EditBox createNameBox;
    private String createName = "";

    // Dialogs tab (node graph)
    /** Whether the NPC has a dialog file; the graph only takes clicks once it does. */
    private boolean hasDialog = false;

    // ── Answer-editing popup ──────────────────────────────────────────

    private final GraphLayout graph = new GraphLayout();
    /** Pan offset and zoom of the graph view. */
    private float graphPanX = 0f, graphPanY = 0f, graphZoom = 1f;
    private boolean draggingGraph = false;
    private String selectedDialogId = null;   // Dialog currently displayed in the preview pane.
    private double pressX, pressY;
    /** The node being dragged, and the grab offset from its position. */
    private DialogGraphModel.DialogNode draggingNode = null;
    private float dragOffsetX, dragOffsetY;
    private boolean nodeWasDragged = false;
    /** Right-click context menu over a node (empty string = empty canvas), or null. */
    private String contextMenuNode = null;
    private int contextMenuX, contextMenuY;
    /** Transient graph-side notice (eg. "dialogs.json not found for ..."). */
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

    /**
     * These are static, so a pending restored view outlives this screen instance.
     */
    private static float restorePanX = 0f, restorePanY = 0f, restoreZoom = 1.0f; // view pending re-application

    private static String pendingSelectId = null;
    private boolean contextMenuEmpty = false;     // Menu opened on empty graph space

    private boolean contextMenuConfirmDelete = false;
    private long contextMenuConfirmTime = 0L;

    private DialogGraphModel.DialogNode hoveredEntryToggleNode = null;

    private DialogGraphModel.DialogNode hoveredSilentToggleNode = null;
    /** World position a right-click on empty canvas would add a new node at. */
    private float contextWorldX, contextWorldY;
    
    /**
     * Static, so the value outlives this screen instance and can reach the screen that shows the
     * reloaded graph.
     */
    private static String pendingPopupId = null; // re-open this node's popup once the graph reloads
    /** Dialog screen to reopen for this entity, set by {@link #returnToDialog}. */
    private static int returnDialogEntityId = -1;

    private static String returnDialogScreen = null;

    private static final int CONTEXT_W = 110;
    private static final int CONTEXT_LINE = 13;

    /** The node whose popup is open, or null when the popup is closed. */
    private String popupNode = null;
    private MultiLineEditBox popupTextBox;
    /**
     * baseY is the y the widget was laid out at; bind is set only for boxes whose text is written
     * back into an action or condition.
     */
    private record PopupRow(AbstractWidget widget, int baseY, ParamBind bind, String helpParam, String helpType) {}
    /** Widgets of the open popup, so its fields can be focused and unfocused together. */
    private final List<PopupRow> popupRows = new ArrayList<>();

    /**
     * Colours are 24-bit RGB with no alpha byte.
     */
    private static final int ACTION_COLOR = 0xFBE89B;
    private static final int CONDITION_COLOR = 0x96E36F;

    private static final int NEGATE_OFF_COLOR = 0x808080;
    private static final int NEGATE_ON_COLOR = 0xE05050;

    /** A condition type's parameters with the {@code negate} flag stripped: that flag is the NOT toggle's concern,
     *  not a separate row. Cached per type. */
    private static final Map<String, String[]> POPUP_COND_PARAMS = new HashMap<>();

    private final List<EditBox> popupAnswerBoxes = new ArrayList<>();
    // the original answer-list index behind each answer row, parallel to popupAnswerBoxes
    private final java.util.List<Integer> popupAnswerOrig = new java.util.ArrayList<>();
    /**
     * Answer boxes, marker, gear and remove buttons each get one entry per answer row, in row
     * order.
     */
    private final java.util.List<net.minecraft.client.gui.components.Button> popupRemoveButtons = new java.util.ArrayList<>();
    private final List<Button> popupActionButtons = new ArrayList<>();

    private final List<Button> popupConditionButtons = new ArrayList<>();
    private Button popupAddButton;
    /** Row whose handle started an answer reorder drag, or -1. */
    private int popupReorderRow = -1;
    /** Which action row shows its parameter fields, or -1 for none expanded. */
    private int popupExpandedRow = -1;
    /** Index of the action or condition whose type dropdown is open, or -1. */
    private int popupDropdownAction = -1;
    /** The popup's working copy of one node's actions, editable in memory. */
    private final List<JsonArray> popupActions = new ArrayList<>();
    /**
     * One marker per answer row, padded with "" to the answer count on each build.
     */
    private final java.util.List<String> popupMarkers = new java.util.ArrayList<>();
    private final List<Button> popupMarkerButtons = new ArrayList<>();
    private static final String[] MARKER_CYCLE = {
            "", "question_mark", "exclamation_point",
            "blue_question_mark", "blue_exclamation_point", "remove"};
    /** The popup's screen-name and weight boxes. */
    private final List<ScreenBox> popupScreenBoxes = new ArrayList<>();
    private final List<Button> popupActionRowButtons = new ArrayList<>();

    private static final String SILENT_NOTICE =
            "This card is set to \"No dialogs\". It can only be used to trigger " +
                    "actions on right-click. Click on the small \"N\" button on the " +
                    "card to allow the dialog to be edited.";
    // Actual content extent (px) of the current build, so scrolling clamps to the true bottom
    private int popupContentHeight = 0;
    private float popupScrollTarget = 0;
    private float popupScrollSmooth = 0;
    /**
     * The answer texts as passed to the latest build.
     */
    private final java.util.List<String> popupTexts = new java.util.ArrayList<>();
    // per answer row: conditions + else actions
    private final java.util.List<com.google.gson.JsonArray> popupConditions = new java.util.ArrayList<>();
    // The per-row ELSE branch, parallel to popupActions (same index).
    private final List<JsonArray> popupElse = new ArrayList<>();
    /**
     * ENTRY_ROW, ONOPEN_ROW and the range starting at ELSE_BASE sit far above any ordinary row
     * index. They must stay distinct from each other and from real row numbers, or a special row
     * would be mistaken for a normal one.
     */
    private static final int ELSE_BASE = 200000;
    /**
     * These flags tell which list the open dropdown's index refers to: else, entry conditions or
     * on-open actions.
     */
    private boolean popupDropdownElse = false;

    private static final int ENTRY_ROW = 100000;
    /** The entry conditions for this node and their dropdown state, used when {@link #popupDropdownEntry} is set. */
    private JsonArray popupEntryConditions = new JsonArray();

    private boolean popupDropdownEntry = false;
    // y where the Answers header row sits (set each build)
    private int popupAnswersHeaderBaseY = -1;

    private static final int ONOPEN_ROW = 100001;
    // The on-open actions for this node and their dropdown state, used when {@link #popupDropdownOnOpen} is set.
    private JsonArray popupOnOpenActions = new JsonArray();
    private boolean popupDropdownOnOpen = false;
    /** What the open dropdown lists: 1 for condition types, otherwise action types. */
    private int popupDropdownKind = 0;
    /** The rename field shown in the header, or null. */
    private EditBox popupRenameBox;
    // The help tooltip queued this frame, drawn last so it sits above the whole overlay.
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
    private final List<int[]> previewAnswerBoxes = new ArrayList<>(); // answer rows: {top Y, answer index}
    // Toolbar button hover states.
    private boolean resetHovered = false, resetLayoutHovered = false, openFileHovered = false;
    private boolean pendingFitView = false; // reapplied next frame.
    private boolean pendingViewApplied = false; // restored view is applied on the next frame

    private String previewHoverOpen = null; // graph node currently highlighted from the preview

    private boolean previewHoverNoLink = false; // when set, the selected node's links are not highlighted
    private int previewHoverIndex = -1;

    private String hoveredNodeId = null; // graph node currently being hovered (drives link highlight)
    private DialogGraphModel.DialogNode hoveredButtonNode = null;         // node whose button was hovered
    private int    hoveredButtonIndex = -1;                  // 0 = flags, 1 = actions, 2 = conditions

    // Pinned button tooltips, rendered through the graph transform so they
    // pan and zoom with the view instead of staying screen fixed.
    private final List<DialogGraphModel.PinnedTip> pinnedTips = new ArrayList<>();

    private DialogGraphModel.DialogEdge hoveredStubEdge = null; // hovered backward stub edge
    /**
     * Hit boxes are in world units, stored as {x, y, w, h}, and rebuilt every frame while nodes
     * are drawn.
     */
    private final List<float[]> stubHitBoxes = new ArrayList<>();
    private final List<DialogGraphModel.DialogEdge> stubHitEdges = new ArrayList<>();

    private static final int SEARCH_X = 244;
    private static final int SEARCH_W = 120;

    // Graph search
    private EditBox graphSearchBox = null;

    /**
     * Drag handle of one action row; hit-testing uses only the anchor button's visibility and y
     * position.
     */
    private record ActionHandle(int row, int index, Button anchor) {}

    private String graphSearchQuery = "";
    private final Set<String> searchMatches = new LinkedHashSet<>(); //keeps insertion order
    private int searchCursor = -1;

    /** Hover states of the graph search's previous and next buttons. */
    private boolean searchPrevHovered = false, searchNextHovered = false;

    private static final int PREVIEW_COLOR_NAME = -1;
    private static final int PREVIEW_COLOR_BODY = -2039584;
    private static final int PREVIEW_COLOR_ANSWER = -11151712;
    private static final int PREVIEW_COLOR_SELECTED = -11702;
    /** The options shown in the value-picker list, or null when it is closed. */
    private String[] valuePickerOptions = null;
    private int valuePickerX;
    private int valuePickerY;
    private int valuePickerRow = -1;
    private int valuePickerIndex = -1;
    private int valuePickerParam = -1;
    private boolean valuePickerCondition = false;
    // Drag handles of the visible action rows, for hit-testing.
    private final java.util.List<ActionHandle> popupActionHandles = new java.util.ArrayList<>();
    /**
     * Integer.MIN_VALUE marks no action drag, so it never equals a real row index; dragActionIndex
     * of -1 is what actually disables dragging.
     */
    private int dragActionRow = Integer.MIN_VALUE;
    /** The dragged action's index in its row. */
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
    // Text view toggle: formatted result or raw codes.
    private boolean popupTextPreview = false;
    private Button popupPreviewToggle = null;
    /** Time until which the popup flashes after a refused click. */
    private long popupToggleFlashUntil = 0;

    private final List<int[]> badgeRects = new ArrayList<>();
    private final Set<DialogGraphModel.DialogEdge> badgeDone = new HashSet<>();
    private final Set<DialogGraphModel.DialogEdge> pathDone = new HashSet<>();

    private final CaretBlink caretBlink = new CaretBlink();

    /** Small button that selects and deletes one board. */
    private final class BoardDeleteButton extends Button {
        private final String boardId;

        BoardDeleteButton(int x, int y, String boardId) {
            // The press callback does nothing because m_5691_ is overridden below to do the
            // deletion.
            super(x, y, 18, 18, Component.m_237119_(), b -> {}, f_252438_);
            this.boardId = boardId;
            this.m_257544_(Tooltip.m_257550_(Component.m_237113_("Delete board \"" + boardId + "\"")));
        }

        public void m_5691_() {
            // deleteBoard acts on selectedBoard, so this button's board must be selected first.
            NpcEditorScreen.this.selectedBoard = boardId;
            NpcEditorScreen.this.deleteBoard();
        }

        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
            // Draws the 18 x 18 icon at (113, 284) of the 512 x 512 trading atlas.
            g.m_280163_(TRADING_ATLAS, this.m_252754_(), this.m_252907_(), 113.0F, 284.0F, 18, 18, TRADING_ATLAS_W, TRADING_ATLAS_H);
            if (this.m_198029_()) {
                g.m_280509_(this.m_252754_(), this.m_252907_(),
                        this.m_252754_() + 18, this.m_252907_() + 18, 0x40FFFFFF);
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

    /**
     * Writes each trade's XP / max-sells (and, on leveled boards, level) entries
     * from {@link #textState} back into the selected board.
     */
    private void captureTradeFields() {
        if (selectedBoard == null) return;
        // Indices count only the object entries flatTrades keeps, so "trade.<i>" keys follow that
        // filtered order. Rewriting the trades therefore also drops any non-object entries from
        // the board.
        com.google.gson.JsonArray flat = flatTrades();
        boolean changed = false;
        for (int i = 0; i < flat.size(); i++) {
            if (!flat.get(i).isJsonObject()) continue;
            JsonObject trade = flat.get(i).getAsJsonObject();
            changed |= putTradeInt(trade, "xp", "trade." + i + ".xp", 0, true);
            changed |= putTradeInt(trade, "max_sells", "trade." + i + ".max_sells", 0, true);
            if (boardIsLeveled()) {
                changed |= putTradeInt(trade, "level", "trade." + i + ".level", 1, false);
            }
        }
        // Writes only when at least one state key existed, so a board with no trade fields in
        // textState keeps its trades array untouched.
        if (changed) writeTrades(flat);
    }

    /**
     * Writes a trade's numeric field from {@code textState} into {@code trade}.
     * When {@code dropDefault} is set a value equal to {@code def} removes the
     * key. Returns false when no state entry exists for {@code stateKey}.
     */
    private boolean putTradeInt(JsonObject trade, String key, String stateKey, int def, boolean dropDefault) {
        String raw = textState.get(stateKey);
        if (raw == null) return false;
        int value;
        try {
            value = Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            // Unparseable text falls back to the default. With dropDefault set, the key is then
            // removed rather than stored.
            value = def;
        }
        if (dropDefault && value == def) {
            trade.remove(key);
        } else {
            trade.addProperty(key, value);
        }
        return true;
    }

    /** Whether the selected board's {@code leveling} mode is "unlock". */
    private boolean boardIsLeveled() {
        // Compared case-insensitively. A missing leveling value counts as "open", so the board is
        // not leveled.
        return "unlock".equalsIgnoreCase(str(board(selectedBoard), "leveling", "open"));
    }

    /** Copies of the selected board's trade objects, in order. */
    private JsonArray flatTrades() {
        JsonObject b = board(selectedBoard);
        JsonArray out = new JsonArray();
        if (b.has("trades") && b.get("trades").isJsonArray()) {
            for (JsonElement el : b.getAsJsonArray("trades")) {
                if (el.isJsonObject()) out.add(el.getAsJsonObject().deepCopy());
            }
        }
        return out;
    }

    /** Replaces the selected board's trades. */
    private void writeTrades(JsonArray flat) {
        board(selectedBoard).add("trades", flat);
    }

    /** Turns every bare-string "cost" on the selected board's trades into an array. */
    private void normalizeTradeCosts() {
        if (selectedBoard == null) return;
        JsonObject board = board(selectedBoard);
        if (!board.has("trades") || !board.get("trades").isJsonArray()) return;
        for (JsonElement el : board.getAsJsonArray("trades")) {
            if (!el.isJsonObject()) continue;
            JsonObject trade = el.getAsJsonObject();
            // Mutates the board in place. A bare empty string becomes an empty array.
            if (trade.has("cost") && !trade.get("cost").isJsonArray()) {
                JsonArray cost = new JsonArray();
                String spec = str(trade, "cost", "");
                if (!spec.isEmpty()) cost.add(spec);
                trade.add("cost", cost);
            }
        }
    }

    /**
     * Preview slot value for a trade: slot 2 is the result, any other slot the
     * trade's first cost entry.
     */
    private ItemStack slotStack(JsonObject trade, int slot) {
        if (slot == 2) {
            return BoardDefinition.parseItem(str(trade, "result", ""));
        }
        // The cost may be stored as a bare string or as an array; its first entry is shown.
        if (!trade.has("cost")) return ItemStack.f_41583_;
        String spec = trade.get("cost").isJsonArray()
                ? (trade.getAsJsonArray("cost").isEmpty() ? "" : trade.getAsJsonArray("cost").get(0).getAsString())
                : str(trade, "cost", "");
        return BoardDefinition.parseItem(spec);
    }

    /**
     * Stores a single stack into one preview slot. Slot 2 writes the result; any
     * other slot writes the cost as a single-element array. An empty stack
     * removes the field.
     */
    private void setSlotStack(JsonObject trade, int slot, ItemStack stack) {
        String spec = BoardDefinition.describeItem(stack);
        String key = slot == 2 ? "result" : "cost";
        if (spec.isEmpty()) {
            trade.remove(key);
            return;
        }
        if (slot == 2) {
            trade.addProperty(key, spec);
            return;
        }
        com.google.gson.JsonArray cost = new com.google.gson.JsonArray();
        cost.add(spec);
        // The cost becomes a one-element array, so any further cost entries on the trade are
        // discarded.
        trade.add(key, cost);
    }

    /** Cycles the {@code color} board option through the four board colors. */
    private static String nextBoardColor(String current) {
        for (int i = 0; i < BOARD_COLORS.length; i++) {
            if (BOARD_COLORS[i].equalsIgnoreCase(current)) {
                return BOARD_COLORS[(i + 1) % BOARD_COLORS.length];
            }
        }
        // A null or unrecognised color restarts the cycle at "red".
        return BOARD_COLORS[0];
    }

    /** Adds a fresh, empty board under an unused id and selects it. */
    private void addBoard() {
        // The current board's fields are saved before the selection moves to the new board.
        captureBoardFields();
        parseBoardsRoot();
        String base = "board";
        // Starts at count + 1 and counts up past taken ids. For example, with three boards it
        // tries "board4", then "board5".
        int n = boardIds().size() + 1;
        String id = base + n;
        while (boardsRoot.has(id)) {
            id = base + (++n);
        }
        JsonObject fresh = new JsonObject();
        fresh.addProperty("leveling", "open");
        fresh.addProperty("color", "red");
        fresh.addProperty("restock_time", 0);
        fresh.add("trades", new com.google.gson.JsonArray());
        boardsRoot.add(id, fresh);
        selectedBoard = id;
        m_232761_();
    }

    /** Deletes the selected board and lets another one be selected. */
    private void deleteBoard() {
        if (selectedBoard == null || boardsRoot == null) return;
        boardsRoot.remove(selectedBoard);
        selectedBoard = null;
        ensureBoardSelected();
        // The popup and preview scroll referred to the deleted board, so both are reset.
        tradePopupIndex = -1;
        boardPreviewScroll = 0;
        m_232761_();
    }

    /**
     * Renames the selected board to the id entered in the Board ID field,
     * preserving its position in the order. Ignored when blank, unchanged, or a
     * {@code _}-prefixed id.
     */
    private void applyBoardIdField() {
        String next = textState.getOrDefault("board.id", "").trim();
        if (next.isEmpty() || next.equals(selectedBoard) || next.startsWith("_")) return;
        // An id already in use is refused, so renaming can never overwrite another board.
        if (boardsRoot.has(next)) return; // would collide — leave the id unchanged
        JsonObject rebuilt = new JsonObject();
        // Rebuilding into a fresh object keeps the renamed board at its old position. Removing the
        // key and adding the new one would move it to the end, since Gson objects keep insertion
        // order.
        for (String key : new java.util.ArrayList<>(boardsRoot.keySet())) {
            if (key.equals(selectedBoard)) rebuilt.add(next, boardsRoot.get(key));
            else rebuilt.add(key, boardsRoot.get(key));
        }
        boardsRoot = rebuilt;
        selectedBoard = next;
    }

    /** Writes the selected board's option fields from {@link #textState}. */
    private void captureBoardFields() {
        if (selectedBoard == null || boardsRoot == null) return;
        captureState();
        captureTradeFields();
        // The rename runs before the lookup below, so b is fetched under the possibly new
        // selectedBoard.
        applyBoardIdField();
        JsonObject b = board(selectedBoard);
        // The title is trimmed and the message is not, so a message keeps its surrounding
        // whitespace but is still removed when completely empty.
        String title = textState.getOrDefault("board.title", "").trim();
        if (title.isEmpty()) {
            b.remove("title");
        } else {
            b.addProperty("title", title);
        }
        String message = textState.getOrDefault("board.message", "");
        if (message.isEmpty()) {
            b.remove("message");
        } else {
            b.addProperty("message", message);
        }
        // Board ints are always written. Blank or non-numeric text stores the default (for example
        // max_level 10) instead of removing the key, unlike title and message.
        putBoardInt(b, "restock_time", 0);
        putBoardInt(b, "start_level", 0);
        putBoardInt(b, "max_level", 10);
        putBoardInt(b, "levelup_xp", 0);
        putBoardInt(b, "xp_added_per_level", 0);
    }

    private void putBoardInt(JsonObject b, String key, int def) {
        try {
            b.addProperty(key, Integer.parseInt(textState.getOrDefault("board." + key, "").trim()));
        } catch (NumberFormatException ignored) {
            b.addProperty(key, def);
        }
    }

    /**
     * X where the interactive board preview column starts, right of both the
     * editor fields with their help markers and the button row.
     */
    private int boardPreviewLeft() {
        int lx = panelLeft + 8;
        // Example: lx = panelLeft + 8 gives helpRight = lx + 195 and buttonRight = lx + 216. The
        // button row wins, so the preview starts at panelLeft + 229.
        int fieldRight = lx + 96 + 90;
        int helpRight = fieldRight + 3 + 6;
        int buttonRight = lx + 124 + 92;
        return Math.max(helpRight, buttonRight) + 5;
    }

    /** Whether the board-trade popup is currently shown. */
    private boolean tradePopupOpen() { return tradePopupIndex >= 0; }

    /**
     * Opens the board-trade popup beside a card. Captures the board fields first,
     * since opening the popup rebuilds the widget tree.
     */
    private void openTradePopup(int index, int cardX, int cardY) {
        // The fields are captured before the index changes, so the edits are saved against the
        // board they were made on.
        captureBoardFields();
        tradePopupIndex = index;
        // Keeps the 127×78 popup at least 4 px inside f_96543_ / f_96544_. For example, with cardX
        // 400 and f_96543_ 427 it sits at min(424, 296) = 296.
        tradePopupX = Math.min(cardX + 24, f_96543_ - TP_W - 4);
        tradePopupY = Math.min(cardY, f_96544_ - TP_H - 4);
        m_232761_();
    }

    /** Builds the popup's XP / max-sells / level fields and focuses the first. */
    private void buildTradePopup() {
        // Clears the previous popup's boxes first, so a failed rebuild leaves nothing stale to
        // render or save.
        tradePopupXp = tradePopupStock = tradePopupLevel = null;
        if (!tradePopupOpen()) return;
        com.google.gson.JsonArray flat = flatTrades();
        // The stored index may no longer point at an object trade, for example after trades were
        // removed. In that case the popup closes instead.
        if (tradePopupIndex >= flat.size() || !flat.get(tradePopupIndex).isJsonObject()) {
            tradePopupIndex = -1;
            return;
        }
        JsonObject trade = flat.get(tradePopupIndex).getAsJsonObject();
        tradePopupXp = makePopupField(0, num(trade, "xp", "0"));
        tradePopupStock = makePopupField(1, num(trade, "max_sells", "0"));
        tradePopupLevel = makePopupField(2, num(trade, "level", "1"));
        m_7522_(tradePopupXp);
        tradePopupXp.m_93692_(true);
    }

    /** One numeric popup field at {@code TP_FIELD_DY[row]}. */
    private EditBox makePopupField(int row, String value) {
        EditBox box = new EditBox(f_96547_, tradePopupX + 8,
                tradePopupY + TP_FIELD_DY[row], 43, 18, Component.m_237119_());
        box.m_94182_(false);
        box.m_94199_(6);
        // Only up to six digits are accepted, so no sign can be typed and the value is at most
        // 999999. Empty text falls back to the default when the popup closes.
        box.m_94153_(text -> text.isEmpty() || text.matches("\\d{1,6}"));
        box.m_94144_(value);
        m_142416_(box);
        return box;
    }

    /** Writes popup fields back into the trade, then hides the popup. */
    private void closeTradePopup() {
        if (!tradePopupOpen()) return;
        com.google.gson.JsonArray flat = flatTrades();
        if (tradePopupIndex < flat.size() && flat.get(tradePopupIndex).isJsonObject()) {
            JsonObject trade = flat.get(tradePopupIndex).getAsJsonObject();
            applyPopupInt(trade, "xp", tradePopupXp, 0, true);
            applyPopupInt(trade, "max_sells", tradePopupStock, 0, true);
            // Level 1 is removed only on boards that are not leveled. A leveled board keeps an
            // explicit "level": 1.
            applyPopupInt(trade, "level", tradePopupLevel, 1, !boardIsLeveled());
            writeTrades(flat);
            markBoardsDirty();
        }
        tradePopupIndex = -1;
        m_232761_();
    }

    /** Drops the trade behind the popup from the board, then hides the popup. */
    private void deleteTradeFromPopup() {
        if (!tradePopupOpen()) return;
        int index = tradePopupIndex;
        // The index is cleared before the trades shift, so the popup cannot reopen on the trade
        // that moves into this slot. The popup's field values are discarded, not saved.
        tradePopupIndex = -1;
        com.google.gson.JsonArray flat = flatTrades();
        if (index >= 0 && index < flat.size()) {
            flat.remove(index);
            writeTrades(flat);
            markBoardsDirty();
        }
        m_232761_();
    }

    /**
     * Writes a popup field's number into the trade; with {@code dropDefault} a
     * value equal to {@code def} removes the key.
     */
    private void applyPopupInt(JsonObject trade, String key, EditBox box, int def, boolean dropDefault) {
        if (box == null) return;
        int value;
        try {
            value = Integer.parseInt(box.m_94155_().trim());
        } catch (NumberFormatException e) {
            value = def;
        }
        if (dropDefault && value == def) trade.remove(key);
        else trade.addProperty(key, value);
    }

    /** Draws the trade popup background and its fields above the board preview. */
    private void renderTradePopup(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!tradePopupOpen()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 350);
        // The 127×78 region at (300, 15) of the 512×512 atlas matches the size used when clamping
        // the popup position.
        g.m_280163_(TRADING_ATLAS, tradePopupX, tradePopupY, TP_U, TP_V,
                TP_W, TP_H, TRADING_ATLAS_W, TRADING_ATLAS_H);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        // The fields use a larger offset (360) than the background (350), so they layer over it.
        // The held stack uses 400 and stays above both.
        g.m_280168_().m_252880_(0, 0, 360);
        if (tradePopupXp != null) tradePopupXp.m_88315_(g, mouseX, mouseY, partialTick);
        if (tradePopupStock != null) tradePopupStock.m_88315_(g, mouseX, mouseY, partialTick);
        if (tradePopupLevel != null) tradePopupLevel.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
    }

    /** Item-picker rect in the empty space right of the preview, or {@code null}
     * when the panel is too narrow for it to be useful. */
    private int[] boardPickerBounds() {
        // 272 is the preview width, plus a 12 px gap. The picker takes what remains up to the
        // panel's right edge and is hidden below 60×60.
        int x = boardPreviewLeft() + BOARD_PREVIEW_W + 12;
        int y = bodyTop + 30;
        int w = panelLeft + panelWidth - 8 - x;
        int h = panelTop + panelHeight - 34 - y;
        return (w < 60 || h < 60) ? null : new int[]{x, y, w, h};
    }

    /** Rebuilds the searchable creative-tab item list for the picker. */
    private void refreshBoardPicker() {
        // Collect the creative tabs' items once.
        if (allCreativeItems == null || allCreativeItems.isEmpty()) {
            allCreativeItems = new java.util.ArrayList<>();
            try {
                for (net.minecraft.world.item.CreativeModeTab tab
                        : net.minecraft.world.item.CreativeModeTabs.m_257478_()) {
                    // Only CATEGORY tabs contribute items.
                    if (tab.m_257962_() != net.minecraft.world.item.CreativeModeTab.Type.CATEGORY) continue;
                    allCreativeItems.addAll(tab.m_260957_());
                }
            } catch (Throwable ignored) {
                // fall through to the registry fallback below
            }
            // If tab collection threw or yielded nothing, every registered item except f_41852_ is
            // offered instead.
            if (allCreativeItems.isEmpty()) { // fallback: every registered item
                for (net.minecraft.world.item.Item item
                        : net.minecraftforge.registries.ForgeRegistries.ITEMS) {
                    if (item != net.minecraft.world.item.Items.f_41852_) allCreativeItems.add(new ItemStack(item));
                }
            }
        }
        boardPickerResults.clear();
        String q = boardPickerQuery.toLowerCase(java.util.Locale.ROOT).trim();
        for (ItemStack stack : allCreativeItems) {
            // Matches either the lowercased display name or the registry id. An empty query keeps
            // every item.
            if (!q.isEmpty() && !stack.m_41786_().getString().toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS
                            .getKey(stack.m_41720_())).contains(q)) continue;
            boardPickerResults.add(stack);
        }
    }

    /** Shared geometry for a picker scrollbar (null when content fits). */
    private int[] boardPickerScrollGeometry() {
        int[] pb = boardPickerBounds();
        if (pb == null) return null;
        int gx = pb[0];
        int gy = pb[1] + 20;
        int gw = pb[2];
        int gh = pb[3] - 20;
        if (gh < 20) return null;
        int cols = Math.max(1, (gw - 6) / 18);
        int rows = (boardPickerResults.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows * 18 - gh + 4);
        if (maxScroll <= 0) return null;
        // The bar height is proportional to the visible share. For example, 100 results in 6
        // columns make 17 rows = 306 px; with gh 200, maxScroll = 306 - 200 + 4 = 110 and barH =
        // 40000 / 306 = 130.
        int barH = Math.max(8, gh * gh / Math.max(1, rows * 18));
        return new int[]{gx, gy, gw, gh, maxScroll, barH};
    }

    /** Jumps the picker scroll to the drag point. */
    private void setPickerScrollFromMouse(double mouseY) {
        int[] geo = boardPickerScrollGeometry();
        if (geo == null) return;
        int gy = geo[1], gh = geo[3], maxScroll = geo[4], barH = geo[5];
        int travel = Math.max(1, gh - barH);
        // Centers the bar on the cursor and maps its travel (gh - barH, for example 70) onto
        // 0..maxScroll, clamped at both ends.
        float t = (float) ((mouseY - gy - barH / 2.0) / travel);
        boardPickerScroll = Math.max(0, Math.min(maxScroll, t * maxScroll));
    }

    /** Starts a drag if a left-click lands on the picker scrollbar. */
    private boolean clickPickerScrollbar(double mouseX, double mouseY) {
        int[] geo = boardPickerScrollGeometry();
        if (geo == null) return false;
        int gx = geo[0], gy = geo[1], gw = geo[2], gh = geo[3];
        // The scrollbar is the rightmost 5 px column of the grid.
        if (mouseX < gx + gw - 5 || mouseX >= gx + gw) return false;
        if (mouseY < gy || mouseY >= gy + gh) return false;
        draggingPickerBar = true;
        setPickerScrollFromMouse(mouseY);
        return true;
    }

    /** Renders the item picker grid in {@link #boardPickerBounds()}. */
    private void renderBoardPicker(GuiGraphics g, int mouseX, int mouseY) {
        int[] pb = boardPickerBounds();
        if (pb == null) return;
        int gx = pb[0];
        int gy = pb[1] + 20; // below the search box
        int gw = pb[2];
        int gh = pb[3] - 20;
        if (gh < 20) return;
        g.m_280509_(gx, gy, gx + gw, gy + gh, 0x60000000);
        g.m_280509_(gx, gy, gx + gw, gy + 1, 0xFF3A3A48);
        g.m_280509_(gx, gy + gh - 1, gx + gw, gy + gh, 0xFF3A3A48);
        int cols = Math.max(1, (gw - 6) / 18);
        int rows = (boardPickerResults.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows * 18 - gh + 4);
        // Clamped every frame because a narrower search can shrink the results below the current
        // scroll.
        boardPickerScroll = Math.max(0, Math.min(maxScroll, boardPickerScroll));

        ItemStack hovered = ItemStack.f_41583_;
        g.m_280588_(gx, gy, gx + gw, gy + gh);
        for (int i = 0; i < boardPickerResults.size(); i++) {
            int ix = gx + 3 + (i % cols) * 18;
            int iy = gy + 2 + (i / cols) * 18 - Math.round(boardPickerScroll);
            // Cells entirely outside the grid are skipped. Partly visible ones are drawn and cut
            // by the clip.
            if (iy + 16 < gy || iy > gy + gh) continue; // whole cell scrolled out
            ItemStack stack = boardPickerResults.get(i);
            // A cell is hoverable only inside the clip — the scissor cuts the
            // rendering but not mouse hit-testing, so rows scrolled out of view
            // would otherwise still grab tooltips.
            if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16
                    && mouseY >= gy && mouseY < gy + gh) {
                g.m_280509_(ix - 1, iy - 1, ix + 17, iy + 17, 0x8033334F);
                hovered = stack;
            }
            g.m_280480_(stack, ix, iy);
        }
        g.m_280618_();

        if (maxScroll > 0) {
            int barH = Math.max(8, gh * gh / (rows * 18));
            int barY = gy + Math.round((gh - barH) * (boardPickerScroll / maxScroll));
            int barX = gx + gw - 5;
            boolean overBar = mouseX >= barX && mouseX < gx + gw && mouseY >= gy && mouseY < gy + gh;
            g.m_280509_(barX, gy, gx + gw, gy + gh, 0x40000000);
            g.m_280509_(barX, barY, gx + gw, barY + barH, (draggingPickerBar || overBar) ? 0xFF8888BB : 0xFF555577);
        }

        // The tooltip is suppressed while a stack is held on the cursor.
        if (!hovered.m_41619_() && heldStack.m_41619_()) {
            g.m_280153_(f_96547_, hovered, mouseX, mouseY);
        }
    }

    /** Draws the held stack stuck to the cursor. */
    private void renderBoardDrag(GuiGraphics g, int mouseX, int mouseY) {
        if (heldStack.m_41619_()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        // The offset of 8 centers the 16 px icon on the cursor.
        g.m_280480_(heldStack, mouseX - 8, mouseY - 8);
        BoardScreen.renderCount(g, f_96547_, heldStack, mouseX - 8, mouseY - 8);
        g.m_280168_().m_85849_();
    }

    /**
     * Click in the interactive preview: left click picks a stack up / applies the
     * held one, right click with an empty hand wipes the slot. Returns true when
     * the click landed on a preview slot.
     */
    private boolean clickPreviewSlot(double mouseX, double mouseY, int button) {
        if (boardPreview == null) return false;
        int[] hit = boardPreview.slotAt(mouseX, mouseY);
        if (hit == null) return false; // not on a slot

        // Save the open fields first; the rebuild after the click would drop them.
        captureBoardFields();
        com.google.gson.JsonArray flat = flatTrades();
        int tradeIndex = tradeIndexFromPreview(hit[0]);
        if (tradeIndex < 0 || tradeIndex >= flat.size() || !flat.get(tradeIndex).isJsonObject()) {
            // The click is still consumed when the slot maps to no trade, so it does not fall
            // through to other handlers.
            return true;
        }
        JsonObject trade = flat.get(tradeIndex).getAsJsonObject();
        // Preview column 1 is the result slot (2). Every other column edits the cost through slot
        // 0.
        int slot = hit[1] == 1 ? 2 : 0;
        if (button == 1) { // right click with an empty hand wipes the slot
            if (heldStack.m_41619_()) {
                setSlotStack(trade, slot, ItemStack.f_41583_);
                writeTrades(flat);
                markBoardsDirty();
                m_232761_();
            }
            // A right click while holding a stack changes nothing but is still consumed.
            return true;
        }
        // Left click: place the held stack, or pick up the slot's contents.
        if (!heldStack.m_41619_()) {
            setSlotStack(trade, slot, heldStack.m_41777_());
            heldStack = ItemStack.f_41583_;
        } else {
            ItemStack existing = slotStack(trade, slot);
            if (existing.m_41619_()) return true; // empty slot + empty hand — nothing to do
            heldStack = existing.m_41777_();
            setSlotStack(trade, slot, ItemStack.f_41583_);
        }
        writeTrades(flat);
        markBoardsDirty();
        m_232761_();
        return true;
    }

    /**
     * Click in the picker: left takes the item (or adds to a matching held stack),
     * right click clears the held stack.
     */
    private boolean clickBoardPicker(double mouseX, double mouseY, int button) {
        if (button == 0 && clickPickerScrollbar(mouseX, mouseY)) return true;
        int[] pb = boardPickerBounds();
        if (pb == null) return false;
        int gx = pb[0];
        int gy = pb[1] + 20;
        int gw = pb[2];
        int gh = pb[3] - 20;
        if (mouseX < gx || mouseX >= gx + gw || mouseY < gy || mouseY >= gy + gh) return false;
        int cols = Math.max(1, (gw - 6) / 18);
        // The int cast truncates toward zero, so a click in the 3 px left margin still lands in
        // column 0. The 2 px gaps between icons count as part of a cell.
        int col = (int) ((mouseX - gx - 3) / 18d);
        int row = (int) ((mouseY - gy - 2 + boardPickerScroll) / 18d);
        int index = (col >= 0 && col < cols && row >= 0) ? row * cols + col : -1;
        // A right click anywhere in the grid clears the held stack, even off an item.
        if (button == 1) {
            heldStack = ItemStack.f_41583_;
            return true;
        }
        if (index >= 0 && index < boardPickerResults.size()) {
            ItemStack picked = boardPickerResults.get(index);
            // The same modifier steps are used for scrolling the held stack. Counts are capped at
            // 9999.
            int step = net.minecraft.client.gui.screens.Screen.m_96638_() ? 64 // shift: 64
                    : net.minecraft.client.gui.screens.Screen.m_96637_() ? 10 : 1; // ctrl: 10 / plain: 1
            if (!heldStack.m_41619_() && net.minecraft.world.item.ItemStack.m_150942_(heldStack, picked)) {
                heldStack.m_41764_(Math.min(MAX_TRADE_COUNT, heldStack.m_41613_() + step));
            } else {
                heldStack = picked.m_41777_();
                heldStack.m_41764_(Math.min(MAX_TRADE_COUNT, step));
            }
        }
        return true;
    }

    /** Scrolling the mouse wheel over the cursor-stuck stack changes its count. */
    private boolean scrollHeldStack(double delta) {
        if (heldStack.m_41619_()) return false;
        int step = net.minecraft.client.gui.screens.Screen.m_96638_() ? 64
                : net.minecraft.client.gui.screens.Screen.m_96637_() ? 10 : 1;
        int dir = delta > 0 ? 1 : -1;
        // Scrolling never goes below 1, so the wheel can't empty the held stack. It is cleared
        // only by a right click in the picker.
        heldStack.m_41764_(Math.max(1, Math.min(MAX_TRADE_COUNT, heldStack.m_41613_() + dir * step)));
        return true;
    }

    /** Space for the board preview, absolute screen space, right of the editor column. */
    private int[] boardPreviewArea() {
        int left = boardPreviewLeft();
        int right = panelLeft + panelWidth - 8;
        int top = bodyTop + 30;
        int bottom = panelTop + panelHeight - 34;
        return new int[]{left, top, right - left, bottom - top};
    }

    /** Vertically centered 272×216 preview bounds, or null when they won't fit. */
    private int[] boardPreviewBounds() {
        int[] area = boardPreviewArea();
        if (area[2] < BOARD_PREVIEW_W || area[3] < BOARD_PREVIEW_H) return null;
        // Left-aligned and centered vertically. For example, an area 256 px tall puts the preview
        // 20 px below its top.
        return new int[]{area[0], area[1] + (area[3] - BOARD_PREVIEW_H) / 2,
                BOARD_PREVIEW_W, BOARD_PREVIEW_H};
    }

    /** @return the original trade index that display slot {@code displayIndex} edits. */
    private int tradeIndexFromPreview(int displayIndex)
    {
        // Negative display slots map to -1. Slots past the recorded order, or recorded as a
        // negative source index, fall back to their own index. With an order of [2, 0, 1], display
        // slot 1 edits trade 0.
        if (displayIndex < 0) return -1;
        if (displayIndex >= previewTradeOrder.size()) return displayIndex;
        int mapped = previewTradeOrder.get(displayIndex);
        return mapped < 0 ? displayIndex : mapped;
    }

    /** Rebuild/refresh the preview BoardScreen from the editor's current board fields. */
    private void buildBoardPreview()
    {
        // The scroll row is read from the old preview before the field is cleared, so a rebuild
        // keeps the user's place. Clearing first means every early return below leaves no stale
        // preview behind.
        normalizeTradeCosts();
        int keepScroll = boardPreview == null ? boardPreviewScroll : boardPreview.getScrollRow();
        boardPreviewScroll = keepScroll;
        boardPreview = null;

        if (selectedBoard == null || boardPreviewBounds() == null)
        {
            return;
        }

        BoardDefinition def;
        try
        {
            // A board that fails to parse is logged and leaves the preview null; the editor itself
            // keeps working.
            def = GSON.fromJson(board(selectedBoard), BoardDefinition.class);
        }
        catch (Exception e)
        {
            LegendaryNPC.LOG.warn("Board '{}' on NPC '{}' could not be parsed, preview disabled: {}",
                selectedBoard, editingId, e.toString());
            return;
        }
        if (def == null)
        {
            LegendaryNPC.LOG.warn("Board '{}' on NPC '{}' parsed to nothing, preview disabled", selectedBoard, editingId);
            return;
        }
        // A leveled board previews at its start level.
        int maxLevel = Math.max(1, def.maxLevel());
        int previewLevel = Math.min(maxLevel, Math.max(1, def.start_level));

        List<OpenBoardPacket.TradeView> views = new ArrayList<>();
        previewTradeOrder.clear();
        for (BoardDefinition.ResolvedTrade rt : def.resolvedTrades())
        {
            // Entries are added in the same order as views, so display slot i maps back to its
            // source trade through previewTradeOrder.get(i).
            previewTradeOrder.add(rt.sourceIndex);
            // A trade is locked until its tier level is reached.
            boolean locked = def.isLeveled() && rt.unlockLevel > previewLevel;
            // A negative maxSells is shown as 0 stock.
            int stockMax = Math.max(0, rt.maxSells);
            views.add(new OpenBoardPacket.TradeView(
                rt.cost, rt.result, locked, false, rt.unlockLevel, rt.xp, 1.0f,
                stockMax, stockMax)); // preview: stock shown full
        }

        // The XP needed is clamped so it is never negative.
        int xpNeeded = Math.max(0, def.xpForLevelUp(previewLevel));
        // A blank title falls back to the board id, a null message to "" and a null color to
        // "red". Progress starts at 0, and the board counts as maxed when the preview level has
        // reached maxLevel.
        OpenBoardPacket pkt = new OpenBoardPacket(
            editingId,
            def.title == null || def.title.isBlank() ? selectedBoard : def.title,
            def.message == null ? "" : def.message,
            def.color == null ? "red" : def.color,
            def.isLeveled(),
            previewLevel,
            0f,
            previewLevel >= maxLevel,
            maxLevel,
            0, xpNeeded, 0, 0,
            views);

        int[] pv = boardPreviewBounds();
        if (pv == null)
        {
            return;
        }

        boardPreview = new BoardScreen(pkt);
        boardPreview.setPreviewMode(true);
        boardPreview.m_6575_(Minecraft.m_91087_(), pv[0] * 2 + BOARD_PREVIEW_W, pv[1] * 2 + BOARD_PREVIEW_H);
        // The scroll row saved at the top is reapplied so that edits do not jump the preview back
        // to the first row.
        boardPreview.setScrollRow(keepScroll);
    }

    /** Render the board this NPC would show a player. */
    private void renderBoardPreview(GuiGraphics g, int mouseX, int mouseY, float partialTick)
    {
        int[] pv = boardPreviewBounds();
        if (pv == null || boardPreview == null)
        {
            return;
        }
        g.m_280056_(f_96547_, "Preview", pv[0], pv[1] - 11, 0x9A9AA5, false);
        // The preview only sees the cursor while it is inside the preview and no trade popup is open.
        boolean inside = !tradePopupOpen() && mouseX >= pv[0] && mouseX < pv[0] + pv[2] && mouseY >= pv[1] && mouseY < pv[1] + pv[3];
        boardPreview.m_88315_(g, inside ? mouseX : -1, inside ? mouseY : -1, partialTick);
    }

    /** Write the editor's fields into the tree and send the whole file to the server. */
    private void saveBoards()
    {
        // Fields are captured before the null check so that the tree holds the latest edits
        // whenever it exists.
        captureBoardFields();
        if (boardsRoot == null) return;
        rawBoardsJson = GSON.toJson(boardsRoot);
        // These fields are static, so the saved JSON and its NPC id outlive this screen instance.
        pendingBoardsFor = editingId;
        pendingBoardsJson = rawBoardsJson;
        // The file goes in parts of up to PART_CHARS characters; a part never ends inside a surrogate pair.
        int start = 0;
        do
        {
            int end = Math.min(rawBoardsJson.length(), start + SaveBoardsPacket.PART_CHARS);
            if (end < rawBoardsJson.length() && Character.isHighSurrogate(rawBoardsJson.charAt(end - 1))) end--;
            ModNetwork.CHANNEL.sendToServer(new SaveBoardsPacket(editingId, rawBoardsJson.substring(start, end),
                    start == 0, end == rawBoardsJson.length()));
            start = end;
        } while (start < rawBoardsJson.length());
        savedFlashUntil = Util.m_137550_() + 1200;
        m_232761_();
    }

    // ================= Presets view =================
    // Framed layout: a category column that scrolls on its own and two preset columns
    // that scroll together, with the gear browser to their right.

    private void initPresetView()
    {
        presetButtons.clear(); presetButtonIds.clear(); presetPlusButtons.clear();
        categoryButtons.clear();
        int x0 = panelLeft + 8, colW = presetColumnWidth();

        // Search across the whole preset list; scrolling is per-column below.
        presetSearchBox = new EditBox(f_96547_, x0, bodyTop + 6, colW * 3 + 12 - 26, 16, Component.m_237113_("Search NPCs"));
        presetSearchBox.m_257771_(Component.m_237113_("Search NPCs..."));
        presetSearchBox.m_94199_(64);
        presetSearchBox.m_94144_(presetQuery);
        // Any change to the query resets the scroll to 0, so the filtered list starts at its top.
        presetSearchBox.m_94151_(q -> { presetQuery = q; presetScroll = 0; refreshPresetList(); });
        m_142416_(presetSearchBox);
        m_142416_(Button.m_253074_(Component.m_237113_("x"), b -> presetSearchBox.m_94144_(""))
            .m_252987_(x0 + colW * 3 + 12 - 22, bodyTop + 6, 16, 16).m_253136_());

        buildPresetButtons();

        // Bottom nav — the way into the other views.
        int navY = panelTop + panelHeight - 22;
        m_142416_(Button.m_253074_(Component.m_237113_("Create NPC template"),
            b -> { npcView = NpcView.CREATE; m_232761_(); })
            .m_252987_(panelLeft + 8, navY, 130, 18).m_253136_());
        // The remove button appears only when the editor is bound to an entity (entityId >= 0).
        if (entityId >= 0)
        {
            // Two-click confirm: a stray click must not delete the NPC the editor has open.
            Button removeBtn = m_142416_(Button.m_253074_(
                Component.m_237113_(System.currentTimeMillis() < deleteEntityArmedUntil ? "Confirm remove" : "Remove NPC")
                    .m_130940_(ChatFormatting.RED), b -> {
                if (System.currentTimeMillis() < deleteEntityArmedUntil)
                {
                    ModNetwork.CHANNEL.sendToServer(new DeleteNpcPacket(entityId));
                    m_7379_();
                }
                else
                {
                    // Arming lasts 4000 ms. A click after that window arms it again instead of
                    // deleting.
                    deleteEntityArmedUntil = System.currentTimeMillis() + 4000;
                    m_232761_(); // re-init so the button shows its armed state
                }
            })
            .m_252987_(panelLeft + 8 + 136, navY, 100, 18).m_253136_());
            removeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Removes this NPC entity from the world. The profile and its files are kept.")));
        }

        // ── Dedicated gear panel (right of the lists) ──

        // Gear search + browser (right side).
        int[] gb = gearBrowserBounds();
        if (gb != null)
        {
            gearSearchBox = new EditBox(f_96547_, gb[0], gb[1], gb[2], 14, Component.m_237113_("Search gear"));
            gearSearchBox.m_257771_(Component.m_237113_("Search gear..."));
            gearSearchBox.m_94199_(64);
            gearSearchBox.m_94144_(gearQuery);
            gearSearchBox.m_94151_(q -> { gearQuery = q; gearScroll = 0f; refreshGearResults(); });
            m_142416_(gearSearchBox);
        }
        else
        {
            // Null when there is no room for the browser; callers must check for it.
            gearSearchBox = null;
        }
        refreshGearResults();
    }

    /** Height of the preview box above the gear browser, capped at 210. */
    private int previewBoxHeight()
    {
        // The preview box takes the list height minus the 94-high browser and a 10 gap. A list
        // height of 300 gives min(210, 196) = 196.
        return Math.min(210, presetListViewHeight() - 94 - 10);
    }

    /** Gear-browser bounds {x, y, w, h} under the preview box, or null if too short. */
    private int[] gearBrowserBounds()
    {
        int y0 = bodyTop + 8;
        int listRight = presetListRight();
        int prevLeft = listRight + 14;
        // The preview width is also limited by the space left between the lists and the panel's
        // right edge.
        int prevW = Math.min(presetPreviewWidth(), panelLeft + panelWidth - 8 - prevLeft);
        int prevH = previewBoxHeight();
        if (prevW < 60 || prevH < 60) return null;
        int gridTop = y0 + prevH + 6;
        // The browser (search row plus grid) needs 94px above the nav bar.
        if (gridTop + 94 > panelTop + panelHeight - 26) return null;
        int gridH = 94;
        return new int[] { prevLeft, gridTop, prevW, gridH };
    }

    /** Rebuild the filtered ItemStack list for the browser. */
    private void refreshGearResults()
    {
        // The full item list is built once and kept in a static field for every later screen; only
        // the filtered results are rebuilt.
        if (allGearItems == null)
        {
            allGearItems = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS)
            {
                if (item == Items.f_41852_) continue;
                allGearItems.add(new ItemStack(item));
            }
        }
        gearResults.clear();
        // The query matches either the display name or the registry id. Both sides of the match
        // are lower case.
        String q = gearQuery.toLowerCase(Locale.ROOT).trim();
        for (ItemStack stack : allGearItems)
        {
            if (!q.isEmpty() && !stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)
                && !String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).contains(q)) continue;
            gearResults.add(stack);
        }
    }

    /** Draw the searchable gear browser grid under its search box. */
    private void renderGearBrowser(GuiGraphics g, int mouseX, int mouseY)
    {
        int[] gb = gearBrowserBounds();
        if (gb == null) return;
        // The top 18 of the bounds belong to the search box (14 high plus a 4 gap), so a 94-high
        // browser leaves a 76-high grid.
        int gx = gb[0], gy = gb[1] + 18, gw = gb[2], gh = gb[3] - 18;
        if (gh < 20) return;
        g.m_280509_(gx, gy, gx + gw, gy + gh, 0x60000000);

        // A 200-wide grid fits (200 - 4) / 18 = 10 columns. With 100 results that is 10 rows, and
        // maxScroll = 180 - 76 + 4 = 108.
        int cols = Math.max(1, (gw - 4) / 18);
        int rows = (gearResults.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows * 18 - gh + 4);
        gearScroll = Math.max(0, Math.min(maxScroll, gearScroll));

        ItemStack hovered = ItemStack.f_41583_;
        g.m_280588_(gx, gy, gx + gw, gy + gh);
        for (int i = 0; i < gearResults.size(); i++)
        {
            int ix = gx + 2 + (i % cols) * 18;
            int iy = gy + 2 + (i / cols) * 18 - Math.round(gearScroll);
            // Icons entirely outside the grid are skipped.
            if (iy + 16 < gy || iy > gy + gh) continue;
            ItemStack stack = gearResults.get(i);
            // Hover also requires the mouse to be inside the grid, so a partly clipped icon cannot
            // be hovered through its hidden part.
            boolean hover = mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16 && mouseY >= gy && mouseY < gy + gh;
            if (hover) { g.m_280509_(ix - 1, iy - 1, ix + 17, iy + 17, 0x8033334F); hovered = stack; }
            g.m_280480_(stack, ix, iy);
        }
        g.m_280618_();

        if (maxScroll > 0)
        {
            // The bar height follows the visible fraction of the content, with a minimum of 8.
            // With gh 76 and 10 rows: 76 * 76 / 180 = 32.
            int barH = Math.max(8, gh * gh / (rows * 18));
            int barY = gy + Math.round((gh - barH) * (gearScroll / maxScroll));
            g.m_280509_(gx + gw - 2, barY, gx + gw, barY + barH, 0xFF555577);
        }
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    /** Preview width: ~30% of the panel, capped at 200. */
    private int presetPreviewWidth()
    {
        // A panel 400 wide gives 120; from about 667 upward the width stays at 200.
        return Math.min(200, panelWidth * 3 / 10);
    }

    private int presetColumnWidth()
    {
        // Three columns share the width left of the preview, with 6 gaps between them. A panel 600
        // wide gives listW 390 and colW min(170, 126) = 126.
        int listW = panelWidth - 16 - presetPreviewWidth() - 14;
        return Math.min(170, (listW - 12) / 3);
    }

    private int presetListRight()
    {
        int x0 = panelLeft + 8, colW = presetColumnWidth();
        return x0 + colW * 3 + 12;
    }

    private List<String> presetCategoryList()
    {
        // Categories are sorted ignoring case, and names that differ only in case collapse into
        // one entry. "ALL" always comes first.
        TreeSet<String> cats = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String cat : presetCategories.values())
        {
            if (cat != null && !cat.isEmpty()) cats.add(cat);
        }
        List<String> out = new ArrayList<>();
        out.add("ALL");
        out.addAll(cats);
        return out;
    }

    private void buildPresetButtons()
    {
        int x0 = panelLeft + 8, colW = presetColumnWidth();

        // Category column.
        List<String> cats = presetCategoryList();
        // If the selected category no longer exists, the selection falls back to "ALL".
        if (!cats.contains(selectedCategory)) selectedCategory = "ALL";
        for (String cat : cats)
        {
            // Buttons are created at y 0; layoutPresetButtons positions them.
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(cat), b -> {
                selectedCategory = cat;
                presetScroll = 0;
                refreshPresetList();
            }).m_252987_(x0, 0, colW, 20).m_253136_());
            if (cat.equals(selectedCategory)) button.f_93623_ = false;
            categoryButtons.add(button);
        }

        // Two alternating preset columns.
        List<String> shown = filteredPresets();
        for (int i = 0; i < shown.size(); i++)
        {
            String preset = shown.get(i);
            // Preset i goes to column i % 2 and row i / 2. With colW 126, the columns start at x0
            // + 132 and x0 + 264.
            int cellX = x0 + colW + 6 + (i % 2) * (colW + 6);
            // This button is 26 narrower than the column, leaving room for the 20-wide "+" placed
            // 22 in from the column's right side.
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(preset), b -> switchPreset(preset))
                .m_252987_(cellX, 0, colW - 26, 20).m_253136_());
            if (preset.equals(definitionId)) button.f_93623_ = false; // already open in editor

            presetButtons.add(button);
            presetButtonIds.add(preset);

            // "+" beside each preset requests that preset's JSON for this entity.
            Button plus = m_142416_(Button.m_253074_(Component.m_237113_("+"),
                    b -> ModNetwork.CHANNEL.sendToServer(new RequestNpcJsonPacket(entityId, preset)))
                .m_252987_(cellX + colW - 22, 0, 20, 20).m_253136_());
            presetPlusButtons.add(plus);
        }
        layoutPresetButtons();
    }

    /** Rebuild the preset list under the current filter/category. */
    private void refreshPresetList()
    {
        // Old widgets are removed before the rebuild; otherwise the stale buttons would stay on
        // screen next to the new ones.
        for (Button b : presetButtons) m_169411_(b);
        for (Button b : presetPlusButtons) m_169411_(b);
        for (Button b : categoryButtons) m_169411_(b);
        presetButtons.clear(); presetButtonIds.clear(); presetPlusButtons.clear();
        categoryButtons.clear();
        buildPresetButtons();
    }

    private List<String> filteredPresets()
    {
        String q = presetQuery == null ? "" : presetQuery.toLowerCase(Locale.ROOT).trim();
        boolean all = "ALL".equals(selectedCategory);
        List<String> out = new ArrayList<>();
        for (String preset : presets)
        {
            // A preset with no category appears only under "ALL". Category matching ignores case.
            if (!all && !selectedCategory.equalsIgnoreCase(presetCategories.getOrDefault(preset, ""))) continue;
            if (!q.isEmpty() && !preset.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(preset);
        }
        return out;
    }

    /** True when the mouse is over the category column. */
    private boolean overCategoryColumn(double mouseX)
    {
        int x0 = panelLeft + 8;
        // The column counts as 3 wider, which takes in half of the 6 gap before the preset
        // columns.
        return mouseX >= x0 && mouseX < x0 + presetColumnWidth() + 3;
    }

    /** Height the preset columns scroll within (between the search row and nav bar). */
    private int presetListViewHeight()
    {
        int y0 = bodyTop + 26; // 6 top + 16 search + 4 gap
        int navY = panelTop + panelHeight - 30; // bands bottom out at nav-8
        return navY - y0;
    }

    private void layoutPresetButtons()
    {
        int y0 = bodyTop + 26;
        int viewH = presetListViewHeight();
        // Presets fill rows of two, each 22 high, so 7 presets take 4 rows and 88 height.
        int maxScroll = Math.max(0, ((presetButtons.size() + 1) / 2) * 22 - viewH);
        presetScroll = Math.max(0, Math.min(maxScroll, presetScroll));
        int maxCatScroll = Math.max(0, categoryButtons.size() * 22 - viewH);
        categoryScroll = Math.max(0, Math.min(maxCatScroll, categoryScroll));

        // Category rows scroll independently; a row outside the band is hidden.
        for (int i = 0; i < categoryButtons.size(); i++)
        {
            int by = y0 + i * 22 - Math.round(categoryScroll);
            Button b = categoryButtons.get(i);
            b.m_253211_(by);
            // Only rows lying fully inside the band are visible.
            b.f_93624_ = by >= y0 && by + 20 <= y0 + viewH;
        }

        // Two alternating columns scroll as one; they must hide together.
        for (int i = 0; i < presetButtons.size(); i++)
        {
            int by = y0 + (i / 2) * 22 - Math.round(presetScroll);
            boolean visible = by >= y0 && by + 20 <= y0 + viewH;
            // Both lists are filled in lockstep, so the same index is a preset and its "+" button.
            Button b1 = presetButtons.get(i), b2 = presetPlusButtons.get(i);
            b1.m_253211_(by); b2.m_253211_(by);
            b1.f_93624_ = visible; b2.f_93624_ = visible;
        }
    }

    /** Record a gear-slot override for the current NPC preview, dropping stale overrides of
     *  a different NPC. */
    private void setGearOverride(int slot, String itemId)
    {
        // npcPreviewId must be non-null here. Switching to another NPC clears every override
        // before the new one is stored.
        if (!npcPreviewId.equals(gearOverrideDef))
        {
            gearOverrideDef = npcPreviewId;
            Arrays.fill(gearOverrides, null);
        }
        gearOverrides[slot] = itemId;
    }

    /** Whether a stack can be worn in the given paper-doll slot: anything may sit in the
     *  hands; armour must match its equipment slot. */
    private static boolean gearFitsSlot(ItemStack stack, int slot)
    {
        // Slots 0 and 1 are the hands and accept any item. Armour slots need an Equipable item
        // whose slot matches.
        if (slot < 2) return true;
        if (stack.m_41720_() instanceof Equipable equipable) return equipable.m_40402_() == GEAR_SLOTS[slot];
        return false;
    }

    /** Current gear item id of an NPC's client-side preview slot (override first, then the
     *  preview definition's appearance). */
    private String gearFieldValue(String defId, int slot)
    {
        // An override applies only to the NPC it was recorded for; otherwise the definition's
        // appearance is used.
        if (defId != null && defId.equals(gearOverrideDef) && gearOverrides[slot] != null) return gearOverrides[slot];
        NpcDefinition def = NpcDefinitionManager.get(defId);
        if (def == null || def.appearance == null) return "";
        return switch (slot)
        {
            case 0 -> def.appearance.mainHand;
            case 1 -> def.appearance.offHand;
            case 2 -> def.appearance.helmet;
            case 3 -> def.appearance.chestplate;
            case 4 -> def.appearance.leggings;
            case 5 -> def.appearance.boots;
            default -> "";
        };
    }

    /** Bounds {x, y, w, h} of the given paper-doll slot.
     *  Mirrors the layout drawn in {@link #renderGearSlots}. */
    private int[] gearSlotBounds(int slot)
    {
        int listRight = presetListRight();
        int prevLeft = listRight + 14;
        int prevTop = bodyTop + 8;
        // Slots stack downward 20 apart, so slot 5 sits at prevTop + 104. Hit-testing and drawing
        // both depend on these bounds.
        return new int[] { prevLeft + 4, prevTop + 4 + slot * 20, 18, 18 };
    }

    /** Draw the 6 paper-doll gear slots along the left edge of the preview box. Existing
     *  gear renders as the item's own icon. */
    private void renderGearSlots(GuiGraphics g, int mouseX, int mouseY)
    {
        ItemStack hoveredStack = ItemStack.f_41583_;
        for (int i = 0; i < GEAR_SLOT_KEYS.length; i++)
        {
            int[] sb = gearSlotBounds(i);
            boolean hover = mouseX >= sb[0] && mouseX < sb[0] + 18 && mouseY >= sb[1] && mouseY < sb[1] + 18;
            // The gold border shows only while a dragged stack fits the slot.
            boolean fits = !draggedGearStack.m_41619_() && gearFitsSlot(draggedGearStack, i);
            int border = fits
                ? (hover ? 0xFFF8C954 : 0xFFB8963E)
                : (hover ? 0xFFAAAAAA : 0xFF555577);
            g.m_280509_(sb[0] - 1, sb[1] - 1, sb[0] + 19, sb[1] + 19, border);
            g.m_280509_(sb[0], sb[1], sb[0] + 18, sb[1] + 18, 0xF0202030);

            ItemStack stack = previewItem(gearFieldValue(npcPreviewId, i));
            if (!stack.m_41619_())
            {
                g.m_280480_(stack, sb[0] + 1, sb[1] + 1);
                if (hover) hoveredStack = stack;
            }
        }
        if (!hoveredStack.m_41619_()) g.m_280153_(f_96547_, hoveredStack, mouseX, mouseY);
    }

    /** Resolve an item id to a single ItemStack for icon display; empty if unknown/invalid. */
    private static ItemStack previewItem(String id)
    {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        try
        {
            // A malformed id throws when parsed, and the catch turns it into an empty stack.
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
            return new ItemStack(item);
        }
        catch (Exception e)
        {
            return ItemStack.f_41583_;
        }
    }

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
        int midFieldW = Math.min(130, right - NPC_PICKER_MIN_W - 16 - midFieldX);
        boolean wide = midFieldW >= 80;
        // In the two-column layout the picker starts a fixed 200px into the panel.
        npcPickerLeft = wide ? midFieldX + midFieldW + 16 : panelLeft + 200;
        // Cap the picker column at 320px and give the middle column the slack.
        if (wide && right - npcPickerLeft > NPC_PICKER_MAX_W) { npcPickerLeft = right - NPC_PICKER_MAX_W; midFieldW = Math.min(170, npcPickerLeft - 16 - midFieldX); }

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
        return right - left >= NPC_PICKER_MIN_W && bottom - top >= 120 ? new int[]{left, top, right - left, bottom - top} : null;
    }

    /**
     * Draws the model picker: a dark box with a live preview of the entity type named by
     * appearance.model, its name above and a position counter below. The villager id is used when
     * no model has been chosen.
     */
    private void renderModelPicker(GuiGraphics g, int mouseX, int mouseY) {
        int[] pk = modelPickerBounds();
        if (pk == null || this.f_96541_ == null || this.f_96541_.f_91073_ == null) return;
        String currentId = this.textState.getOrDefault("appearance.model", "minecraft:villager");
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
            String arms = this.boolState.getOrDefault("appearance.slim", false) ? "Slim arms" : "Normal arms";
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

    void applyTriggerLocally(String trigger, JsonArray actions) {
        JsonObject root;
        // Malformed json starts from a fresh object instead of failing the local update.
        try { root = GSON.fromJson(rawNpcJson, JsonObject.class); } catch (JsonParseException e) { root = null; }
        if (root == null) root = new JsonObject();
        JsonObject triggers = childObject(root, "triggers");
        String[] parts = trigger.split("\\.");
        JsonObject owner = NpcDefinitionManager.walkTriggerPath(triggers, parts);
        String leaf = parts[parts.length - 1];
        // A null or empty list removes the trigger key instead of storing an empty array.
        if (actions == null || actions.isEmpty()) owner.remove(leaf); else owner.add(leaf, actions);
        root.add("triggers", triggers);
        rawNpcJson = GSON.toJson(root);
        m_232761_();
    }

    // Rebuilds on_time from the panel's rows, keeping each row's existing actions.
    private JsonArray buildOnTime() {
        JsonObject triggers = triggersObject();
        JsonArray existing = triggers.has("on_time") && triggers.get("on_time").isJsonArray()
                ? triggers.getAsJsonArray("on_time") : new JsonArray();
        JsonArray out = new JsonArray();
        for (int i = 0; i < onTimeCount; i++) {
            // Rows are matched to the stored entries by index, so each row keeps its own "do"
            // list. Removing a row shifts the later rows onto the next entries.
            JsonObject entry = (i < existing.size() && existing.get(i).isJsonObject())
                    ? existing.get(i).getAsJsonObject() : new JsonObject();
            // A row without captured field text takes 13000, the same default that addOnTime
            // writes.
            String at = textState.getOrDefault("triggers.on_time." + i + ".at", "13000").trim();
            int tick;
            try { tick = Integer.parseInt(at); } catch (NumberFormatException ex) { tick = 13000; }
            // Wraps any tick into 0..23999, so negative or overlong entries still land inside one
            // day. For example, -1000 becomes 23000 and 25000 becomes 1000. Text that is not a
            // number falls back to 13000.
            entry.addProperty("at", String.valueOf(((tick % 24000) + 24000) % 24000));
            if (!entry.has("do")) entry.add("do", new JsonArray());
            out.add(entry);
        }
        return out;
    }

    private void sendOnTime(JsonArray onTime) {
        ModNetwork.CHANNEL.sendToServer(
                new SaveTriggerPacket(entityId, editingId, "on_time", GSON.toJson(onTime)));
        applyTriggerLocally("on_time", onTime);
    }

    // Adds a schedule row at tick 13000 with an empty action list.
    private void addOnTime() {
        // Field text must be captured first; buildOnTime reads the times from textState, not from
        // the widgets.
        captureState();
        JsonArray onTime = buildOnTime();
        JsonObject entry = new JsonObject();
        entry.addProperty("at", "13000");
        entry.add("do", new JsonArray());
        onTime.add(entry);
        sendOnTime(onTime);
    }

    private void removeOnTime(int index) {
        captureState();
        JsonArray onTime = buildOnTime();
        // An out-of-range index is ignored, but the rebuilt list is still sent so edited times are
        // saved.
        if (index >= 0 && index < onTime.size()) onTime.remove(index);
        sendOnTime(onTime);
    }

    private void saveProximity() {
        captureState();
        // The schedule rows are resent with the proximity values, so edited "at" fields are not
        // lost when only this panel is saved.
        if (onTimeCount > 0) sendOnTime(buildOnTime());
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        putNumber(values, "triggers.on_proximity.radius", 6.0);
        putNumber(values, "triggers.on_proximity.cooldown", 100.0);
        values.put("triggers.on_proximity.refire", boolState.getOrDefault("triggers.on_proximity.refire", true));
        values.put("triggers.on_proximity.repeat", boolState.getOrDefault("triggers.on_proximity.repeat", false));
        ModNetwork.CHANNEL.sendToServer(new SaveNpcEditsPacket(editingId, values));
        // The "Saved" text shows for 1.2 seconds.
        savedFlashUntil = Util.m_137550_() + 1200L;
    }

    // True is "this is hidden".
    private void addVisibilityEye(String key, String what, int x, int y) {
        boolean hidden = boolState.getOrDefault(key, false);
        var eye = Button.m_253074_(
                Component.m_237113_(hidden ? "○" : "◉"),
                button -> {
                    // The current state is read again on click; the captured `hidden` value only
                    // picks the icon and tooltip.
                    boolState.put(key, !boolState.getOrDefault(key, false));
                    m_232761_();
                })
                .m_252987_(x, y, 18, 18)
                .m_253136_();
        eye.m_257544_(Tooltip.m_257550_(Component.m_237113_(hidden
                ? "The " + what + " is hidden above the NPC. Click to show it."
                : "The " + what + " is shown above the NPC. Click to hide it.")));
        m_142416_(eye);
    }

    private void addTextField(String key, String label, int labelX, int fieldX, int y, int width) {
        EditBox box = new EditBox(f_96547_, fieldX, y, width, 18, Component.m_237113_(label));
        box.m_94199_(256);
        box.m_94144_(textState.getOrDefault(key, ""));
        box.m_94151_(value -> markDirty());
        m_142416_(box);
        textFields.put(key, box);
        labels.put(key, label);
        labelX(key, labelX);
        String help = HELP.get(key);
        // The help icon sits 3 pixels to the right of the field.
        if (help != null) helpSpots.add(new HelpSpot(fieldX + width + 3, y + 5, help));
    }

    private void labelX(String key, int x) {
        labelXs.put(key, x);
    }

    private void addToggle(String key, String label, int x, int y, int width) {
        net.minecraft.client.gui.components.CycleButton<Boolean> button = CycleButton.m_168916_(
                        boolState.getOrDefault(key, false))
                .m_168936_(x, y, width, 17, Component.m_237113_(label),
                        (b, value) -> onToggle(key, b, value));
        m_142416_(button);
        toggles.put(key, button);
        String help = HELP.get(key);
        if (help != null) helpSpots.add(new HelpSpot(x + width + 3, y + 5, help));
    }

    // A toggle's new value goes into boolState and schedules the auto-save.
    private void onToggle(String key, CycleButton<Boolean> button, Boolean value) {
        boolState.put(key, value); markDirty();
    }

    // Changed widgets are saved about half a second after the last change.
    private void markDirty() {
        // Every change pushes the deadline back, so typing saves once, half a second after the
        // last key.
        autoSaveAt = Util.m_137550_() + 500L;
    }

    // The pose tab saves a moment after the last slider move; sliders fire continuously.
    private void markPoseDirty() {
        poseAutoSaveAt = Util.m_137550_() + 500L;
    }

    // Boards save a moment after the last change.
    private void markBoardsDirty() {
        boardAutoSaveAt = Util.m_137550_() + 500L;
    }

    // Runs the pending autosaves whose quiet period has passed.
    private void flushAutoSave() {
        long now = Util.m_137550_();
        boolean npcEditable = currentTab == Tab.NPC
                && (npcView == NpcView.PROPERTIES || npcView == NpcView.ATTRIBUTES);
        // Zero means no save is pending. The timer is cleared before saving, so a save that marks
        // the screen dirty again reschedules it.
        if (autoSaveAt != 0L && now >= autoSaveAt) {
            autoSaveAt = 0L;
            // When the NPC tab is not on an editable view, the pending save is dropped rather than
            // kept.
            if (npcEditable) save();
        }
        if (poseAutoSaveAt != 0L && now >= poseAutoSaveAt) {
            poseAutoSaveAt = 0L;
            savePose();
        }
        if (boardAutoSaveAt != 0L && now >= boardAutoSaveAt) {
            boardAutoSaveAt = 0L;
            // Without a selected board or loaded root, the pending board save is dropped.
            if (selectedBoard != null && boardsRoot != null) saveBoards();
        }
    }

    private void captureState() {
        for (Map.Entry<String, EditBox> entry : textFields.entrySet()) {
            textState.put(entry.getKey(), entry.getValue().m_94155_());
        }
        for (Map.Entry<String, CycleButton<Boolean>> entry : toggles.entrySet()) {
            boolState.put(entry.getKey(), entry.getValue().m_168883_());
        }
    }

    // Marks the screen dirty when a captured value differs from the last snapshot.
    private void syncStateSnapshot() {
        boolean changed = false;
        for (Map.Entry<String, String> entry : textState.entrySet()) {
            String previous = textSnapshot.put(entry.getKey(), entry.getValue());
            // The first time a key is seen it only seeds the snapshot, so building the fields does
            // not trigger a save.
            if (previous != null && !previous.equals(entry.getValue())) changed = true;
        }
        for (Map.Entry<String, Boolean> entry : boolState.entrySet()) {
            Boolean previous = boolSnapshot.put(entry.getKey(), entry.getValue());
            if (previous != null && !previous.equals(entry.getValue())) changed = true;
        }
        if (changed) markDirty();
    }

    /** Applies a fetched boards json so an open NPC editor shows the real list; keyed to the NPC. */
    public static void acceptBoardsJson(String definitionId, String json) {
        // The json is kept even if no matching editor is open, so a later editor for this NPC can
        // use it in requestBoards.
        pendingBoardsFor = definitionId;
        pendingBoardsJson = json;
        if (Minecraft.m_91087_().f_91080_ instanceof NpcEditorScreen editor
                && definitionId.equals(editor.editingId)) {
            editor.rawBoardsJson = json;
            editor.m_232761_();
        }
    }

    // Uses boards json already received for this NPC, otherwise asks the server once.
    private void requestBoards() {
        if (rawBoardsJson != null) return;
        if (editingId.equals(pendingBoardsFor) && pendingBoardsJson != null) {
            rawBoardsJson = pendingBoardsJson;
            return;
        }
        // At most one request is sent per NPC for this screen, even though requestBoards may run
        // on every rebuild.
        if (requestedBoardsFor != null && requestedBoardsFor.equals(editingId)) return;
        requestedBoardsFor = editingId;
        ModNetwork.CHANNEL.sendToServer(new RequestBoardsPacket(entityId, editingId));
    }

    // Slider values map -180..180 degrees onto 0..1; degrees read back are rounded to 0.5.
    private static double toSlider(double degrees) {
        // Values outside -180..180 are clamped first. For example, 45 degrees gives (45 + 180) /
        // 360 = 0.625.
        double clamped = Math.max(-180.0, Math.min(180.0, degrees));
        return (clamped + 180.0) / 360.0;
    }

    private static double fromSlider(double slider) {
        // Slider 0.625 gives 45. Slider 0.5013 gives 0.468, which is doubled, rounded to 1, and
        // halved to 0.5.
        return Math.round((slider * 360.0 - 180.0) * 2.0) / 2.0;
    }

    private void savePose() {
        pose.loadPoseState(editingId);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> entry : pose.poseState.entrySet()) {
            double[] axes = entry.getValue();
            // A pose that is entirely zero is sent as empty values so it is cleared.
            boolean empty = PoseState.isPoseEmpty(axes);
            String[] names = {"x", "y", "z", "offset_x", "offset_y", "offset_z"};
            for (int i = 0; i < names.length; i++) {
                String key = "appearance.pose." + entry.getKey() + "." + names[i];
                // An all-zero part sends empty strings for all six keys rather than zeros.
                values.put(key, empty ? "" : axes[i]);
            }
        }
        ModNetwork.CHANNEL.sendToServer(new SaveNpcEditsPacket(editingId, values));
        poseSavedFlashUntil = Util.m_137550_() + 1200L;
    }

    private static double wrapYaw(double yaw) {
        // Keeps the yaw in -180..180 (180 itself wraps to -180). For example, 190 becomes -170,
        // and -190 becomes 170 after the negative remainder is shifted up by 360.
        double wrapped = (yaw + 180.0) % 360.0;
        if (wrapped < 0) wrapped += 360.0;
        return wrapped - 180.0;
    }

    // False when the mouse is elsewhere, or when there is no preview box.
    private boolean overPosePreview(double mouseX, double mouseY) {
        int[] pb = posePanelBounds();
        if (pb == null) return false;
        int[] pv = posePreviewBounds(pb);
        // Uses the same 120-pixel minimum as renderPosePreview, so drags never start over a box
        // that is not drawn.
        if (pv[2] - pv[0] < 120) return false;
        return mouseX >= pv[0] && mouseX < pv[2]
                && mouseY >= pv[1] && mouseY < pv[3];
    }

    // Right-hand preview box, shared by the renderer and the mouse hit test.
    private int[] posePreviewBounds(int[] pb) {
        // The preview starts 360 pixels in, just past the two 168-wide columns and their 12-pixel
        // gap.
        int left = pb[0] + 360;
        int right = pb[0] + pb[2];
        int top = pb[1];
        // The bottom 12 pixels are left for the "Drag to rotate" hint.
        int bottom = pb[1] + pb[3] - 12;
        return new int[] { left, top, right, bottom };
    }

    // Null when the panel is too small for the two-column grid; the caller then shows a
    // message instead of pointing sliders off screen.
    private int[] posePanelBounds() {
        int left = panelLeft + 8;
        int right = panelLeft + panelWidth - 8;
        int top = bodyTop + 10;
        int bottom = panelTop + panelHeight - 10;
        // Below 380 by 240 pixels the grid does not fit, and null signals that to every caller.
        if (right - left < 380 || bottom - top < 240) return null;
        return new int[] { left, top, right - left, bottom - top };
    }

    // Snapshots the pose before a change, skipping a copy of the latest snapshot.
    private void pushPoseUndo() {
        pose.loadPoseState(editingId);
        java.util.Map<String, double[]> snapshot = pose.posePoints(editingId);
        // push adds to the front, so peek is the newest snapshot. Identical consecutive snapshots
        // are stored once.
        if (!poseUndo.isEmpty() && PoseState.samePose(poseUndo.peek(), snapshot)) return;
        poseUndo.push(snapshot);
        // Keep at most two steps.
        while (poseUndo.size() > 2) poseUndo.removeLast();
    }

    /** True for Ctrl+Z without Shift or Alt, matched by key code or by the layout's key name. */
    private static boolean isUndoCombo(int keyCode, int scanCode) {
        // Modifiers are checked first, so Ctrl+Shift+Z and Ctrl+Alt+Z never count as undo.
        if (!m_96637_() || m_96638_() || m_96639_()) return false;
        if (keyCode == GLFW.GLFW_KEY_Z) return true;
        // Matching by key name catches layouts where Z is not on the QWERTY key. The name can be
        // null for keys that do not print.
        String name = GLFW.glfwGetKeyName(keyCode, scanCode);
        return name != null && name.equalsIgnoreCase("z");
    }

    private boolean undoPose() {
        // Returns false when there is nothing to undo, so the key press is not reported as
        // handled.
        if (poseUndo.isEmpty()) return false;
        pose.loadPoseState(editingId);
        java.util.Map<String, double[]> snapshot = poseUndo.pop();
        for (java.util.Map.Entry<String, double[]> entry : snapshot.entrySet()) {
            double[] target = pose.poseState.get(entry.getKey());
            // Parts missing from the current pose are skipped.
            if (target == null) continue;
            System.arraycopy(entry.getValue(), 0, target, 0, target.length);
        }
        markPoseDirty();
        m_232761_();
        return true;
    }

    // Copies a part's pose onto its left/right counterpart, mirrored.
    private void mirrorPose(String part) {
        String other = PoseState.poseCounterpart(part);
        if (other == null) return;
        pose.loadPoseState(editingId);
        double[] from = pose.poseState.get(part);
        double[] to = pose.poseState.get(other);
        if (from == null || to == null) return;
        // The undo snapshot is taken before the target part is overwritten.
        pushPoseUndo();
        // Mirroring keeps the x rotation and negates the y and z rotations and offset_x. For
        // example, rotation (10, 20, 30) with offset (2, 0, 0) becomes rotation (10, -20, -30)
        // with offset (-2, 0, 0).
        to[0] = from[0]; to[1] = -from[1]; to[2] = -from[2];
        to[3] = -from[3]; to[4] = from[4]; to[5] = from[5];
        markPoseDirty();
        m_232761_();
    }

    // Two columns of part blocks, rotation and translation sliders side by side.
    private void initPoseTab() {
        pose.loadPoseState(editingId);
        int[] pb = posePanelBounds();
        if (pb == null) return;
        final int colW = 168;
        final int rowH = 16;
        // Each block is 14 for the label row plus three 16-pixel slider rows plus 8 of spacing, so
        // 70 pixels.
        int blockH = 14 + rowH * 3 + 8;
        int x0 = pb[0];
        int y0 = pb[1] + 24;
        List<String> parts = POSE_LAYOUT;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            // Parts are laid out two per row: head and body, then the arms, then the legs.
            int col = i % 2;
            int row = i / 2;
            int bx = x0 + col * (colW + 12);
            int by = y0 + row * blockH;
            if (PoseState.poseCounterpart(part) != null) {
                Button mirror = Button.m_253074_(
                                Component.m_237113_("⇄"),
                                button -> mirrorPose(part))
                        .m_252987_(bx + colW - 14, by - 1, 14, 14).m_253136_();
                mirror.m_257544_(Tooltip.m_257550_(
                        Component.m_237113_("Mirror")));
                m_142416_(mirror);
            }
            // (168 - 4) / 2 = 82 pixels per slider, with a 4-pixel gap between them.
            int subW = (colW - 4) / 2;
            for (int axis = 0; axis < 3; axis++) {
                // Axes 0..2 are rotation in the left sub-column and 3..5 are translation in the
                // right. These are the same indices as the names in savePose.
                m_142416_(new PoseSlider(bx, by + 14 + axis * rowH, subW, 14, part, axis));
                m_142416_(new PoseSlider(bx + subW + 4, by + 14 + axis * rowH, subW, 14, part, axis + 3));
            }
        }
        // Three block rows below the 24-pixel heading strip, plus 6 pixels of spacing.
        int by = pb[1] + 24 + blockH * 3 + 6;
        m_142416_(Button.m_253074_(
                        Component.m_237113_("Reset pose"),
                        button -> {
                            // The snapshot is taken before the values are zeroed, so a reset can
                            // be undone.
                            pushPoseUndo();
                            for (double[] axes : pose.poseState.values()) Arrays.fill(axes, 0.0);
                            markPoseDirty();
                            m_232761_();
                        })
                .m_252987_(x0, by, 90, 18).m_253136_());
    }

    private void renderPoseTab(GuiGraphics g, int mouseX, int mouseY) {
        int[] pb = posePanelBounds();
        if (pb == null) {
            g.m_280056_(f_96547_, "Not enough room for the pose editor.",
                    panelLeft + 8, bodyTop + 12, 0x9A9AA5, false);
            return;
        }
        pose.loadPoseState(editingId);

        // Part names above each block, then the column headings.
        final int colW = 168;
        final int rowH = 16;
        int blockH = 14 + rowH * 3 + 8;
        List<String> parts = POSE_LAYOUT;
        for (int i = 0; i < parts.size(); i++) {
            int col = i % 2;
            int row = i / 2;
            int bx = pb[0] + col * (colW + 12);
            int by = pb[1] + 24 + row * blockH;
            g.m_280056_(f_96547_, NpcPoses.label(parts.get(i)), bx, by + 3, 0xE8A33D, false);
        }
        int subW = (colW - 4) / 2;
        for (int col = 0; col < 2; col++) {
            int bx = pb[0] + col * (colW + 12);
            g.m_280056_(f_96547_, "rotation", bx, pb[1] + 3, 0x7A7A85, false);
            g.m_280056_(f_96547_, "translation", bx + subW + 4, pb[1] + 3, 0x7A7A85, false);
        }
        g.m_280056_(f_96547_, "Right click a slider to zero it",
                pb[0] + 110, pb[1] + 24 + blockH * 3 + 12, 0x7A7A85, false);
        if (Util.m_137550_() < poseSavedFlashUntil) {
            g.m_280056_(f_96547_, "Saved", pb[0] + 96, pb[1] + 14 + blockH * 3 + 11,
                    0xFF66BB66, false);
        }
        renderPosePreview(g, pb);
    }

    private void renderPosePreview(GuiGraphics g, int[] pb) {
        int[] pv = posePreviewBounds(pb);
        int prevLeft = pv[0];
        int prevRight = pv[2];
        int prevTop = pv[1];
        int prevBottom = pv[3];
        if (prevRight - prevLeft < 120) return;
        g.m_280509_(prevLeft, prevTop, prevRight, prevBottom, 0x50000000);
        String hint = "Drag to rotate";
        g.m_280056_(f_96547_, hint, (prevLeft + prevRight - f_96547_.m_92895_(hint)) / 2,
                prevBottom + 2, 0x9A9AA5, false);
        // Poses are composed against the player rig only; on another model they do nothing, so
        // say so instead of leaving sliders that appear broken.
        NpcDefinition def = NpcDefinitionManager.get(editingId);
        String model = def != null && def.appearance != null ? def.appearance.model : "";
        // A missing or non-player model shows the warning but the preview is still drawn.
        if (model == null || !model.equals("minecraft:player")) {
            String warn = "Poses apply to the player model only";
            g.m_280056_(f_96547_, warn, (prevLeft + prevRight - f_96547_.m_92895_(warn)) / 2,
                    prevTop + 6, 0xFFDD5555, false);
        }
        // Without a world no preview entity can be made, so only the box and texts are shown.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return;

        // The preview entity is created once and reused on every frame.
        if (posePreviewEntity == null) {
            posePreviewEntity = new NpcEntity(ModEntities.NPC.get(), f_96541_.f_91073_);
        }
        // The definition id is only reassigned when it differs from the one being edited.
        if (!editingId.equals(posePreviewEntity.getDefinitionId())) {
            posePreviewEntity.setDefinitionId(editingId);
        }
        // Dress the preview in the NPC's gear.
        for (int i = 0; i < GEAR_SLOTS.length; i++) {
            posePreviewEntity.m_8061_(GEAR_SLOTS[i], previewItem(gearFieldValue(editingId, i)));
        }
        NpcPoses.setOverride(posePreviewEntity, pose.poseMap(editingId));

        int prevW = prevRight - prevLeft;
        int prevH = prevBottom - prevTop;
        int cx = (prevLeft + prevRight) / 2;
        // Fit the model into the box at three quarters of the largest size that fits.
        int scale = Math.max(8, (int) (Math.min((prevH - 24) / 1.95f, (prevW - 20) / 0.6f) * 0.75f));
        // 1.95 × 90 rounds to 176 pixels of model height.
        int modelPx = Math.round(1.95f * scale);
        // Centres the model vertically in the spare height. With the example above that is (236 -
        // 176) / 2 = 30 pixels above the bottom margin.
        int cy = prevBottom - 10 - Math.max(0, (prevH - 24 - modelPx) / 2);
        float yaw = (float) (180.0 + poseViewYaw);
        posePreviewEntity.m_146922_(yaw);
        posePreviewEntity.f_19859_ = yaw;
        posePreviewEntity.f_20883_ = yaw;
        posePreviewEntity.f_20884_ = yaw;
        posePreviewEntity.f_20885_ = yaw;
        posePreviewEntity.f_20886_ = yaw;
        posePreviewEntity.m_146926_(0f);
        posePreviewEntity.f_19860_ = 0f;
        // Freeze the walk animation.
        posePreviewEntity.f_267362_.m_267771_(0f);

        // Clip the figure to the preview box.
        g.m_280588_(prevLeft, prevTop, prevRight, prevBottom);
        g.m_280168_().m_85836_();
        try {
            InventoryScreen.m_280432_(g, cx, cy, scale,
                    new Quaternionf().rotateZ((float) Math.PI), null, posePreviewEntity);
        } catch (Throwable ignored) {
            // Preview rendering failures are ignored.
        }
        // Rendering errors are caught above, so this pop and the clip reset always run and the
        // pose stack stays balanced.
        g.m_280168_().m_85849_();
        g.m_280618_();
    }

    private void setTab(Tab tab) {
        captureState();
        currentTab = tab;
        m_232761_();
    }

    // The active tab is disabled so the strip shows where you are.
    private void updateTabButtons() {
        npcTabButton.f_93623_ = currentTab != Tab.NPC;
        boardsTabButton.f_93623_ = currentTab != Tab.BOARDS;
        dialogsTabButton.f_93623_ = currentTab != Tab.DIALOGS;
        poseTabButton.f_93623_ = currentTab != Tab.POSE;
    }

    /** Where an action parameter's value lives: row, parameter index and flags for
     *  condition and delay fields. */
    private record ParamBind(int row, int index, boolean condition, String field, boolean delay) {}

    /** Serialize the objects the tabs hold into the {@code key.subkey}-flat map the save packet carries. */
    private void save() {
        // Widget contents are copied into textState first. Otherwise the edits typed since the
        // last capture would not be sent.
        captureState();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", textState.get("name"));
        values.put("title", textState.get("title"));
        values.put("category", textState.get("category"));
        values.put("sign", textState.get("sign"));
        String savedCategory = textState.get("category");
        // The local category map is updated at once, so the preset list shows the new category
        // without waiting for the server. A null category is stored as "", meaning uncategorized,
        // and surrounding spaces are trimmed.
        presetCategories.put(editingId, savedCategory == null ? "" : savedCategory.trim());
        values.put("appearance.model", textState.get("appearance.model"));
        values.put("appearance.skin", textState.get("appearance.skin"));
        values.put("appearance.nbt", textState.get("appearance.nbt"));
        values.put("appearance.animation", textState.get("appearance.animation"));
        values.put("appearance.walk_animation", textState.get("appearance.walk_animation"));
        values.put("appearance.animation_controller", textState.get("appearance.animation_controller"));
        // Each number falls back to its default when the field is blank or not a number. Text that
        // Double.parseDouble accepts is sent as-is, including "NaN" or "Infinity".
        putNumber(values, "attributes.max_health", 20.0D);
        putNumber(values, "marker_offset", 0.0D);
        putNumber(values, "name_offset", 0.0D);
        putNumber(values, "attributes.roam_speed", 0.25D);
        putNumber(values, "attributes.roam_radius", 10.0D);
        putNumber(values, "attributes.follow_radius", 10.0D);
        putNumber(values, "attributes.attack_damage", 2.0D);
        putNumber(values, "attributes.hitbox_width", 0.6D);
        putNumber(values, "attributes.hitbox_height", 1.95D);
        putNumber(values, "attributes.avoid_distance", 8.0D);
        putNumber(values, "attributes.chase_speed", 1.2D);
        putNumber(values, "attributes.roam_interval", 120.0D);
        putNumber(values, "attributes.step_height", 0.6D);
        putNumber(values, "attributes.max_head_yaw", 80.0D);
        putNumber(values, "appearance.scale", 1.0D);
        values.put("attributes.avoid_entity", textState.get("attributes.avoid_entity"));
        values.put("attributes.attack_targets", textState.get("attributes.attack_targets"));
        // Boolean flags are put last, so a flag with the same key as one of the text entries above
        // replaces it.
        for (Map.Entry<String, Boolean> e : boolState.entrySet()) values.put(e.getKey(), e.getValue());
        ModNetwork.CHANNEL.sendToServer(new SaveNpcEditsPacket(editingId, values));
        // Show a short "Saved" confirmation.
        savedFlashUntil = Util.m_137550_() + 1200L;
    }

    /** Store the field under {@code key} as a {@link Double}, or {@code fallback} when it is not parsable. */
    private void putNumber(Map<String, Object> out, String key, double fallback) {
        try {
            // A missing key becomes "", which fails to parse and takes the fallback. So " 12.5 "
            // stores 12.5, while "" or "abc" store the fallback.
            out.put(key, Double.parseDouble(this.textState.getOrDefault(key, "").trim()));
        } catch (NumberFormatException ignored) {
            out.put(key, fallback);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The draw order sets the layering: background and panels first, then the widgets via
        // super, then the overlays, then the help tooltip last.
        m_280273_(g);
        // Panel background and its top edge line.
        g.m_280509_(panelLeft - 4, bodyTop, panelLeft + panelWidth + 4, panelTop + panelHeight, 0xC0101010);
        g.m_280509_(panelLeft - 4, bodyTop, panelLeft + panelWidth + 4, bodyTop + 1, 0xFF3F3F3F);
        // Triggers sub-view: headers, hint, save confirmation and the labels of visible fields.
        if (currentTab == Tab.NPC && npcView == NpcView.TRIGGERS) {
            g.m_280056_(this.f_96547_, "Triggers", panelLeft + 8, bodyTop + 12, 0xE8A33D, false);
            g.m_280056_(this.f_96547_, "On time", panelLeft + 270, bodyTop + 12, 0xE8A33D, false);
            g.m_280056_(this.f_96547_,
                "Actions run by the NPC itself, outside any dialog.",
                panelLeft + 8, bodyTop + 232, 0x9A9AA5, false);
            if (Util.m_137550_() < savedFlashUntil) {
                g.m_280056_(this.f_96547_, "Saved", panelLeft + 8, bodyTop + 244, 0xFF66BB66, false);
            }
            for (Map.Entry<String, EditBox> e : textFields.entrySet()) {
                Integer rx = labelXs.get(e.getKey());
                if (rx == null) continue;
                EditBox box = e.getValue();
                if (!box.f_93624_) continue;   // hidden fields get no label
                g.m_280488_(this.f_96547_, labels.get(e.getKey()), rx, box.m_252907_() + 5, 0xE0E0E0);
            }
        }
        if (currentTab == Tab.NPC && (npcView == NpcView.PROPERTIES || npcView == NpcView.ATTRIBUTES)) {
            if (npcView == NpcView.PROPERTIES) renderModelPicker(g, mouseX, mouseY);
            // Three-column attributes view: a header per column.
            if (npcView == NpcView.ATTRIBUTES) {
                layoutAttrScroll();
                g.m_280056_(this.f_96547_, "Stats",    attrColLeft,  bodyTop + 6, 0xE8A33D, false);
                g.m_280056_(this.f_96547_, "Behavior", attrColMid,   bodyTop + 6, 0xE8A33D, false);
                g.m_280056_(this.f_96547_, "Movement", attrColRight, bodyTop + 6, 0xE8A33D, false);
            }
            // Save confirmation, shown briefly after saving.
            if (Util.m_137550_() < savedFlashUntil) {
                String savedMsg = "Saved";
                g.m_280056_(this.f_96547_, savedMsg, panelLeft + 8, panelTop + panelHeight - 12, 0xFF66BB66, false);
            }
            // Transient folder notice.
            if (folderNotice != null && System.currentTimeMillis() - folderNoticeTime < 3000) {
                g.m_280056_(this.f_96547_, folderNotice, panelLeft + 8, panelTop + panelHeight - 12, 0xFFDD5555, false);
            }
            // Field labels.
            for (Map.Entry<String, EditBox> e : textFields.entrySet()) {
                Integer rx = labelXs.get(e.getKey());
                if (rx == null) continue;
                EditBox box = e.getValue();
                g.m_280488_(this.f_96547_, labels.get(e.getKey()), rx, box.m_252907_() + 5, 0xE0E0E0);
            }
            // The per-field "?" markers; hovering one shows its description.
            HelpSpot helpHit = null;
            for (HelpSpot hs : helpSpots) {
                g.m_280488_(this.f_96547_, "?", hs.x(), hs.y(), 0x55AAFF);
                // The hover area runs from 2 pixels left to 8 pixels right and from 3 above to 11
                // below the marker. When markers overlap, the last one in the list wins.
                if (mouseX >= hs.x() - 2 && mouseX <= hs.x() + 8 && mouseY >= hs.y() - 3 && mouseY <= hs.y() + 11) {
                    helpHit = hs;
                }
            }
            if (helpHit != null) {
                g.m_280245_(this.f_96547_,
                        this.f_96547_.m_92923_(DialogScreen.legacy(fmt(helpHit.text())), 200),
                        mouseX, mouseY);
            }
        } else if (currentTab == Tab.NPC && npcView == NpcView.PRESETS) {
            // Preset preview, gear slots and gear browser.
            renderPresetPreview(g, mouseX, mouseY);
            renderGearSlots(g, mouseX, mouseY);
            renderGearBrowser(g, mouseX, mouseY);
            // Draw the browser's drag ghost on top of everything.
            if (!draggedGearStack.m_41619_()) {
                // Raising z by 300 keeps the dragged item above the preview and gear slots drawn
                // earlier in the frame.
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 300);
                g.m_280480_(draggedGearStack, mouseX - 8, mouseY - 8);
                g.m_280168_().m_85849_();
            }
        } else if (currentTab == Tab.NPC && npcView == NpcView.CREATE) {
            g.m_280488_(this.f_96547_, "New NPC template", panelLeft + 8, bodyTop + 10, 0xFFFFFF);
            g.m_280488_(this.f_96547_, "Name", panelLeft + 8, bodyTop + 35, 0xE0E0E0);
        } else if (currentTab == Tab.DIALOGS) {
            renderDialogGraph(g, mouseX, mouseY);
        } else if (currentTab == Tab.POSE) {
            renderPoseTab(g, mouseX, mouseY);
        } else if (currentTab == Tab.BOARDS) {
            // Boards tab: the board picker and grid preview.
            if (rawBoardsJson == null) {
                g.m_280488_(this.f_96547_, "Loading boards...", panelLeft + 8, bodyTop + 24, 0xA0A0A0);
            } else if (selectedBoard == null) {
                g.m_280488_(this.f_96547_, "This NPC has no trade board yet.", panelLeft + 8, bodyTop + 30, 0xA0A0A0);
            } else {
                for (Map.Entry<String, EditBox> e : textFields.entrySet()) {
                    Integer rx = labelXs.get(e.getKey());
                    if (rx == null) continue;
                    EditBox box = e.getValue();
                    g.m_280488_(this.f_96547_, labels.get(e.getKey()), rx, box.m_252907_() + 5, 0xE0E0E0);
                }
                // The per-field "?" markers; hovering one shows its description.
                HelpSpot boardsHelpHit = null;
                for (HelpSpot hs : helpSpots) {
                    g.m_280488_(this.f_96547_, "?", hs.x(), hs.y(), 0x55AAFF);
                    if (mouseX >= hs.x() - 2 && mouseX <= hs.x() + 8 && mouseY >= hs.y() - 3 && mouseY <= hs.y() + 11) {
                        boardsHelpHit = hs;
                    }
                }
                if (boardsHelpHit != null) {
                    // Unlike the NPC-tab markers, board help text goes straight to legacy without
                    // fmt.
                    g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(DialogScreen.legacy(boardsHelpHit.text()), 200), mouseX, mouseY);
                }
                // The editable grid. Render it, the click picker, then any drag artwork.
                renderBoardPreview(g, mouseX, mouseY, partialTick);
                renderBoardPicker(g, mouseX, mouseY);
                // Highlight the preview slot under the cursor unless the trade popup is open.
                if (boardPreview != null && !tradePopupOpen()) boardPreview.highlightSlot(g, boardPreview.slotAt(mouseX, mouseY));
                renderBoardDrag(g, mouseX, mouseY);
                // Too little room for the preview: say so instead of drawing nothing.
                if (boardPreviewBounds() == null) {
                    int[] wa = boardPreviewArea();
                    g.m_280056_(this.f_96547_, "Not enough room for the preview.", wa[0], wa[1], 0xFFDD5555, false);
                    g.m_280056_(this.f_96547_, "Lower the GUI scale in Options > Video Settings.", wa[0], wa[1] + 11, 0x9A9AA5, false);
                }
                // Save confirmation.
                if (Util.m_137550_() < savedFlashUntil) {
                    g.m_280056_(this.f_96547_, "Saved", panelLeft + 8, panelTop + panelHeight - 12, 0xFF66BB66, false);
                }
            }
        }

        // Widgets are drawn after the panels so they overlay them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Overlays drawn above the widgets.
        renderTradePopup(g, mouseX, mouseY, partialTick);
        renderMarkerButtons(g, mouseX, mouseY);
        renderActionDropdown(g, mouseX, mouseY);
        renderFlagSuggestions(g, mouseX, mouseY);
        renderBoardSuggestions(g, mouseX, mouseY);
        renderPropertySuggestions(g, mouseX, mouseY);
        renderSoundSuggestions(g, mouseX, mouseY);
        renderValuePicker(g, mouseX, mouseY);
        // A field's help tooltip is drawn last, over everything. Suppressed while the action dropdown or
        // value picker is open.
        if (pendingHelpTooltip != null && popupDropdownAction < 0 && valuePickerOptions == null) {
            g.m_280666_(this.f_96547_, pendingHelpTooltip, pendingHelpX, pendingHelpY);
        }
    }

    /** Draw the open value-picker list. */
    private void renderValuePicker(GuiGraphics g, int mouseX, int mouseY) {
        if (popupNode == null || valuePickerOptions == null) return;
        // Lay out in two columns once there are too many for one.
        int cols = valuePickerOptions.length > 8 ? 2 : 1;
        int rows = (int) Math.ceil(valuePickerOptions.length / (double) cols);
        int colW = 92, dw = cols * colW, dh = rows * 11 + 2;
        // Clamp into the screen so a picker near the edge stays visible.
        int dx = Math.max(4, Math.min(valuePickerX, this.f_96543_ - dw - 4));
        int dy = Math.max(4, Math.min(valuePickerY, this.f_96544_ - dh - 4));
        // The flush pushes earlier batched draws out before the z-lift, so they end up beneath the
        // picker.
        g.m_280262_();   // flush
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);   // lift above the popup's own widgets
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF6A6A90);
        g.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF14141F);
        for (int i = 0; i < valuePickerOptions.length; i++) {
            // Option i sits in column i / rows and row i % rows. With 6 rows, option 7 is in
            // column 1, row 1.
            int col = i / rows, row = i % rows;
            int ox = dx + col * colW, oy = dy + 1 + row * 11;
            boolean ohover = mouseX >= ox && mouseX < ox + colW && mouseY >= oy && mouseY < oy + 11;
            if (ohover) g.m_280509_(ox, oy, ox + colW, oy + 11, 0xFF3A3A55);
            g.m_280056_(this.f_96547_, valuePickerOptions[i], ox + 4, oy + 2,
                    ohover ? 0xFFFFFF : 0xC0C0C0, false);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /** Route a click on the open value picker; true when it was consumed. */
    private boolean clickValuePicker(double mouseX, double mouseY) {
        if (valuePickerOptions == null) return false;
        int cols = valuePickerOptions.length > 8 ? 2 : 1;
        int rows = (int) Math.ceil(valuePickerOptions.length / (double) cols);
        int colW = 92, dw = cols * colW, dh = rows * 11 + 2;
        // This geometry must stay identical to renderValuePicker's, or clicks will land on
        // different options than the ones drawn.
        int dx = Math.max(4, Math.min(valuePickerX, this.f_96543_ - dw - 4));
        int dy = Math.max(4, Math.min(valuePickerY, this.f_96544_ - dh - 4));
        // Any click outside the panel closes the picker and is consumed, so it never reaches the
        // widgets underneath.
        if (mouseX < dx || mouseX >= dx + dw || mouseY < dy || mouseY >= dy + dh) {
            valuePickerOptions = null;   // a click off the panel just closes it.
            return true;
        }
        int col = (int) ((mouseX - dx) / colW);
        int row = (int) ((mouseY - dy - 1) / 11);
        // Cells are filled column-major, so the index is col * rows + row. With 11 options (6
        // rows), a click in column 1, row 2 selects option 8. An index past the end, such as in
        // the shorter last column, is ignored, but the click is still consumed.
        int idx = col * rows + row;
        if (idx >= 0 && idx < valuePickerOptions.length) applyValuePicker(valuePickerOptions[idx]);
        return true;
    }

    /** Draw the open action- or condition-type dropdown over the popup. */
    private void renderActionDropdown(GuiGraphics g, int mouseX, int mouseY) {
        if (popupNode == null || popupDropdownAction < 0) return;
        // The dropdown opens only from an expanded row, the entry-conditions slot or the on-open
        // slot. A non-negative popupDropdownAction alone is not enough.
        if (popupExpandedRow < 0 && !popupDropdownEntry && !popupDropdownOnOpen) return;
        String[] types = popupDropdownKind == 1 ? DialogSchema.CONDITION_TYPES : DialogSchema.ACTION_TYPES;
        // The dropdown has a fixed place relative to the popup and is one 11-pixel line per type
        // plus a 2-pixel border.
        int dx = popupLeft() + 30, dy = popupTop() + 24, dw = 96, dh = types.length * 11 + 2;
        g.m_280262_();   // flush
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);   // lift above the popup's own widgets
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF6A6A90);
        g.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF14141F);
        for (int i = 0; i < types.length; i++) {
            int ty = dy + 1 + i * 11;
            boolean hover = mouseX >= dx && mouseX < dx + dw && mouseY >= ty && mouseY < ty + 11;
            if (hover) g.m_280509_(dx, ty, dx + dw, ty + 11, 0xFF3A3A55);
            g.m_280056_(this.f_96547_, types[i], dx + 4, ty + 2, hover ? 0xFFFFFF : 0xC0C0C0, false);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * These are static so a request made before the editor opens survives until the new screen
     * instance reads it.
     */
    public static void openPopupOnLoad(String screenId) { pendingPopupId = screenId; }
    public static void returnToDialog(int npcId, String dialogScreenId) {
        returnDialogEntityId = npcId; returnDialogScreen = dialogScreenId;
    }

    /** If a return-to-dialog is pending, clear it and ask the server to reopen that dialog screen. */
    private void sendReturnToDialog() {
        // The request is cleared before the packet is sent, so a pending return is sent to the
        // server only once.
        if (returnDialogScreen == null || returnDialogEntityId < 0) return;
        int npc = returnDialogEntityId; String scr = returnDialogScreen;
        returnDialogEntityId = -1; returnDialogScreen = null;
        ModNetwork.CHANNEL.sendToServer(new ReopenDialogPacket(npc, scr));
    }

    /** The action list behind a popup row. Row 100001 is the popup's on-open list; {@code 200000+i} is
     *  ELSE branch i; other rows are action rows. Missing lists are created on demand. */
    private JsonArray actRow(int actRow) {
        if (actRow == ONOPEN_ROW) return popupOnOpenActions;
        if (actRow >= ELSE_BASE) {
            int rr = actRow - ELSE_BASE;
            while (popupElse.size() <= rr) popupElse.add(new JsonArray());
            return popupElse.get(rr);
        }
        while (popupActions.size() <= actRow) popupActions.add(new JsonArray());
        return popupActions.get(actRow);
    }

    /** The condition list behind a popup row. Row 100000 is the entry conditions; missing rows are
     *  created on demand. */
    private JsonArray condRow(int actRow) {
        // Row 100000 means the entry conditions. Any other row is an index into popupConditions,
        // padded with empty arrays up to that index.
        if (actRow == ENTRY_ROW) return popupEntryConditions;
        while (popupConditions.size() <= actRow) popupConditions.add(new JsonArray());
        return popupConditions.get(actRow);
    }

    /** Queue a bare widget for the popup's row layout and focus suppression. */
    private void popupAdd(AbstractWidget w, int baseY) {
        // A null bind marks the widget as not writing a parameter, so it takes part only in layout
        // and focus handling.
        popupRows.add(new PopupRow(w, baseY, null, null, null));
    }

    /** {@link #popupAdd} plus its help subject and type, used for hover help. */
    private void popupAdd(AbstractWidget w, int baseY,
                          String help, String type) {
        popupRows.add(new PopupRow(w, baseY, null, help, type));
    }

    // Colored labels for the popup's sections.

    private static Component elseText(String text) {
        return Component.m_237113_(text).m_130938_(st -> st.m_178520_(0xE07A6A));
    }

    private static Component actionText(String text) {
        return Component.m_237113_(text).m_130938_(st -> st.m_178520_(0xFBE89B));
    }

    private static Component condText(String text) {
        return Component.m_237113_(text).m_130938_(st -> st.m_178520_(0x96E36F));
    }

    /** The negation marker prepended to a condition slot: {@code NOT} (red) when set, lowercase {@code not}
     *  (grey) when not, so a condition reads as a phrase and the inversion stands out. */
    private static Component negateText(boolean negated) {
        int color = negated ? 0xE05050 : 0x808080;
        return Component.m_237113_(negated ? "NOT" : "not").m_130938_(st -> st.m_178520_(color));
    }

    /**
     * The same cached array is returned on every call for a type, so callers must not change it.
     */
    private static String[] popupConditionParams(String type) {
        return POPUP_COND_PARAMS.computeIfAbsent(type, t -> Arrays.stream(DialogSchema.conditionParams(t))
                .filter(p -> !"negate".equals(p)).toArray(String[]::new));
    }

    /** Whether a condition JSON carries {@code "negate": true}. */
    static boolean isNegated(JsonObject con) {
        // A primitive value goes through Gson's getAsBoolean. A negate value that is an object or
        // array throws instead of counting as false.
        return con.has("negate") && con.get("negate").getAsJsonPrimitive().getAsBoolean();
    }

    /** Queue one editable parameter box for the popup, colored by whether it writes a condition or an action. */
    private void popupAddParam(EditBox box, int baseY, int row, int index,
                               boolean condition, String field, boolean delay, String help) {
        box.m_94202_(condition ? 0x96E36F : 0xFBE89B);
        // The field name becomes the help subject and the help argument becomes the help type for
        // hover lookup.
        popupRows.add(new PopupRow(box, baseY,
                new ParamBind(row, index, condition, field, delay), field, help));
    }

    /** The edit boxes of the open popup, in row order. */
    private List<EditBox> popupParamBoxes() {
        List<EditBox> out = new ArrayList<>();
        for (PopupRow pr : popupRows) {
            // Screen-name and weight boxes are EditBoxes too, so they are included here alongside
            // the parameter boxes.
            if (pr.widget() instanceof EditBox box) out.add(box);
        }
        return out;
    }

    /** Queue a random-start screen-name box or its weight box, keyed by the entry it writes. */
    private void popupAddScreen(EditBox box, int baseY,
                                int row, int index, int entry, boolean weight, String help) {
        box.m_94202_(0xFBE89B);
        popupRows.add(new PopupRow(box, baseY, null,
                weight ? "weight" : "screens", help));
        // The box is kept in both lists: popupRows handles layout and focus, and popupScreenBoxes
        // records which entry and slot it writes.
        popupScreenBoxes.add(new ScreenBox(box, row, index, entry, weight));
    }

    /** A random-start {@code screens} parameter as [screen, weight] entries: an array of names or
     *  objects, or a comma-separated list with no weights. */
    static List<String[]> randomScreenEntries(JsonElement screens) {
        List<String[]> out = new ArrayList<>();
        if (screens == null) return out;
        if (screens.isJsonPrimitive()) {
            // For the string form, "a, b,,c" yields a, b and c, all with an empty weight. Blank
            // pieces are dropped.
            for (String k : screens.getAsString().split(",")) {
                String t = k.trim(); if (!t.isEmpty()) out.add(new String[] {t, ""});
            }
            return out;
        }
        if (!screens.isJsonArray()) return out;
        for (JsonElement e : screens.getAsJsonArray()) {
            // Unlike the string form, a bare array entry is trimmed but kept even when empty.
            if (e.isJsonPrimitive()) { out.add(new String[] {e.getAsString().trim(), ""}); continue; }
            // Array elements that are neither primitives nor objects are skipped.
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // A missing weight is left as "", the same empty value the name-only forms use.
            String weight = o.has("weight") ? num(o, "weight", "") : "";
            out.add(new String[] { str(o, "screen", "").trim(), weight });
        }
        return out;
    }

    // ------------------ random screens ------------------

    private int renderRandomScreens(JsonObject action, String type, int left, int py, int row, int index) {
        List<String[]> entries = randomScreenEntries(action.get("screens"));
        int idW = 198;
        for (int i = 0; i < entries.size(); i++) {
            // The lambda needs an effectively final copy, so each delete button removes its own
            // slot.
            final int s = i;

            EditBox screenBox = new EditBox(this.f_96547_, left + 30, py, idW, 14,
                    Component.m_237113_("screen"));
            screenBox.m_94199_(256);
            screenBox.m_94144_(entries.get(i)[0]);
            screenBox.m_257771_(Component.m_237113_("dialog id"));
            m_142416_(screenBox);
            popupAddScreen(screenBox, py, row, index, s, false, type);

            // The weight box starts at left + 232 and is 32px wide. The delete button at left +
            // 268 leaves a 4px gap.
            EditBox weightBox = new EditBox(this.f_96547_, left + 30 + idW + 4, py, 32, 14,
                    Component.m_237113_("weight"));
            weightBox.m_94199_(4);
            weightBox.m_94144_(entries.get(i)[1]);
            weightBox.m_257771_(Component.m_237113_("1"));
            m_142416_(weightBox);
            popupAddScreen(weightBox, py, row, index, s, true, type);

            Button del = m_142416_(Button.m_253074_(Component.m_237113_("x"),
                    (b) -> this.removeRandomScreen(row, index, s)).m_252987_(left + 30 + idW + 40, py, 14, 14).m_253136_());
            this.popupActionRowButtons.add(del);
            this.popupAdd(del, py);
            // Rows are 16px apart, so 14px widgets leave a 2px gap.
            py += 16;
        }

        Button addBtn = m_142416_(Button.m_253074_(actionText("+ add dialog"),
                (b) -> this.addRandomScreen(row, index)).m_252987_(left + 30, py, 90, 14).m_253136_());
        this.popupActionRowButtons.add(addBtn);
        this.popupAdd(addBtn, py, "screens", type);
        // Returns the y below the add button, so the caller keeps laying out from there.
        return py + 16;
    }

    private void addRandomScreen(int row, int index) {
        // Syncs before the action JSON is read and changed, ahead of refreshPopup rebuilding the
        // rows from it.
        this.syncActionParams();
        JsonArray acts = this.actRow(row);
        // The row and index come from when the button was made and may no longer match the array,
        // so anything out of range or not an object is ignored.
        if (index >= acts.size() || !acts.get(index).isJsonObject()) {
            return;
        }
        JsonObject action = acts.get(index).getAsJsonObject();
        JsonArray arr = action.has("screens") && action.get("screens").isJsonArray()
                ? action.getAsJsonArray("screens") : new JsonArray();
        // A "screens" value that is missing or not an array is replaced by a new array holding the
        // parsed entries as plain ids.
        if (!action.has("screens") || !action.get("screens").isJsonArray()) {
            for (String[] e : randomScreenEntries(action.get("screens"))) {
                arr.add(e[0]);
            }
        }
        // The new slot starts as a blank id.
        arr.add("");
        action.add("screens", arr);
        this.refreshPopup();
    }

    private void removeRandomScreen(int row, int index, int slot) {
        this.syncActionParams();
        JsonArray acts = this.actRow(row);
        if (index >= acts.size() || !acts.get(index).isJsonObject()) {
            return;
        }
        JsonObject action = acts.get(index).getAsJsonObject();
        List<String[]> entries = randomScreenEntries(action.get("screens"));
        if (slot < 0 || slot >= entries.size()) {
            return;
        }
        // Later slots move down by one. screensArray rewrites the whole list, so the remaining
        // weights are normalised as well.
        entries.remove(slot);
        action.add("screens", screensArray(entries));
        this.refreshPopup();
    }

    /**
     * A weight of 1 is written as a bare id string; any other weight becomes {"screen", "weight"}.
     * An empty or unparseable weight, including one too large for an int, counts as 1. Example:
     * ["a", "2"] gives {"screen":"a","weight":2}, and ["b", ""] gives "b".
     */
    private static JsonArray screensArray(List<String[]> entries) {
        JsonArray arr = new JsonArray();
        for (String[] e : entries) {
            int weight = 1;
            if (!e[1].isEmpty()) {
                try {
                    weight = Integer.parseInt(e[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            if (weight == 1) {
                arr.add(e[0]);
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("screen", e[0]);
            o.addProperty("weight", weight);
            arr.add(o);
        }
        return arr;
    }

    // ------------------ badge + flag memory ------------------

    private String popupBadgeText(DialogGraphModel.DialogNode d) {
        if (d == null) {
            return "DIALOG";
        }
        // Silent takes precedence over entry, the same as in popupBadgeColor. The two methods must
        // stay in step.
        if (d.silent) {
            return "NO DIALOG";
        }
        return d.entry ? "ENTRY DIALOG" : "DIALOG";
    }

    private int popupBadgeColor(DialogGraphModel.DialogNode d) {
        if (d == null) {
            return -7697771;
        }
        if (d.silent) {
            return -1531075;
        }
        return d.entry ? -10044570 : -7697771;
    }

    /** Remembers every flag name in the dialog JSON and whether any use of it has player scope. */
    private void collectFlagNames(JsonElement el) {
        if (el == null) {
            return;
        }

        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) {
                this.collectFlagNames(e);
            }
            return;
        }
        if (!el.isJsonObject()) {
            return;
        }

        JsonObject o = el.getAsJsonObject();
        String name = str(o, "flag", "").trim();
        // Names starting with "__" are never offered as suggestions.
        if (!name.isEmpty() && !name.startsWith("__")) {
            boolean player = FlagScope.isPlayerKeyword(str(o, "scope", ""));
            Boolean prev = this.knownFlags.get(name);
            // Player scope is sticky. Once any use of a name has player scope, later uses without
            // it keep it true.
            this.knownFlags.put(name, (prev != null && prev) || player);
        }
        // The walk continues into the object's own values, so a nested flag inside an object that
        // itself has a flag is also found.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            this.collectFlagNames(e.getValue());
        }
    }

    private List<String> flagSuggestions(String q) {
        List<String> out = new ArrayList<>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (String name : this.knownFlags.keySet()) {
            // A name equal to the typed text, ignoring case, is left out, so the list empties once
            // the box already holds a complete name. An empty query lists the first six names.
            if (name.equalsIgnoreCase(needle)) {
                continue;
            }

            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }

            out.add(name);
            if (out.size() >= 6) {
                break;
            }
        }
        return out;
    }

    /** The editor's focused text param box bound to {@code field}, or null. */
    private EditBox focusedParamBox(String field) {
        // Gives no box while the popup is closed, a dropdown is open (-1 means none) or a value
        // picker is shown, so suggestion lists never draw over those.
        if (this.popupNode == null || this.popupDropdownAction >= 0 || this.valuePickerOptions != null) {
            return null;
        }

        for (PopupRow row : this.popupRows) {
            ParamBind bind = row.bind();
            if (bind != null && field.equals(bind.field())
                    && row.widget() instanceof EditBox box && box.f_93624_ && box.m_93696_()) {
                return box;
            }
        }
        return null;
    }

    private EditBox focusedFlagBox() {
        return this.focusedParamBox("flag");
    }

    private EditBox focusedBoardBox() {
        return this.focusedParamBox("board");
    }

    /** Focused sound param box, or null. */
    private EditBox focusedSoundBox() {
        return this.focusedParamBox("sound");
    }

    /** Sound ids from the resource manager and the Forge registry, built once. */
    private static List<String> soundIds() {
        // Built once and kept for the rest of the run, so sounds registered later never appear.
        // The TreeSet sorts the ids and drops those listed by both sources.
        if (soundIds == null) {
            TreeSet<String> all = new TreeSet<>();

            try {
                for (ResourceLocation id : Minecraft.m_91087_().m_91106_().m_120354_()) {
                    all.add(id.toString());
                }
            } catch (Throwable ignored) {
            }
            for (ResourceLocation id : ForgeRegistries.SOUND_EVENTS.getKeys()) {
                all.add(id.toString());
            }
            soundIds = new ArrayList<>(all);
        }
        return soundIds;
    }

    private List<String> soundSuggestions(String typed) {
        String needle = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        // Unlike the flag and board lists, empty input shows no sound list at all.
        if (needle.isEmpty()) {
            return List.of();
        }
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String id : soundIds()) {
            if (id.equals(needle)) {
                continue;
            }

            int c = id.indexOf(':');
            String path = c >= 0 ? id.substring(c + 1) : id;
            // Ids whose full id or path after ':' starts with the text come first, then plain
            // substring matches. Example: "step" puts "x:step.a" in the first group and
            // "x:block.step" in the second.
            if (id.startsWith(needle) || path.startsWith(needle)) {
                starts.add(id);
            } else if (id.contains(needle)) {
                contains.add(id);
            }
            // Scanning stops after 10 prefix matches. The combined list is capped at 10, with
            // prefix matches first.
            if (starts.size() >= 10) {
                break;
            }
        }
        List<String> out = new ArrayList<>(starts);
        for (String id : contains) {
            if (out.size() >= 10) {
                break;
            }

            out.add(id);
        }
        return out;
    }

    private void renderSoundSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        EditBox box = this.focusedSoundBox();
        if (box == null) {
            return;
        }

        List<String> matches = this.soundSuggestions(box.m_94155_());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches, null);
    }

    private boolean clickSoundSuggestion(double mouseX, double mouseY) {
        EditBox box = this.focusedSoundBox();
        if (box == null) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box, this.soundSuggestions(box.m_94155_()));
    }

    // ------------------ property autofill ------------------

    private PopupRow focusedPropertyRow() {
        if (this.popupNode == null || this.popupDropdownAction >= 0 || this.valuePickerOptions != null) {
            return null;
        }

        for (PopupRow row : this.popupRows) {
            ParamBind bind = row.bind();
            if (bind != null && "property".equals(bind.field())
                    && row.widget() instanceof EditBox box && box.f_93624_ && box.m_93696_()) {
                return row;
            }
        }
        return null;
    }

    static List<String> propertySuggestions(String typed, String actionType) {
        // Only "set_entity" uses ENTITY_PROPERTIES. Every other action type, null included, gets
        // DEFINITION_PROPERTIES.
        String[] source = "set_entity".equals(actionType) ? ENTITY_PROPERTIES : DEFINITION_PROPERTIES;
        List<String> out = new ArrayList<>();
        String needle = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        for (String name : source) {
            if (name.equalsIgnoreCase(needle)) {
                continue;
            }

            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }

            out.add(name);
            if (out.size() >= 6) {
                break;
            }
        }
        return out;
    }

    private void renderPropertySuggestions(GuiGraphics g, int mouseX, int mouseY) {
        PopupRow row = this.focusedPropertyRow();
        if (row == null || !(row.widget() instanceof EditBox box)) {
            return;
        }

        List<String> matches = propertySuggestions(box.m_94155_(), row.helpType());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches, null);
    }

    private boolean clickPropertySuggestion(double mouseX, double mouseY) {
        PopupRow row = this.focusedPropertyRow();
        if (row == null || !(row.widget() instanceof EditBox box)) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box,
                propertySuggestions(box.m_94155_(), row.helpType()));
    }

    // ------------------ board suggestions ------------------

    private List<String> boardSuggestions(String q) {
        List<String> out = new ArrayList<>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (String id : this.boardIds()) {
            if (id.equalsIgnoreCase(needle)) {
                continue;
            }

            if (!needle.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }

            out.add(id);
            if (out.size() >= 6) {
                break;
            }
        }
        return out;
    }

    private void renderBoardSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        EditBox box = this.focusedBoardBox();
        if (box == null) {
            return;
        }

        List<String> matches = this.boardSuggestions(box.m_94155_());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches, null);
    }

    private boolean clickBoardSuggestion(double mouseX, double mouseY) {
        EditBox box = this.focusedBoardBox();
        if (box == null) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box, this.boardSuggestions(box.m_94155_()));
    }

    /**
     * Shared dropdown list used by every autofill popup. {@code tagged} marks
     * suggestions that receive a trailing "player" tag.
     */
    private void drawSuggestionList(GuiGraphics g, int mouseX, int mouseY, EditBox box,
                                    List<String> matches, Predicate<String> tagged) {
        int dx = box.m_252754_();
        int dy = box.m_252907_() + box.m_93694_();
        int dw = this.suggestionWidth(box, matches);
        // Each row is 11px high, with 1px padding above and below. Example: 3 matches give 35px.
        int dh = matches.size() * 11 + 2;
        g.m_280262_();
        g.m_280168_().m_85836_();
        // The pose is pushed and moved forward so the list draws over the popup widgets. It must
        // be popped at the end.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        // A 1px border rectangle is drawn first, then the inner fill.
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, -9803120);
        g.m_280509_(dx, dy, dx + dw, dy + dh, -15461345);
        for (int i = 0; i < matches.size(); i++) {
            int ty = dy + 1 + i * 11;
            boolean hovered = mouseX >= dx && mouseX < dx + dw && mouseY >= ty && mouseY < ty + 11;
            if (hovered) {
                g.m_280509_(dx, ty, dx + dw, ty + 11, -12961195);
            }

            String name = matches.get(i);
            g.m_280056_(this.f_96547_, name, dx + 4, ty + 2, hovered ? 0xFFFFFF : 0xC0C0C0, false);
            if (tagged != null && tagged.test(name)) {
                String tag = "player";
                g.m_280056_(this.f_96547_, tag, dx + dw - this.f_96547_.m_92895_(tag) - 4, ty + 2, 0x6FBFE0, false);
            }
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    private int suggestionWidth(EditBox box, List<String> matches) {
        // At least 90px or half the box width, and wide enough for the longest name plus 32px,
        // which leaves room for the "player" tag. Example: a box 200px wide and a longest name of
        // 80px give max(100, 112) = 112.
        int dw = Math.max(90, box.m_5711_() / 2);
        for (String name : matches) {
            dw = Math.max(dw, this.f_96547_.m_92895_(name) + 32);
        }
        return dw;
    }

    private boolean applySuggestionClick(double mouseX, double mouseY, EditBox box, List<String> matches) {
        if (matches.isEmpty()) {
            return false;
        }

        int dx = box.m_252754_();
        int dy = box.m_252907_() + box.m_93694_();
        int dw = this.suggestionWidth(box, matches);
        // The rectangle must match drawSuggestionList exactly: same origin, same width from
        // suggestionWidth and the same height of size * 11 + 2.
        if (mouseX < dx || mouseX >= dx + dw || mouseY < dy || mouseY >= dy + matches.size() * 11 + 2) {
            return false;
        }

        // The cast truncates toward zero, so a click in the 1px top padding gives 0 and picks the
        // first row. Example: dy 100, mouseY 113 gives (113 - 100 - 1) / 11 = 1, the second row.
        int index = (int) ((mouseY - dy - 1.0) / 11.0);
        if (index >= 0 && index < matches.size()) {
            box.m_94144_(matches.get(index));
            box.m_94201_();
        }
        // Returns true for any click inside the list rectangle, even in the bottom padding where
        // the index is out of range, so that click is taken here and goes no further.
        return true;
    }

    private void renderFlagSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        EditBox box = this.focusedFlagBox();
        if (box == null) {
            return;
        }

        List<String> matches = this.flagSuggestions(box.m_94155_());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches,
                name -> Boolean.TRUE.equals(this.knownFlags.get(name)));
    }

    private boolean clickFlagSuggestion(double mouseX, double mouseY) {
        EditBox box = this.focusedFlagBox();
        if (box == null) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box, this.flagSuggestions(box.m_94155_()));
    }

    // ------------------ dialog graph build ------------------

    /** Parse raw dialog JSON into the node/edge model. Empty or invalid input leaves an empty graph. */
    private void buildDialogGraph(String rawDialogJson) {
        // All graph state, flag memory included, is cleared first, so a rebuild from empty or
        // invalid JSON cannot keep nodes from the previous dialog.
        this.knownFlags.clear();
        this.graph.dialogNodes.clear();
        this.graph.dialogEdges.clear();
        this.graph.edgeAnswerNums.clear();
        this.graph.startTargets.clear();
        this.hasDialog = rawDialogJson != null && !rawDialogJson.isEmpty();
        if (!this.hasDialog) {
            return;
        }

        JsonObject root;
        try {
            root = GSON.fromJson(rawDialogJson, JsonObject.class);
        } catch (JsonParseException e) {
            this.hasDialog = false;
            return;
        }

        // Gson returns null for blank input. That case, like a missing or non-object "dialogs",
        // counts as having no dialog.
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) {
            this.hasDialog = false;
            return;
        }

        this.collectFlagNames(root);
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        for (Map.Entry<String, JsonElement> e : dialogs.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }

            JsonObject d = e.getValue().getAsJsonObject();
            String text = str(d, "text", "");
            // Example: a 30-character text becomes its first 25 characters plus "..", so 27 in
            // all.
            String shortText = text.length() > 25 ? text.substring(0, 25) + ".." : text;
            DialogGraphModel.DialogNode n = new DialogGraphModel.DialogNode(e.getKey(), shortText);
            n.fullText = text;
            n.silent = flag(d, "silent");
            if (d.has("on_open") && d.get("on_open").isJsonArray()) {
                n.onOpenActions = d.getAsJsonArray("on_open").deepCopy();
            }

            if (d.has("editor_pos") && d.get("editor_pos").isJsonArray()) {
                JsonArray p = d.getAsJsonArray("editor_pos");
                if (p.size() >= 2) {
                    n.savedPos = new int[]{p.get(0).getAsInt(), p.get(1).getAsInt()};
                }
            }
            if (d.has("answers") && d.get("answers").isJsonArray()) {
                for (JsonElement ae : d.getAsJsonArray("answers")) {
                    if (!ae.isJsonObject()) {
                        continue;
                    }

                    JsonObject answer = ae.getAsJsonObject();
                    List<String> targets = new ArrayList<>();
                    String primary = str(answer, "open", "");
                    if (!primary.isEmpty()) {
                        targets.add(primary);
                    }

                    if (answer.has("do")) {
                        DialogSummary.collectOpenTargets(answer.get("do"), targets);
                    }
                    if (answer.has("else")) {
                        DialogSummary.collectOpenTargets(answer.get("else"), targets);
                    }
                    // When there is no explicit "open", the answer's main target is the first open
                    // found in "do", then in "else".
                    if (primary.isEmpty() && !targets.isEmpty()) {
                        primary = targets.get(0);
                    }

                    String answerText = str(answer, "text", "");
                    n.answers.add(new DialogGraphModel.AnswerRef(answerText, primary));
                    n.answerMarkers.add(str(answer, "quest_marker", ""));
                    // Answer numbers start at 1 and count only answers that are JSON objects.
                    // Skipped entries do not use up a number.
                    int ansNum = n.answers.size();
                    boolean conditional = answer.has("if") || answer.has("conditions");
                    if (conditional) {
                        n.hasConditions = true;
                        // "if" wins over "conditions" when an answer has both. The same rule
                        // applies to conds and to start entries.
                        JsonElement cond = answer.has("if") ? answer.get("if") : answer.get("conditions");
                        DialogSummary.summarize(cond, n.conditionLines, ansNum + ". ");
                        List<String> condSingles = new ArrayList<>();
                        DialogSummary.formatConditions(cond, condSingles, "");

                        for (String s : condSingles) {
                            n.conditionRefs.add(new DialogGraphModel.ConditionRef(ansNum, s));
                        }
                    }
                    if (answer.has("do")) {
                        n.hasActions = true;
                        DialogSummary.collectFlags(answer.get("do"), n.flagRefs, ansNum);
                        DialogSummary.summarize(answer.get("do"), n.actionLines, ansNum + ". ");

                        List<String> actSingles = new ArrayList<>();
                        DialogSummary.formatActions(answer.get("do"), actSingles, "");
                        for (String s : actSingles) {
                            n.actionRefs.add(new DialogGraphModel.ActionRef(ansNum, s));
                        }
                    }
                    if (answer.has("else")) {
                        DialogSummary.collectFlags(answer.get("else"), n.flagRefs, ansNum);
                    }
                    JsonArray actions = new JsonArray();
                    // The synthetic open action is added only for an explicit "open". A primary
                    // taken from the first nested target is already inside "do" or "else" and
                    // would otherwise appear twice.
                    if (!primary.isEmpty() && answer.has("open")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("type", "open");
                        o.addProperty("screen", primary);
                        actions.add(o);
                    }
                    if (answer.has("do")) {
                        if (answer.get("do").isJsonArray()) {
                            for (JsonElement x : answer.getAsJsonArray("do")) {
                                // The elements are the same objects as in the parsed root, not
                                // copies.
                                actions.add(x);
                            }
                        } else {
                            actions.add(answer.get("do"));
                        }
                    }
                    // answers, answerMarkers, answerActions, answerElse and answerConditions each
                    // get exactly one entry per accepted answer, so one index refers to the same
                    // answer in all of them.
                    n.answerActions.add(actions);
                    JsonArray elses = new JsonArray();
                    if (answer.has("else")) {
                        if (answer.get("else").isJsonArray()) {
                            for (JsonElement x : answer.getAsJsonArray("else")) {
                                elses.add(x);
                            }
                        } else {
                            elses.add(answer.get("else"));
                        }
                    }
                    n.answerElse.add(elses);
                    JsonArray conds = new JsonArray();
                    JsonElement condEl = answer.has("if") ? answer.get("if")
                            : (answer.has("conditions") ? answer.get("conditions") : null);
                    if (condEl != null) {
                        if (condEl.isJsonArray()) {
                            for (JsonElement x : condEl.getAsJsonArray()) {
                                conds.add(x);
                            }
                        } else {
                            conds.add(condEl);
                        }
                    }
                    n.answerConditions.add(conds);

                    // dialogEdges and edgeAnswerNums are parallel lists, so an edge and its answer
                    // number must always be added together. There is one edge per target, and
                    // every edge carries its answer's conditional flag.
                    for (String t : targets) {
                        this.graph.dialogEdges.add(new DialogGraphModel.DialogEdge(e.getKey(), t, conditional));
                        this.graph.edgeAnswerNums.add(ansNum);
                    }
                }
            }
            this.graph.dialogNodes.put(e.getKey(), n);
        }

        // Edges pointing at undefined dialogs get placeholder nodes
        for (DialogGraphModel.DialogEdge edge : this.graph.dialogEdges) {
            if (!this.graph.dialogNodes.containsKey(edge.to())) {
                DialogGraphModel.DialogNode ghost = new DialogGraphModel.DialogNode(edge.to(), "(missing)");
                ghost.missing = true;
                this.graph.dialogNodes.put(edge.to(), ghost);
            }
        }

        // This runs after the placeholders are added, so they get hasFlags false.
        for (DialogGraphModel.DialogNode x : this.graph.dialogNodes.values()) {
            x.hasFlags = !x.flagRefs.isEmpty();
        }
        if (root.has("start") && root.get("start").isJsonArray()) {
            for (JsonElement se : root.getAsJsonArray("start")) {
                if (!se.isJsonObject()) {
                    continue;
                }

                JsonObject s = se.getAsJsonObject();
                String t = str(s, "screen", "");
                // A start naming a dialog that is only reached by edges finds its placeholder here
                // and marks it as an entry. Starts naming ids that appear nowhere are skipped.
                DialogGraphModel.DialogNode n = this.graph.dialogNodes.get(t);
                if (n == null) {
                    continue;
                }

                n.entry = true;
                this.graph.startTargets.add(t);
                JsonElement cond = s.has("if") ? s.get("if") : s.get("conditions");
                // An array is copied as is and an object is wrapped in a one-element array. Any
                // other value is still summarised, but entryConditions is left unset.
                if (cond != null) {
                    DialogSummary.formatConditions(cond, n.startConditionLines, "");
                    if (cond.isJsonArray()) {
                        n.entryConditions = cond.getAsJsonArray().deepCopy();
                    } else if (cond.isJsonObject()) {
                        n.entryConditions = new JsonArray();
                        n.entryConditions.add(cond.deepCopy());
                    }
                }
            }
        }
        // Layout has to assign positions before they are persisted. The search is then re-run so
        // its matches point at the new nodes.
        this.graph.layoutDialogGraph();
        this.persistAutoLayout();
        this.updateSearchMatches(this.graphSearchQuery);
    }

    /**
     * Stores the current auto-layout position of every node that has none yet and is not missing,
     * then sends them all in one packet. Because savedPos is filled before sending, a second call
     * sends nothing. When no node qualifies, no packet is sent.
     */
    private void persistAutoLayout() {
        List<String> ids = new ArrayList<>();
        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (node.savedPos == null && !node.missing) {
                node.savedPos = new int[]{node.x, node.y};
                ids.add(node.id);
                xs.add(node.x);
                ys.add(node.y);
            }
        }
        if (ids.isEmpty()) return;
        // The three lists are parallel: index i in each describes the same node.
        ModNetwork.CHANNEL.sendToServer(new FillDialogNodePosPacket(editingId, ids, xs, ys));
    }

    private int edgeColor(DialogGraphModel.DialogEdge edge, boolean missing, boolean touchesSelected) {
        int c = edgeColorInner(edge, missing, touchesSelected);
        return c;
    }
    /**
     * Precedence runs top-down: a hovered stub edge, then a preview answer with no link, then a
     * hovered node, then a hovered preview answer, then the plain selection. Colours with alpha
     * 0x80 are the dimmed half-transparent ones. Missing edges skip the hue and use fixed reds. An
     * edge with no stored hue falls back to 0.6.
     */
    private int edgeColorInner(DialogGraphModel.DialogEdge edge, boolean missing, boolean touchesSelected) {
        float hue = graph.edgeHues.getOrDefault(edge, 0.6f);
        float sat = 0.62f, val = 0.95f;
        if (hoveredStubEdge != null) {
            if (edge == hoveredStubEdge) {
                if (missing) return 0xFFFF5555;
                return 0xFF000000 | Mth.m_14169_(hue, 0.85f, 1.0f);
            }
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (previewHoverNoLink) {
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (hoveredNodeId != null) {
            boolean touchesHovered = edge.from().equals(hoveredNodeId) || edge.to().equals(hoveredNodeId);
            if (touchesHovered) {
                if (missing) return 0xFFFF5555;
                return 0xFF000000 | Mth.m_14169_(hue, 0.80f, 1.0f);
            }
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (previewHoverOpen != null && selectedDialogId != null) {
            boolean isHovered = edge.from().equals(selectedDialogId) && edge.to().equals(previewHoverOpen);
            if (isHovered) {
                if (missing) return 0xFFFF5555;
                sat = 0.85f; val = 1.0f;
                return 0xFF000000 | Mth.m_14169_(hue, sat, val);
            }
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (missing) return 0xFFDD4444;
        if (selectedDialogId != null) {
            if (!touchesSelected) return 0x80000000 | Mth.m_14169_(hue, 0.35f, 0.40f);
            sat = 0.75f; val = 1.0f;
        }
        return 0xFF000000 | Mth.m_14169_(hue, sat, val);
    }
    /**
     * This is the last pixel row inside the panel, inclusive.
     */
    private int graphViewBottom() { return panelTop + panelHeight - 1; }

    /**
     * Clears every hover field first, so a stale hover never outlives the frame that set it.
     */
    private void computeGraphHover(int mouseX, int mouseY) {
        hoveredStubEdge = null;
        previewHoverOpen = null;
        previewHoverNoLink = false;
        previewHoverIndex = -1;
        hoveredNodeId = null;
        // an open popup is modal: ignore hover behind it
        if (popupNode != null) return;
        // Screen to world space, the inverse of the pan and zoom. For example, mouseX 210,
        // panelLeft 10, panX 100 and zoom 2 give wx 100.
        float wx = (mouseX - panelLeft - graphPanX) / graphZoom;
        float wy = (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        if (mouseY < lastPreviewTop) {
            for (int i = 0; i < stubHitBoxes.size(); i++) {
                float[] b = stubHitBoxes.get(i);
                if (wx >= b[0] && wx < b[0] + b[2] && wy >= b[1] && wy < b[1] + b[3]) {
                    hoveredStubEdge = stubHitEdges.get(i);
                    return;
                }
            }
            if (popupNode == null && contextMenuNode == null) {
                hoveredNodeId = nodeAt(mouseX, mouseY);
                if (hoveredNodeId != null) return;
            }
        }
        DialogGraphModel.DialogNode sel = selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId);
        if (sel == null || mouseY < lastPreviewTop) return;
        // The preview text starts 54 pixels in from panelLeft (6 margin, 40, 8 gap).
        int contentLeft = panelLeft + 6 + 40 + 8;
        int contentRight = panelLeft + panelWidth - 6;
        if (mouseX < contentLeft || mouseX >= contentRight) return;
        for (int[] b : previewAnswerBoxes) {
            // A row's hit band runs from one pixel above its top to 9 below it, 11 pixels in all.
            if (mouseY >= b[0] - 1 && mouseY < b[0] + 10) {
                int idx = b[1];
                // A row index outside the node's answers ends the scan with nothing hovered.
                if (idx < 0 || idx >= sel.answers.size()) return;
                previewHoverIndex = idx;
                DialogGraphModel.AnswerRef a = sel.answers.get(idx);
                if (a.open() == null || a.open().isEmpty()) {
                    previewHoverNoLink = true;
                    return;
                }
                previewHoverOpen = a.open();
                // Only edges whose target sits at or above the source (eb.y <= ea.y) can become
                // the hovered stub edge. previewHoverOpen stays set even when no such edge is
                // found.
                for (DialogGraphModel.DialogEdge e : graph.dialogEdges) {
                    DialogGraphModel.DialogNode ea = graph.dialogNodes.get(e.from());
                    DialogGraphModel.DialogNode eb = graph.dialogNodes.get(e.to());
                    if (ea == null || eb == null || eb.y > ea.y) continue;
                    if (e.from().equals(selectedDialogId) && e.to().equals(previewHoverOpen)) {
                        hoveredStubEdge = e;
                        break;
                    }
                }
                return;
            }
        }
    }

    private void addRenderableOnlyResetButton(GuiGraphics g, int mouseX, int mouseY) {
        int y = bodyTop + 4;
        int x = panelLeft + 4;
        resetHovered = mouseX >= x && mouseX < x + 62 && mouseY >= y && mouseY < y + 12;
        g.m_280509_(x, y, x + 62, y + 12, resetHovered ? 0xE0404060 : 0xC0282838);
        g.m_280056_(f_96547_, "Reset view", x + 4, y + 2, resetHovered ? 0xFFFFFF : 0xB0B0B0, false);

        // The buttons are 62, 74 and 92 wide with 4-pixel gaps. Their end must stay in step with
        // the search box offset in initGraphSearchBox.
        int lx = x + 62 + 4;
        resetLayoutHovered = mouseX >= lx && mouseX < lx + 74 && mouseY >= y && mouseY < y + 12;
        g.m_280509_(lx, y, lx + 74, y + 12, resetLayoutHovered ? 0xE0404060 : 0xC0282838);
        g.m_280056_(f_96547_, "Reset layout", lx + 4, y + 2, resetLayoutHovered ? 0xFFFFFF : 0xB0B0B0, false);

        int fx = lx + 74 + 4;
        openFileHovered = mouseX >= fx && mouseX < fx + 92 && mouseY >= y && mouseY < y + 12;
        g.m_280509_(fx, y, fx + 92, y + 12, openFileHovered ? 0xE0404060 : 0xC0282838);
        g.m_280056_(f_96547_, "Open dialog file", fx + 4, y + 2, openFileHovered ? 0xFFFFFF : 0xB0B0B0, false);

        searchPrevHovered = false;
        searchNextHovered = false;
        // The arrows and counter are placed from the box, so nothing more is drawn without one.
        if (graphSearchBox == null || !graphSearchBox.f_93624_) return;
        boolean any = !searchMatches.isEmpty();
        for (int i = 0; i < 2; i++) { // previous / next match arrows
            int[] ab = searchArrowBounds(i);
            boolean hover = any && mouseX >= ab[0] && mouseX < ab[0] + ab[2] && mouseY >= ab[1] && mouseY < ab[1] + ab[3];
            if (i == 0) searchPrevHovered = hover; else searchNextHovered = hover;
            g.m_280509_(ab[0], ab[1], ab[0] + ab[2], ab[1] + ab[3], hover ? 0xE0404060 : 0xC0282838);
            String glyph = i == 0 ? "<" : ">";
            int col = !any ? 0x606068 : hover ? 0xFFFFFF : 0xB0B0B0;
            g.m_280056_(f_96547_, glyph, ab[0] + (ab[2] - f_96547_.m_92895_(glyph)) / 2, ab[1] + 2, col, false);
        }
        if (!graphSearchQuery.trim().isEmpty()) {
            int total = searchMatches.size();
            // Before any cycling the cursor is -1 and only the total is shown, for example "7
            // matches". After cycling it reads "3/7 matches".
            String count = !any ? "no match" : (searchCursor < 0 ? "" : (searchCursor + 1) + "/") + total + (total == 1 ? " match" : " matches");
            int[] last = searchArrowBounds(1);
            g.m_280056_(f_96547_, count, last[0] + last[2] + 6, y + 2, any ? 0x5AC8FF : 0xDD5555, false);
        }
    }

    private int[] searchArrowBounds(int index) {
        // The arrows step 14 pixels apart, 12 wide with a 2-pixel gap. This needs a non-null
        // graphSearchBox.
        int x = graphSearchBox.m_252754_() + graphSearchBox.m_5711_() + 4 + index * 14;
        return new int[]{x, bodyTop + 4, 12, 12};
    }

    private void initGraphSearchBox() {
        graphSearchBox = null;
        // The header buttons end at panelLeft + 240, and the box starts at +244. For example,
        // panelWidth 400 leaves 66 and a box 66 wide, while 500 leaves 166, capped at 120. Below
        // 60 there is no box at all.
        int available = panelWidth - SEARCH_X - 90; // room after the header buttons, minus the match counter
        if (available < 60) return;
        int w = Math.min(SEARCH_W, available);
        EditBox box = new EditBox(f_96547_, panelLeft + SEARCH_X, bodyTop + 4, w, 12, Component.m_237119_());
        box.m_94199_(64);
        box.m_257771_(Component.m_237113_("Search..."));
        box.m_94151_(this::updateSearchMatches);
        // Reapplies the stored query so the text survives a rebuild of the box.
        box.m_94144_(graphSearchQuery);
        graphSearchBox = m_142416_(box);
    }

    private void updateSearchMatches(String query) {
        graphSearchQuery = query == null ? "" : query;
        searchMatches.clear();
        // Any edit drops the focused match, so the next forward step lands on the first match
        // again.
        searchCursor = -1;
        // Matching is a case-insensitive substring test. Every haystack is lowercased with the
        // same ROOT locale.
        String q = graphSearchQuery.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return;
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            // The matches keep the map's iteration order, which is the order the arrows step
            // through.
            if (nodeMatches(node, q)) searchMatches.add(node.id);
        }
    }

    private static boolean hasText(String haystack, String needle) {
        // A null field never matches. The needle must already be lowercased.
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private boolean nodeMatches(DialogGraphModel.DialogNode node, String q) {
        if (hasText(node.id, q) || hasText(node.fullText, q)) return true;
        for (DialogGraphModel.AnswerRef answer : node.answers) {
            if (hasText(answer.text(), q) || hasText(answer.open(), q)) return true;
        }
        for (String marker : node.answerMarkers) if (hasText(marker, q)) return true;
        for (DialogGraphModel.ActionRef ref : node.actionRefs) if (hasText(ref.line(), q)) return true;
        for (DialogGraphModel.ConditionRef ref : node.conditionRefs) if (hasText(ref.line(), q)) return true;
        for (String line : node.startConditionLines) if (hasText(line, q)) return true;
        for (DialogSummary.FlagRef ref : node.flagRefs) {
            if (hasText(ref.name(), q) || hasText(ref.value(), q) || hasText(ref.description(), q)) return true;
        }
        // raw JSON data too
        if (hasText(node.onOpenActions.toString(), q)) return true;
        if (hasText(node.entryConditions.toString(), q)) return true;
        for (JsonArray arr : node.answerActions) if (hasText(arr.toString(), q)) return true;
        for (JsonArray arr : node.answerConditions) if (hasText(arr.toString(), q)) return true;
        return false;
    }

    private void focusSearchMatch(int direction) {// cycles through the matches
        if (searchMatches.isEmpty()) return;
        List<String> ids = new ArrayList<>(searchMatches);
        // floorMod wraps both ways: cursor 4 of 5 plus one gives 0.
        searchCursor = Math.floorMod(searchCursor + direction, ids.size());
        // If the id is no longer in the map, centerOnNode gets null and does nothing.
        centerOnNode(graph.dialogNodes.get(ids.get(searchCursor)));//it takes you on the result
    }

    /**
     * Returns false when there is no box or its f_93624_ flag is off.
     */
    private boolean overGraphSearchBox(double mouseX, double mouseY) {
        return graphSearchBox != null && graphSearchBox.f_93624_
                && mouseX >= graphSearchBox.m_252754_() && mouseX < graphSearchBox.m_252754_() + graphSearchBox.m_5711_()
                && mouseY >= graphSearchBox.m_252907_() && mouseY < graphSearchBox.m_252907_() + graphSearchBox.m_93694_();
    }

    private void resetGraphView() {
        if (graph.dialogNodes.isEmpty()) { graphZoom = 1f; graphPanX = 0; graphPanY = 0; return; }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (DialogGraphModel.DialogNode n : graph.dialogNodes.values()) {
            // Each node's box is padded from x - 16 to x + 132 and from y to y + 54.
            minX = Math.min(minX, n.x - 16);
            minY = Math.min(minY, n.y);
            maxX = Math.max(maxX, n.x + 132);
            maxY = Math.max(maxY, n.y + 30 + 24);
        }
        float viewW = panelWidth - 16;
        float viewH = (graphViewBottom() - (bodyTop + 2)) - 16;
        // The floor of 1 keeps the division finite when all nodes share a coordinate.
        float bboxW = Math.max(1, maxX - minX);
        float bboxH = Math.max(1, maxY - minY);
        // The fit is clamped to 0.4 to 2.0. For example, a 600-wide box in a 300-wide view gives
        // 0.5.
        graphZoom = Math.max(0.4f, Math.min(2.0f, Math.min(viewW / bboxW, viewH / bboxH)));
        // Places the bounding box centre at the viewport centre at the new zoom.
        graphPanX = panelWidth / 2f - (minX + bboxW / 2f) * graphZoom;
        graphPanY = (graphViewBottom() - (bodyTop + 2)) / 2f - (minY + bboxH / 2f) * graphZoom;
    }

    private void centerOnSelected() {
        centerOnNode(selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId));
    }

    private void centerOnNode(DialogGraphModel.DialogNode node) {
        if (node == null) return;
        float viewW = panelWidth;
        float viewH = graphViewBottom() - (bodyTop + 2);
        // The node's centre is taken as (x + 66, y + 15). The zoom is left unchanged.
        graphPanX = viewW / 2f - (node.x + 66f) * graphZoom;
        graphPanY = viewH / 2f - (node.y + 15f) * graphZoom;
    }
    /**
     * Index 2 lists conditions, 1 lists actions, and any other index lists flags. Answers are
     * numbered from 1, so a ref whose answer() is outside 1..answers.size() counts in the header
     * total but is listed under no answer.
     */
    private List<Component> buildButtonTooltip(DialogGraphModel.DialogNode bn, int hoveredButtonIndex) {
        List<Component> tip = new ArrayList<>();
        if (hoveredButtonIndex == 2) { //CONDITION
            if (bn.conditionRefs.isEmpty()) { tip.add(Component.m_237113_("No conditions").m_130938_(st -> st.m_178520_(0x808080))); return tip; }
            tip.add(Component.m_237113_("CONDITIONS : " + bn.conditionRefs.size()).m_130938_(st -> st.m_178520_(0xE8A33D)));
            if (!bn.conditionRefs.isEmpty()) {
                tip.add(Component.m_237113_("                              ").m_130938_(st -> st.m_178520_(0xE8A33D).m_178522_(true)));
                for (int ai = 1; ai <= bn.answers.size(); ai++) {
                    List<DialogGraphModel.ConditionRef> refs = new ArrayList<>();
                    for (DialogGraphModel.ConditionRef ref : bn.conditionRefs) if (ref.answer() == ai) refs.add(ref);
                    int count = refs.size();
                    tip.add(Component.m_237113_("Answer " + ai + " : ").m_130938_(st -> st.m_178520_(0xF0CE86))
                    .m_7220_(Component.m_237113_(count + (count == 1 ? " condition" : " conditions")).m_130938_(st -> st.m_178520_(0xF0CE86).m_131136_(true))));
                    for (DialogGraphModel.ConditionRef ref : refs) tip.add(Component.m_237113_(ref.line()).m_130938_(st -> st.m_178520_(0xC8A060)));
                }
            }
        } else if (hoveredButtonIndex == 1) { //ACTION
            if (bn.actionRefs.isEmpty()) { tip.add(Component.m_237113_("No actions").m_130938_(st -> st.m_178520_(0x808080))); return tip; }
            tip.add(Component.m_237113_("ACTIONS : " + bn.actionRefs.size()).m_130938_(st -> st.m_178520_(0x44AA44)));
            if (!bn.actionRefs.isEmpty()) {
                tip.add(Component.m_237113_("                              ").m_130938_(st -> st.m_178520_(0x44AA44).m_178522_(true)));
                for (int ai = 1; ai <= bn.answers.size(); ai++) {
                    List<DialogGraphModel.ActionRef> refs = new ArrayList<>();
                    for (DialogGraphModel.ActionRef ref : bn.actionRefs) if (ref.answer() == ai) refs.add(ref);
                    int count = refs.size();
                    tip.add(Component.m_237113_("* Answer " + ai + " : ").m_130938_(st -> st.m_178520_(0xA3E250))
                    .m_7220_(Component.m_237113_(count + (count == 1 ? " action" : " actions")).m_130938_(st -> st.m_178520_(0xA3E250).m_131136_(true))));
                    for (DialogGraphModel.ActionRef ref : refs) tip.add(Component.m_237113_("- " + ref.line()).m_130938_(st -> st.m_178520_(0x287B41).m_131155_(true)));
                }
            }
        } else { //FLAG
            if (bn.flagRefs.isEmpty()) { tip.add(Component.m_237113_("No flags").m_130938_(st -> st.m_178520_(0x808080))); return tip; }
            tip.add(Component.m_237113_("FLAGS : " + bn.flagRefs.size()).m_130938_(st -> st.m_178520_(0xCC4444)));
            if (!bn.flagRefs.isEmpty()) {
                tip.add(Component.m_237113_("                              ").m_130938_(st -> st.m_178520_(0xCC4444).m_178522_(true)));
                for (int ai = 1; ai <= bn.answers.size(); ai++) {
                    List<DialogSummary.FlagRef> refs = new ArrayList<>();
                    for (DialogSummary.FlagRef ref : bn.flagRefs) if (ref.answer() == ai) refs.add(ref);
                    int count = refs.size();
                    tip.add(Component.m_237113_("* Answer " + ai + " : ").m_130938_(st -> st.m_178520_(0xF8C954))
                    .m_7220_(Component.m_237113_(count + (count > 1 ? " flags" : " flag")).m_130938_(st -> st.m_178520_(0xF8C954).m_131136_(true))));
                    for (DialogSummary.FlagRef ref : refs) {
                        MutableComponent line = Component.m_237113_("- ").m_130938_(st -> st.m_178520_(0xF8C954))
                        .m_7220_(Component.m_237113_(ref.name()).m_130938_(st -> st.m_178520_(0xF29E58)))
                        .m_7220_(Component.m_237113_(" " + ref.value()).m_130938_(st -> st.m_178520_(0xF8C954)));
                        if (ref.playerScope()) line.m_7220_(Component.m_237113_(" (player)").m_130938_(st -> st.m_178520_(0x6FBFE0)));
                        tip.add(line);
                        // description() must be non-null here.
                        if (!ref.description().isEmpty()) tip.add(Component.m_237113_(ref.description()).m_130938_(st -> st.m_178520_(0xCA7E44).m_131155_(true)));
                    }
                }
            }
        }
        return tip;
    }

    private void renderDialogGraph(GuiGraphics g, int mouseX, int mouseY) {
        // Apply the restored camera before anything is drawn.
        if (pendingViewApplied) {
            pendingViewApplied = false;
            graphPanX = restorePanX;
            graphPanY = restorePanY;
            graphZoom = restoreZoom;
        }
        // Deferred view-fit, applied here where node positions are known.
        if (pendingFitView) {
            pendingFitView = false;
            resetGraphView();
        }
        // Center on the pending node and open its edit popup.
        if (pendingPopupOpen != null) {
            String pid = pendingPopupOpen;
            // The request is cleared before the lookup, so if the node no longer exists it is
            // dropped rather than retried.
            pendingPopupOpen = null;
            DialogGraphModel.DialogNode pn = graph.dialogNodes.get(pid);
            if (pn != null) {
                centerOnNode(pn);
                openEditDialogPopup(pid);
            }
        }

        // Graph search box
        if (graphSearchBox != null) {
            graphSearchBox.f_93624_ = hasDialog && popupNode == null && contextMenuNode == null;
            if (!graphSearchBox.f_93624_ && graphSearchBox.m_93696_())
                m_7522_(null);
        }

        // Routing is flushed before the hover test and drawing, so both use the current layout.
        graph.flushEdgeRouting();
        computeGraphHover(mouseX, mouseY);

        final int vxl = panelLeft;
        final int vyt = bodyTop + 2;
        final int vxr = panelLeft + panelWidth;
        final int vyb = graphViewBottom();

        // Empty state, nothing else to draw
        if (!hasDialog) {
            String hint = "This NPC has no dialog yet";
            g.m_280488_(this.f_96547_, hint, panelLeft + (panelWidth - this.f_96547_.m_92895_(hint)) / 2, bodyTop + (panelHeight - 24) / 2 - 36, 0xA0A0A0);
            // This returns before the clip and the push, so there is nothing to undo.
            return; // return, nothing below applies when there's no dialog
        }

        final int clipY0 = bodyTop + 18;
        // With nothing selected, the graph stops 4 px above the preview. lastPreviewTop starts at
        // Integer.MAX_VALUE, so before any preview top is recorded the clip ends at vyb.
        final int clipY1 = selectedDialogId == null ? Math.min(vyb, lastPreviewTop - 4) : vyb;
        g.m_280588_(vxl, clipY0, vxr, clipY1); // clip the graph to its own region

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(vxl + graphPanX, vyt + graphPanY, 0);
        g.m_280168_().m_85841_(graphZoom, graphZoom, 1f);

        // World-space view culling: skip anything outside the visible graph rect (plus a margin).
        // Uses the same inverse transform as the hover hit-test.
        final float vwxl = (-graphPanX) / graphZoom - 160f;
        // This inverts the pan and zoom transform, world = (screen - origin - pan) / zoom, and
        // widens the result by a 160-unit margin. For example, with zoom 2, pan 0 and a 400 px
        // panel, vwxr = 200 + 160 = 360.
        final float vwxr = (vxr - vxl - graphPanX) / graphZoom + 160f;
        final float vwyt = (clipY0 - vyt - graphPanY) / graphZoom - 160f;
        final float vwyb = (clipY1 - vyt - graphPanY) / graphZoom + 160f;

        // DRAW EDGES
        // A backward edge with its answer number, listed as a stub under its source node.
        record StubRef(DialogGraphModel.DialogEdge edge, int answerNum) {}
        // backStubs is rebuilt every frame and keyed by source node id. LinkedHashMap keeps
        // first-seen order.
        final Map<String, List<StubRef>> backStubs = new LinkedHashMap<>();
        badgeRects.clear();
        badgeDone.clear();
        pathDone.clear(); // per-frame: each edge's path is drawn exactly once

        // Two passes so the edges you care about draw on top of the rest:
        //   pass 0, "background" (untouched edges);
        //   pass 1, "foreground" (edges touching the hovered / previewed / selected node).
        for (int pass = 0; pass < 2; pass++) {
        for (int ei = 0; ei < graph.dialogEdges.size(); ei++) {
            DialogGraphModel.DialogEdge edge = graph.dialogEdges.get(ei);
            // edgeAnswerNums may be shorter than dialogEdges. Missing entries become 0, and 0
            // means no badge and no number in the stub label.
            int answerNum = ei < graph.edgeAnswerNums.size() ? graph.edgeAnswerNums.get(ei) : 0;
            DialogGraphModel.DialogNode fn = graph.dialogNodes.get(edge.from()), tn = graph.dialogNodes.get(edge.to());
            if (fn == null || tn == null) continue;
            // Edge culling (world space): skip edges whose bounding box is outside the visible rect.
            if (Math.max(fn.x, tn.x) + 132 < vwxl || Math.min(fn.x, tn.x) > vwxr
                    || Math.max(fn.y, tn.y) + 30 < vwyt || Math.min(fn.y, tn.y) > vwyb) continue;
            boolean touchesSelected = selectedDialogId != null && (edge.from().equals(selectedDialogId) || edge.to().equals(selectedDialogId));
            // An edge counts as backward when its target's top is no more than 6 px below the
            // source's top, so targets on the same row count too. For example, fn.y=100 with
            // tn.y=106 is backward, and tn.y=107 is forward.
            boolean isBackward = tn.y <= fn.y + 6;
            // Stubs are collected only in pass 0, so each backward edge is listed once even though
            // the loop runs twice. Edges culled above get no stub, but the edges of a node being
            // dragged still do.
            if (isBackward && pass == 0)
                backStubs.computeIfAbsent(edge.from(), k -> new ArrayList<>()).add(new StubRef(edge, answerNum));
            // Once a node has actually moved during a drag, every edge touching it is skipped. The
            // stored ports and paths would otherwise point at its old position.
            if (draggingNode != null && nodeWasDragged && (edge.from().equals(draggingNode.id) || edge.to().equals(draggingNode.id))) continue;
            boolean touchesHovered = hoveredNodeId != null && (edge.from().equals(hoveredNodeId) || edge.to().equals(hoveredNodeId));
            boolean highlighted = edge == hoveredStubEdge
                    || touchesHovered
                    || (previewHoverOpen != null && selectedDialogId != null
                        && edge.from().equals(selectedDialogId) && edge.to().equals(previewHoverOpen))
                    || (hoveredStubEdge == null && previewHoverOpen == null && !previewHoverNoLink
                        && hoveredNodeId == null && selectedDialogId != null && touchesSelected);
            // Each edge draws in exactly one pass; a backward edge is only drawn while its stub is hovered.
            if ((pass == 1) != highlighted) continue;
            // A backward edge that got past the pass filter is drawn only when its stub is
            // hovered. Otherwise it shows only as a stub label under its source node.
            if (isBackward && edge != hoveredStubEdge) continue;

            int lineColor = edgeColor(edge, tn.missing, touchesSelected);
            if (isBackward) {
                // Down from the source, across to the gutter, up, and into the target's top.
                int ox = graph.edgeOutPort.getOrDefault(edge, fn.x + 66);
                int ix = graph.edgeInPort.getOrDefault(edge, tn.x + 66);
                int fnBot = fn.y + 30;
                // The horizontal run sits below any stub lines reserved under this bottom edge,
                // plus 4 px.
                int yp = fnBot + graph.corridorStubReserve.getOrDefault(fnBot, 0) + 4;
                int yIn = tn.y - 8;
                // The gutter x is computed once per edge and then reused from edgeBackGutter.
                int cx = graph.edgeBackGutter.computeIfAbsent(edge,
                        k -> graph.computeBackGutter(fn, tn, k));
                hvLine(g, ox, fnBot, ox, yp, lineColor);
                hvLine(g, Math.min(ox, cx), yp, Math.max(ox, cx), yp, lineColor);
                hvLine(g, cx, yIn, cx, yp, lineColor);
                hvLine(g, Math.min(cx, ix), yIn, Math.max(cx, ix), yIn, lineColor);
                hvLine(g, ix, yIn, ix, tn.y, lineColor);
                // badgeDone makes sure each edge gets at most one badge per frame.
                if (answerNum > 0 && badgeDone.add(edge)) {
                    String stubLabel = EdgeGeometry.badgeLabel(graph.edgeBadgeNums.get(edge), false);
                    drawAnswerBadge(g, ox, yp - 4, yp + 12, stubLabel, lineColor);
                }
                continue;
            }
            List<int[]> segs = graph.edgePaths.get(edge);
            if (segs != null) {
                // Routed path: draw its segments, the badge sits on the first segment.
                if (pathDone.add(edge)) {
                    for (int[] s : segs) hvLine(g, s[0], s[1], s[2], s[3], lineColor);
                    if (answerNum > 0 && badgeDone.add(edge)) {
                        String lbl = EdgeGeometry.badgeLabel(graph.edgeBadgeNums.get(edge), true);
                        int right = Math.max(segs.get(0)[1], segs.get(0)[3]);
                        // The badge spans from just below the source node down to 9 px above the
                        // lower end of the first segment.
                        drawAnswerBadge(g, segs.get(0)[0], fn.y + 30 + 1, right - 9, lbl, lineColor);
                    }
                }
                continue;
            }
            // FALLBACK (no routed path): down, across, down.
            int srcX = graph.edgeOutPort.getOrDefault(edge, fn.x + 66);
            int yS   = fn.y + 30;
            int dstX = graph.edgeInPort.getOrDefault(edge, tn.x + 66);
            int yD   = tn.y;
            Integer lobj = graph.edgeLanes.get(edge);
            // y1: the clearance line below the source; lanes spread 5 px apart.
            int y1 = yS + graph.corridorStubReserve.getOrDefault(yS, 0) + 8 + (lobj == null ? 12 : lobj * 5);
            hvLine(g, srcX, yS, srcX, y1, lineColor);
            hvLine(g, Math.min(srcX, dstX), y1, Math.max(srcX, dstX), y1, lineColor);
            hvLine(g, dstX, y1, dstX, yD, lineColor);
        }
        } // pass

        // Compute once, used by the hit-test below.
        DialogGraphModel.DialogNode hovered = null;
        // This is the same inverse transform as the culling bounds, so hover matches what is
        // drawn.
        final float mwx = (mouseX - vxl - graphPanX) / graphZoom;
        final float mwy = (mouseY - vyt - graphPanY) / graphZoom;

        // Reset Stub-hit map for this frame
        stubHitBoxes.clear();
        stubHitEdges.clear();
        hoveredButtonNode = null;
        hoveredButtonIndex = -1;
        hoveredEntryToggleNode  = null;
        hoveredSilentToggleNode = null;

        // DRAW NODES
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            // Hover is tested before culling, so the hovered node is always drawn. If nodes
            // overlap, the last matching node in map order wins.
            boolean isHovered = mwx >= node.x && mwx < node.x + 132 && mwy >= node.y && mwy < node.y + 30;
            if (isHovered) hovered = node;
            // Node culling (world space): a node fully outside the visible rect is not drawn
            // and records no hit boxes.
            if (!isHovered && (node.x + 132 < vwxl || node.x > vwxr
                    || node.y + 30 < vwyt || node.y > vwyb)) continue;
            int bg, border;
            // Background priority is missing, then silent, then entry.
            if (node.missing) {
                bg = 0xE0401515;
            } else if (node.silent) {
                bg = 0xE04A3418;
            } else if (node.entry) {
                bg = 0xE0234A23;
            } else {
                bg = 0xE0202033;
            }
            boolean isSelected = node.id.equals(selectedDialogId);
            // Border priority is selected, then hovered, then the node's state colour.
            if      (isSelected) border = 0xFFFFD24A;
            else if (isHovered)  border = 0xFFFFFFFF;
            else                 border = node.missing ? 0xFFDD4444 : node.silent ? 0xFFE8A33D : node.entry ? 0xFF66BB66 : 0xFF555577;

            g.m_280509_(node.x, node.y, node.x + 132, node.y + 30, bg);
            g.m_280509_(node.x, node.y, node.x + 132, node.y + 1, border);
            g.m_280509_(node.x, node.y + 30-1, node.x + 132, node.y + 30, border);
            g.m_280509_(node.x, node.y, node.x + 1, node.y + 30, border);
            g.m_280509_(node.x + 132-1, node.y, node.x + 132, node.y + 30, border);

            if (searchMatches.contains(node.id)) {
                int hl = 0xFF5AC8FF;
                g.m_280509_(node.x-2, node.y-2, node.x+132+2, node.y, hl);
                g.m_280509_(node.x-2, node.y+30, node.x+132+2, node.y+30+2, hl);
                g.m_280509_(node.x-2, node.y, node.x, node.y+30, hl);
                g.m_280509_(node.x+132, node.y, node.x+132+2, node.y+30, hl);
            }

            String title = node.id;
            int maxTitleW = 100;
            // Titles wider than 100 px are cut so that the text plus ".." stays within 100.
            if (this.f_96547_.m_92895_(title) > maxTitleW)
                title = this.f_96547_.m_92834_(title, maxTitleW - this.f_96547_.m_92895_("..")) + "..";
            g.m_280056_(this.f_96547_, title, node.x + 4, node.y + 4, node.missing ? 0xFF7777 : 0xFFFFFF, false);

            // Flag / action / condition buttons on the node's left side
            for (int bi = 0; bi < 3; bi++) {
                boolean has = (bi == 0) ? node.hasFlags : (bi == 1) ? node.hasActions : node.hasConditions;
                // There are three 9 px buttons spaced 10 px apart, at y+1, y+11 and y+21, so all
                // fit within the 30-unit height.
                int bx = node.x - 12, by = node.y + 1 + bi * 10;
                int fallback = 0xFF45454F;
                int fill = !has ? fallback : (bi==0) ? 0xFFCC4444 : (bi==1) ? 0xFF44AA44 : 0xFFE8A33D;
                boolean bh = mwx>=bx && mwx<bx+9 && mwy>=by && mwy<by+9;
                g.m_280509_(bx, by, bx+9, by+9, fill);
                if (bh) {
                    g.m_280509_(bx, by, bx+9, by+1, 0xFFFFFFFF);
                    g.m_280509_(bx, by+8, bx+9, by+9, 0xFFFFFFFF);
                    g.m_280509_(bx, by, bx+1, by+9, 0xFFFFFFFF);
                    g.m_280509_(bx+8, by, bx+9, by+9, 0xFFFFFFFF);
                    hoveredButtonNode  = node;
                    hoveredButtonIndex = bi;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(bx + 2.5f, by + 2, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                String lbl = bi == 0 ? "F" : bi == 1 ? "A" : "C";
                g.m_280056_(this.f_96547_, lbl, 0, 0, has ? 0xFF14141A : 0xFF8A8A95, false);
                g.m_280168_().m_85849_();
            }

            // Silent (no dialog) + Entry toggle badges along the top
            if (!node.missing) {
                // Silent badge (N), sits LEFT of the Entry badge.
                int nxr = node.x + 132 - 18, nyr = node.y + 2, ns = 7;
                boolean nhov = mwx >= nxr && mwx < nxr + ns && mwy >= nyr && mwy < nyr + ns;
                g.m_280509_(nxr, nyr, nxr + ns, nyr + ns, node.silent ? 0xFFE8A33D : 0xFF45454F);
                if (nhov) {
                    g.m_280509_(nxr,  nyr,    nxr + ns, nyr + 1, 0xFFFFFFFF);
                    g.m_280509_(nxr,  nyr+ns-1, nxr + ns, nyr + ns, 0xFFFFFFFF);
                    g.m_280509_(nxr,  nyr,    nxr + 1,  nyr + ns, 0xFFFFFFFF);
                    g.m_280509_(nxr+ns-1, nyr, nxr + ns, nyr + ns, 0xFFFFFFFF);
                    hoveredSilentToggleNode = node;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(nxr + 1.5f, nyr + 1, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                g.m_280056_(this.f_96547_, "N", 0, 0, node.silent ? 0xFF14141A : 0xFF8A8A95, false);
                g.m_280168_().m_85849_();

                int ex = node.x + 132 - 9, ey = node.y + 2, es = 7;
                boolean eh = mwx >= ex && mwx < ex+es && mwy >= ey && mwy < ey+es;
                g.m_280509_(ex, ey, ex+es, ey+es, node.entry ? 0xFF66BB66 : 0xFF45454F);
                if (eh) {
                    g.m_280509_(ex,    ey,     ex+es, ey+1,   0xFFFFFFFF);
                    g.m_280509_(ex,    ey+es-1, ex+es, ey+es, 0xFFFFFFFF);
                    g.m_280509_(ex,    ey,     ex+1,  ey+es,  0xFFFFFFFF);
                    g.m_280509_(ex+es-1, ey,   ex+es, ey+es,  0xFFFFFFFF);
                    hoveredEntryToggleNode = node;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(ex + 1.5f, ey + 1, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                g.m_280056_(this.f_96547_, "E", 0, 0, node.entry ? 0xFF14141A : 0xFF8A8A95, false);
                g.m_280168_().m_85849_();
            }

            // Dialog preview label
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(node.x + 4, node.y + 16, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            // The label is drawn at 0.75 scale, so 165 units is about 124 world px. Starting at
            // x+4, it ends just inside the 132-wide node.
            int prevMaxW = 165;
            String prev = node.silent ? "(no dialog, actions only)" : fmt(node.fullText);
            if (this.f_96547_.m_92895_(prev) > prevMaxW)
                prev = this.f_96547_.m_92834_(prev, prevMaxW - this.f_96547_.m_92895_("..")) + "..";
            g.m_280056_(this.f_96547_, prev, 0, 0, 0x9F9F9F, false);
            g.m_280168_().m_85849_();

            // Render backward-jump stubs beneath this node, one line per target
            List<StubRef> stubs = backStubs.get(node.id);
            if (stubs != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(node.x + 2, node.y + 30 + 2, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                // Stubs to the same target share one line that lists their answer numbers, such as
                // "↩ b 1,3". Numbers of 0 or less are left out.
                Map<String, List<StubRef>> grouped = new LinkedHashMap<>();
                for (StubRef s : stubs) grouped.computeIfAbsent(s.edge().to(), k -> new ArrayList<>()).add(s);
                int sy = 0;
                for (Map.Entry<String, List<StubRef>> me : grouped.entrySet()) {
                    DialogGraphModel.DialogEdge st = me.getValue().get(0).edge();
                    StringBuilder nums = new StringBuilder();
                    for (StubRef s : me.getValue()) {
                        if (s.answerNum() <= 0) continue;
                        if (nums.length() > 0) nums.append(",");
                        nums.append(s.answerNum());
                    }
                    DialogGraphModel.DialogNode target = graph.dialogNodes.get(st.to());
                    // A target absent from dialogNodes is treated as not missing here.
                    boolean missingTarget = target != null && target.missing;
                    String label = "\u21A9 " + st.to() + (nums.length() > 0 ? " " + nums : "");
                    // Hit-box for this label (same scaled coord space used when rendering).
                    float hx = node.x + 2, hy = node.y + 30 + 2 + sy * 0.7f;
                    float hw = this.f_96547_.m_92895_(label) * 0.7f, hh = this.f_96547_.f_92715_ * 0.7f;
                    boolean stubHovered = (st == hoveredStubEdge);
                    // stubHitBoxes and stubHitEdges are parallel lists matched by index, so they
                    // must always be added to together.
                    stubHitBoxes.add(new float[]{ hx, hy, hw, hh});
                    stubHitEdges.add(st);
                    int labelColor = stubHovered ? 0xFFFFFFFF : edgeColor(st, missingTarget, false);
                    g.m_280056_(this.f_96547_, label, 0, sy, labelColor, false);
                    sy += 9;
                }
                g.m_280168_().m_85849_();
            }
        }

        // Clip lifted: everything from here draws in SCREEN space.
        g.m_280168_().m_85849_();
        g.m_280618_();

        addRenderableOnlyResetButton(g, mouseX, mouseY);

        renderDialogPreview(g);
        // Draw context menus
        renderContextMenu(g, mouseX, mouseY);

        renderEditPopup(g, mouseX, mouseY);

        renderPinnedTooltip(g);
        // Fading graph notice in the top-left corner
        if (System.currentTimeMillis() - graphNoticeTime < 2000 && !graphNotice.isEmpty())
            g.m_280488_(this.f_96547_, graphNotice, vxl + 6, vyt + 14, 0xFFD24A);
        boolean hoverAlreadyPinned = false;
        // An open edit popup counts as pinned, so the button hover panel is suppressed while it is
        // open.
        if (popupNode != null) hoverAlreadyPinned = true;
        if (hoveredButtonNode != null) {
            for (DialogGraphModel.PinnedTip pt : pinnedTips)
                if (pt.node == hoveredButtonNode && pt.index == hoveredButtonIndex) {
                    hoverAlreadyPinned = true; break;
                }
        }
        if (!hoverAlreadyPinned) for (DialogGraphModel.PinnedTip pt : pinnedTips)
            if (mouseX >= pt.x && mouseX < pt.x + pt.w && mouseY >= pt.y && mouseY < pt.y + pt.h) {
                hoverAlreadyPinned = true; break;
            }
        // Tooltip priority is the silent toggle, then the entry toggle, then a node button, then
        // the node itself. None show while a context menu is open, below the preview top, or
        // during an actual drag.
        if (hoveredSilentToggleNode != null && contextMenuNode == null && popupNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_("No dialog : " + hoveredSilentToggleNode.silent));
            tip.add(Component.m_237113_("Runs its on open actions, then closes.").m_130938_(s -> s.m_178520_(0xFF9A9AA5)));
            tip.add(Component.m_237113_("Text and answers are kept but never shown.").m_130938_(s -> s.m_178520_(0xFF9A9AA5)));
            g.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }
        else if (hoveredEntryToggleNode != null && contextMenuNode == null && popupNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            g.m_280557_(this.f_96547_, Component.m_237113_("Entry node : " + hoveredEntryToggleNode.entry), mouseX, mouseY);
        }
        else if (!hoverAlreadyPinned && hoveredButtonNode != null && contextMenuNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            renderButtonHoverPanel(g, buildButtonTooltip(hoveredButtonNode, hoveredButtonIndex),
                    mouseX, mouseY);
        }
        else if (hovered != null && contextMenuNode == null && popupNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            List<Component> tip = new ArrayList<>();
            if (!hovered.startConditionLines.isEmpty()) {
                tip.add(Component.m_237113_("Opens when :").m_130938_(s -> s.m_178520_(0xE8A33D)));
                for (String line : hovered.startConditionLines)
                    tip.add(Component.m_237113_(line).m_130938_(s -> s.m_178520_(0xC8A060)));
                // This is a spacer line separating the opening conditions from the text.
                tip.add(Component.m_237113_("                              ")
                        .m_130938_(s -> s.m_178520_(0x707080).m_178522_(true)));
            }
            boolean any = false;
            // Dialog text is wrapped to 260 px lines.
            for (FormattedCharSequence line : this.f_96547_.m_92923_(DialogScreen.legacy(fmt(hovered.fullText)), 260)) {
                tip.add(Component.m_237113_(sequenceToString(line)).m_130938_(s -> s.m_178520_(0xE0E0E0).m_131155_(true)));
                any = true;
            }
            // A node whose text produces no lines gets a placeholder so the tooltip is never
            // empty.
            if (!any) tip.add(Component.m_237113_("(empty dialog)").m_130938_(s -> s.m_178520_(0x808080)));
            g.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }
    }

    /**
     * Flattens a formatted sequence to plain text by collecting its code points. Style is
     * discarded.
     */
    private static String sequenceToString(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        // Returning true keeps the visit going through every code point.
        seq.m_13731_((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }

    private void renderDialogPreview(GuiGraphics g) {
        int screenBottom = panelTop + panelHeight - 1;
        int screenTop = bodyTop + 30;
        final int pad = 10, portrait = 50, gap = 8, line = 11;
        final int bubbleW = 360;
        int bx = f_96543_ / 2 - bubbleW / 2;
        int bright = bx + bubbleW;

        previewAnswerBoxes.clear();
        DialogGraphModel.DialogNode n = selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId);
        if (n == null) {
            lastPreviewTop = screenBottom - 24; // Remember the strip top.
            g.m_280509_(panelLeft, lastPreviewTop, panelLeft + panelWidth, screenBottom, 0x80000000);
            g.m_280488_(this.f_96547_, "Click a dialog node to preview it", panelLeft + 8, lastPreviewTop + 8, 0x808080);
            return;
        }

        int textX = bx + pad + portrait + gap, wrap = bubbleW - pad * 2 - portrait - gap;
        List<FormattedCharSequence> bodyLines = f_96547_.m_92923_(DialogScreen.legacy(fmt(n.fullText)), wrap);
        List<List<FormattedCharSequence>> ansLines = new ArrayList<>();
        List<Integer> ansIndent = new ArrayList<>();
        int ansRows = 0;
        for (int i = 0; i < n.answers.size(); i++) {
            String num = "➡ " + (i + 1) + ". ";
            int indent = f_96547_.m_92895_(num);
            // Math.max keeps the wrap width at 8 or more when the number prefix is very wide.
            List<FormattedCharSequence> al = f_96547_.m_92923_(DialogScreen.legacy(fmt(n.answers.get(i).text())), Math.max(8, wrap - indent));
            ansLines.add(al); ansIndent.add(indent); ansRows += al.size();
        }

        // Height is the name row (line+2) plus body lines, a 4 px gap and answer rows. For
        // example, 3 body lines and 2 answer rows give 13+33+4+22 = 72, so boxH is 72 rather than
        // the 50 px portrait.
        int textH = line + 2 + bodyLines.size() * line + 4 + ansRows * line;
        int boxH = Math.max(portrait, textH);
        // The bubble grows upward but never above screenTop. Text that still does not fit is cut
        // by the y + line checks below.
        int top = Math.max(screenTop, screenBottom - boxH - pad * 2);
        lastPreviewTop = top;
        g.m_280509_(bx, top, bright, screenBottom, 0xF0000000);

        ResourceLocation tex = PortraitCache.get(editingId);
        RenderSystem.enableBlend();
        g.m_280411_(tex, bx + pad, top + pad, portrait, portrait, 0, 0, 50, 50, 50, 50);
        RenderSystem.disableBlend();

        int y = top + pad;
        String npcName = textState.getOrDefault("name", editingId);
        g.m_280614_(f_96547_, Component.m_237113_("▶ " + npcName), textX, y, 0xFFFFFFFF, false);
        y += line + 2;

        for (FormattedCharSequence b : bodyLines) {
            if (y + line > screenBottom - 2) break;
            g.m_280649_(f_96547_, b, textX, y, 0xFFE0E0E0, false);
            y += line;
        }

        y += 4;
        for (int i = 0; i < n.answers.size(); i++) {
            if (y + line > screenBottom - 2) break;
            boolean hover = i == previewHoverIndex;
            int color = hover ? 0xFFFFD24A : 0xFF55D6A0;
            String num = (hover ? "➡ " : "  ") + (i + 1) + ". ";
            g.m_280056_(f_96547_, num, textX, y, color, false);
            // Registered before the wrapped lines are drawn, so the box records the numbered row's
            // y. Answers cut off by the bottom break get no box and cannot be clicked.
            previewAnswerBoxes.add(new int[]{y, i});  // Register clickable click bounds for this answer.
            List<FormattedCharSequence> al = ansLines.get(i);
            int indent = ansIndent.get(i);
            for (FormattedCharSequence seq : al) {
                if (y + line > screenBottom - 2) break;
                g.m_280649_(f_96547_, seq, textX + indent, y, color, false);
                y += line;
            }
        }
    }

    private void clickPreviewAnswer(double mouseX, double mouseY) {
        DialogGraphModel.DialogNode n = selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId);
        if (n == null) return;

        // Use the same bubble bounds and layout that renderDialogPreview draws.
        final int bubbleW = 360;
        // Must match renderDialogPreview: text starts 68 px into the bubble (pad 10 + portrait 50
        // + gap 8), and the right limit stops 10 px short of the bubble's edge. If those constants
        // change in one place only, clicks miss the answers.
        int textX = f_96543_ / 2 - bubbleW / 2 + 10 + 50 + 8;
        int bright = f_96543_ / 2 + bubbleW / 2 - 10;
        if (mouseX < textX || mouseX >= bright) return;

        for (int[] b : previewAnswerBoxes) {
            // The hit band is 11 px, from b[0]-1 up to b[0]+10, which is one line. Only each
            // answer's first (numbered) row is registered, so its wrapped continuation rows are
            // not clickable.
            if (mouseY >= b[0] - 1 && mouseY < b[0] + 10) {  // Align hit bounds to the drawn answer lines.
                DialogGraphModel.AnswerRef ans = n.answers.get(b[1]);
                if (ans.open() != null && !ans.open().isEmpty() && graph.dialogNodes.containsKey(ans.open())) {
                    selectedDialogId = ans.open();  // Follow the link in the preview pane.
                    centerOnSelected();
                }
                return;
            }
        }
    }

    private void renderButtonHoverPanel(GuiGraphics g, List<Component> lines, int mx, int my) {
        final int LINE = 10, PAD = 5;
        int w = 0; for (Component c : lines) w = Math.max(w, f_96547_.m_92852_(c));
        Component more = Component.m_237113_("...Left-Click for more").m_130938_(s -> s.m_178520_(0x9090A0).m_131155_(true));
        // Width always includes the "more" line, even when nothing is cut, and is capped at
        // panelWidth - 16.
        w = Math.min(Math.max(w, f_96547_.m_92852_(more)) + PAD * 2, panelWidth - 16);
        int maxH = f_96544_ - 20;
        int trueH = lines.size() * LINE;
        boolean cut = trueH + PAD * 2 > maxH;
        // When cut, one row is reserved for the "more" line. For example, maxH 200 shows (190/10)
        // - 1 = 18 lines, and h = 19*10 + 10 = 200.
        int show = cut ? (maxH - PAD * 2) / LINE - 1 : lines.size();
        int h = (cut ? (show + 1) * LINE : trueH) + PAD * 2;
        // Offset 10 px right and 6 px up from the cursor, then clamped to keep a 4 px margin.
        int x = Math.max(4, Math.min(mx + 10, f_96543_ - w - 4));
        int y = Math.max(4, Math.min(my - 6, f_96544_ - h - 4));
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF5A5A80);
        g.m_280509_(x, y, x + w, y + h, 0xF8100818);
        int ty = y + PAD;
        for (int i = 0; i < show && i < lines.size(); i++) { g.m_280430_(f_96547_, lines.get(i), x + PAD, ty, 0xFFFFFF); ty += LINE; }
        if (cut) g.m_280430_(f_96547_, more, x + PAD, ty, 0xFFFFFF);
    }

    private void renderPinnedTooltip(GuiGraphics g) {
        final int LINE = 10, PAD = 5;
        float z = graphZoom;
        for (DialogGraphModel.PinnedTip tip : pinnedTips) {
            List<Component> lines = buildButtonTooltip(tip.node, tip.index);
            int w = 0;
            for (Component c : lines) w = Math.max(w, f_96547_.m_92852_(c));
            // Base sizes are divided by zoom so that, once scaled by z, the board stays within the
            // same screen limits as the hover panel. At z = 2 with a 400 px panel, base width caps
            // at 192 and draws as 384.
            int base = Math.min(w + PAD * 2, Math.round((panelWidth - 16) / z));
            int trueH = lines.size() * LINE;
            int baseH = Math.min(trueH + PAD * 2, Math.round((f_96544_ - 20) / z)); // board height
            // Screen-space bounds are recomputed every frame from the tip's world position.
            // placeWithoutOverlap and the culling below read these fields.
            tip.x = Math.round(panelLeft + graphPanX + tip.worldX * z);
            tip.y = Math.round(bodyTop + 2 + graphPanY + tip.worldY * z);
            tip.w = Math.round(base * z);
            tip.h = Math.round(baseH * z);
            // Off-screen tips still get fresh bounds but are not drawn, and their scroll is not
            // clamped this frame.
            if (tip.x + tip.w < 0 || tip.x > f_96543_ || tip.y + tip.h < 0 || tip.y > f_96544_) continue;

            // The board stays a fixed height and long content scrolls inside it.
            int visH = baseH - PAD * 2;
            int maxScroll = Math.max(0, trueH - visH);
            // Re-clamped every frame so the offset stays valid if the tooltip content shrinks.
            tip.scroll = Math.max(0, Math.min(tip.scroll, maxScroll));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tip.x, tip.y, 0);
            g.m_280168_().m_85841_(z, z, 1f);
            g.m_280509_(-1, -1, base + 1, baseH + 1, 0xFF5A5A80);
            g.m_280509_(0, 0, base, baseH, 0xF8100818);
            // The clip rectangle is converted to screen pixels with the same zoom, so it matches
            // the scaled board's inner area (1 px in sideways, PAD in vertically).
            int ux1 = tip.x + Math.round(1 * z), uy1 = tip.y + Math.round(PAD * z);
            int ux2 = tip.x + Math.round((base - 1) * z), uy2 = tip.y + Math.round((baseH - PAD) * z);
            g.m_280588_(ux1, uy1, ux2, uy2);
            int ty = PAD - tip.scroll;
            for (Component c : lines) { g.m_280430_(f_96547_, c, PAD, ty, 0xFFFFFF); ty += LINE; }
            g.m_280618_();
            if (maxScroll > 0) {
                // The thumb is proportional with an 8 px minimum. For visH 100 and trueH 400, barH
                // is 25; at scroll 150 of max 300, barY = 5 + 75*150/300 = 42. maxScroll > 0 rules
                // out division by zero.
                int barH = Math.max(8, visH * visH / trueH);
                int barY = PAD + (visH - barH) * tip.scroll / maxScroll;
                g.m_280509_(base - 3, barY, base - 1, barY + barH, 0xFF8888AA);
            }
            g.m_280168_().m_85849_();
        }
    }

    private void measurePinnedTip(DialogGraphModel.PinnedTip tip) {
        final int LINE = 10, PAD = 5;
        List<Component> lines = buildButtonTooltip(tip.node, tip.index);
        int w = 0;
        for (Component c : lines) w = Math.max(w, f_96547_.m_92852_(c));
        tip.w = Math.min(w + PAD * 2, panelWidth - 16);
        // Measured unscaled with the same caps as the hover panel, so a newly pinned tip has a
        // size before it is first drawn.
        tip.h = Math.min(lines.size() * LINE + PAD * 2, f_96544_ - 20);
    }

    private void placeWithoutOverlap(DialogGraphModel.PinnedTip tip) {
        // Shift the tip until it no longer overlaps another pinned tip.
        measurePinnedTip(tip);
        // Bounded to 40 moves, so crowded tips may end up overlapping rather than looping forever.
        for (int iter = 0; iter < 40; iter++) {
            DialogGraphModel.PinnedTip hit = null;
            for (DialogGraphModel.PinnedTip o : pinnedTips) {
                if (o == tip) continue;
                if (tip.x < o.x + o.w && tip.x + tip.w > o.x && tip.y < o.y + o.h && tip.y + tip.h > o.y) {
                    hit = o; break;
                }
            }
            if (hit == null) return;
            // Step to the right of the hit tip with a 6 px gap, wrap to a new row at x = 4 when
            // past the right edge, and give up at the top when past the bottom.
            tip.x = hit.x + hit.w + 6;
            if (tip.x + tip.w > f_96543_ - 4) { tip.x = 4; tip.y = hit.y + hit.h + 6; }
            if (tip.y + tip.h > f_96544_ - 4) { tip.y = 4; return; }
        }
    }

    private Object[] buttonAt(double mx, double my) {
        // Inverse of the transform used for pinned tips: screen = panelLeft + pan + world*zoom,
        // with a 2 px offset below bodyTop.
        float wx = (float) (mx - panelLeft - graphPanX) / graphZoom, wy = (float) (my - bodyTop - 2.0 - graphPanY) / graphZoom;
        for (DialogGraphModel.DialogNode n : graph.dialogNodes.values()) {
            // Three 9x9 buttons sit left of the node (x from n.x-12 to n.x-4) at a 10 px pitch.
            // The first match in map order wins, and the result is {node, index}.
            int bx = n.x - 12;
            if (wx < bx || wx >= bx + 9) continue;
            for (int b = 0; b < 3; b++) {
                int by = n.y + 1 + b * 10;
                if (wy >= by && wy < by + 9) return new Object[]{n, b};
            }
        }
        return null;
    }

    private String[] contextOptions() {
        if (contextMenuEmpty) {
            // Paste is offered only while the buffered dialog still exists in this graph.
            boolean canPaste = copiedDialogId != null && graph.dialogNodes.containsKey(copiedDialogId);
            return canPaste ? CONTEXT_OPTIONS_EMPTY_PASTE : CONTEXT_OPTIONS_EMPTY;
        }
        return contextMenuConfirmDelete ? CONTEXT_OPTIONS_CONFIRM : CONTEXT_OPTIONS;
    }

    private void renderContextMenu(GuiGraphics g, int mouseX, int mouseY) {
        if (contextMenuNode == null) return;
        final int ROW = 13;
        String[] opt = contextOptions();
        int h = opt.length * ROW + 4;
        g.m_280509_(contextMenuX, contextMenuY, contextMenuX + CONTEXT_W, contextMenuY + h, 0xF0181828);
        // Outline.
        g.m_280509_(contextMenuX, contextMenuY, contextMenuX + CONTEXT_W, contextMenuY + 1, 0xFF555577);
        g.m_280509_(contextMenuX, contextMenuY + h - 1, contextMenuX + CONTEXT_W, contextMenuY + h, 0xFF555577);
        g.m_280509_(contextMenuX, contextMenuY, contextMenuX + 1, contextMenuY + h, 0xFF555577);
        g.m_280509_(contextMenuX + CONTEXT_W - 1, contextMenuY, contextMenuX + CONTEXT_W, contextMenuY + h, 0xFF555577);
        for (int i = 0; i < opt.length; i++) {
            int oy = contextMenuY + 2 + i * ROW;
            boolean hover = mouseX >= contextMenuX && mouseX < contextMenuX + CONTEXT_W && mouseY >= oy && mouseY < oy + ROW;
            if (hover) g.m_280509_(contextMenuX + 1, oy, contextMenuX + CONTEXT_W - 1, oy + ROW, 0xFF33334F);
            boolean danger = !contextMenuEmpty && i == 2 && contextMenuConfirmDelete;
            // The delete row stays grey for 2000 ms after the first click, then turns red when
            // armed.
            boolean armed = danger && (System.currentTimeMillis() - contextMenuConfirmTime >= 2000);
            int color = danger ? (armed ? (hover ? 0xFF6666 : 0xE05555) : 0x707070) : (hover ? 0xFFFFFF : 0xC0C0C0);
            g.m_280056_(this.f_96547_, opt[i], contextMenuX + 5, oy + 3, color, false);
        }
    }

    private int contextOptionAt(double mouseX, double mouseY) {
        if (contextMenuNode == null) return -1;
        final int ROW = 13;
        int h = contextOptions().length * ROW + 4;
        if (mouseX < contextMenuX || mouseX >= contextMenuX + CONTEXT_W || mouseY < contextMenuY || mouseY >= contextMenuY + h) return -1;
        int idx = (int) ((mouseY - contextMenuY - 2) / ROW);
        return (idx >= 0 && idx < contextOptions().length) ? idx : -1;
    }

    private void keepGraphView() {
        // Static fields, so the view can be handed to a later editor instance.
        restorePanX = graphPanX; restorePanY = graphPanY; restoreZoom = graphZoom;
        pendingRestoreView = true;
    }

    private String predictCopyId(String source) {
        // First free id in the current graph: "intro" gives "intro1", then "intro2" and so on.
        String id = source + "1";
        for (int n = 2; graph.dialogNodes.containsKey(id); n++) id = source + n;
        return id;
    }

    private void handleContextOption(int option) {
        String node = contextMenuNode; // captured before the menu state is cleared
        boolean empty = contextMenuEmpty;
        // "Copy dialog": remember the node in the copy buffer and close the menu.
        if (!empty && option == 1) {
            copiedDialogId = node;
            contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
            return;
        }
        // "Paste dialog": ask the server to copy the buffered dialog to where the menu was opened.
        if (empty && option == 1) {
            String source = copiedDialogId;
            contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
            // The source is rechecked because the buffered dialog may have been deleted since it
            // was copied.
            if (source != null && graph.dialogNodes.containsKey(source)) {
                keepGraphView();
                pendingSelectId = predictCopyId(source);
                ModNetwork.CHANNEL.sendToServer(new PasteDialogScreenPacket(entityId, editingId, source,
                        Math.round(contextWorldX), Math.round(contextWorldY)));
            }
            return;
        }
        // Delete needs a second click after a short delay; missing nodes can be confirmed at once.
        if (!empty && option == 2) {
            if (!contextMenuConfirmDelete) {
                contextMenuConfirmDelete = true;
                DialogGraphModel.DialogNode delTarget = graph.dialogNodes.get(node);
                // A missing node starts at time 0, so the 2000 ms wait has already passed and the
                // next click deletes.
                contextMenuConfirmTime = (delTarget != null && delTarget.missing) ? 0 : System.currentTimeMillis();
                return;
            }
            // An early second click is ignored and the menu stays in confirm state.
            if (System.currentTimeMillis() - contextMenuConfirmTime < 2000) return;
            contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
            keepGraphView();
            ModNetwork.CHANNEL.sendToServer(new RemoveDialogScreenPacket(entityId, editingId, node));
            return;
        }
        // What remains is option 0: "Edit dialog" on a node menu or "Add new dialog" on empty
        // space. The indices here must follow the order of the CONTEXT_OPTIONS arrays.
        contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
        // The new dialog's popup is opened later through pendingPopupId.
        if (empty) {
            String base = "new_dialog";
            String id = base;
            // Yields new_dialog, then new_dialog_2, new_dialog_3 and so on. There is never a _1.
            for (int n = 2; graph.dialogNodes.containsKey(id); n++) id = base + "_" + n;
            pendingPopupId = id;
            ModNetwork.CHANNEL.sendToServer(new AddDialogScreenPacket(entityId, editingId, id,
                    Math.round(contextWorldX), Math.round(contextWorldY)));
            return;
        }
        // A missing node is created through the same add, at its current position.
        DialogGraphModel.DialogNode target = graph.dialogNodes.get(node);
        if (target != null && target.missing) {
            pendingPopupId = node;
            ModNetwork.CHANNEL.sendToServer(new AddDialogScreenPacket(entityId, editingId, node, target.x, target.y));
            return;
        }
        selectedDialogId = node;
        openEditDialogPopup(node);
    }

    // ---- Edit dialog popup ----

    private int popupLeft() {
        // The 330 px wide popup is centred in the panel.
        return panelLeft + (panelWidth - POPUP_W) / 2;
    }

    private int popupTop() {
        return bodyTop + 12;
    }

    private int popupHeight() {
        // With no popup texts, popupNode must still exist in the graph, since its answer count is
        // read directly.
        int n = popupNode == null ? 0 : (popupTexts.isEmpty() ? graph.dialogNodes.get(popupNode).answers.size() : popupTexts.size());
        int extraRow = popupExpandedRow >= 0 ? popupExpandedExtraRows() * 22 : 0;
        // Fixed 102 px top plus 58 px bottom, with 22 px per answer, extra or section row. Three
        // plain answers give 226. The result is capped to fit the panel with 8 px to spare.
        int h = 102 + n * 22 + extraRow + entrySectionRows() * 22 + onOpenSectionRows() * 22 + 58;
        return Math.min(h, panelTop + panelHeight - popupTop() - 8);
    }

    private void openEditDialogPopup(String nodeId) {
        DialogGraphModel.DialogNode node = graph.dialogNodes.get(nodeId);
        // Missing or unknown nodes are refused with a graph notice instead of opening.
        if (node == null || node.missing) {
            graphNotice = "Cannot edit '" + nodeId + "': screen does not exist";
            graphNoticeTime = System.currentTimeMillis();
            return;
        }
        // The previous popup is closed and scroll reset before any popup state is refilled.
        closeEditPopup();
        popupScrollTarget = 0f; popupScrollSmooth = 0f;
        popupActions.clear();
        // Deep copies, so editing in the popup leaves the node's arrays untouched. Each list is
        // padded to the answer count so every answer index has an entry.
        for (JsonArray a : node.answerActions) popupActions.add(a.deepCopy());
        while (popupActions.size() < node.answers.size()) popupActions.add(new JsonArray());
        popupConditions.clear();
        for (JsonArray c : node.answerConditions) popupConditions.add(c.deepCopy());
        while (popupConditions.size() < node.answers.size()) popupConditions.add(new JsonArray());
        popupElse.clear();
        for (JsonArray c : node.answerElse) popupElse.add(c.deepCopy());
        while (popupElse.size() < node.answers.size()) popupElse.add(new JsonArray());
        popupMarkers.clear();
        popupMarkers.addAll(node.answerMarkers);
        while (popupMarkers.size() < node.answers.size()) popupMarkers.add("");
        popupEntryConditions = node.entryConditions.deepCopy();
        popupOnOpenActions   = node.onOpenActions.deepCopy();
        popupExpandedRow = -1;
        popupDropdownAction = -1;
        popupNode = nodeId;
        // orig maps each row to its answer index, starting as the identity.
        List<Integer> orig = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < node.answers.size(); i++) { orig.add(i); texts.add(node.answers.get(i).text()); }
        rebuildPopupWidgets(node.fullText, texts, orig);
        // Focus goes to the text box unless the node is silent.
        if (!node.silent) m_7522_(popupTextBox);
    }

    /**
     * Recreates every popup widget from scratch and lays them out top to bottom, advancing ay by
     * each row's height; answerTexts and origIndexes must be parallel, one entry per answer row.
     */
    private void rebuildPopupWidgets(String text, List<String> answerTexts, List<Integer> origIndexes) {
        clearPopupWidgets();
        popupAnswerOrig.addAll(origIndexes);
        popupTexts.clear();
        popupTexts.addAll(answerTexts);
        final int x = popupLeft(), y = popupTop(), h = popupHeight();
        popupTextBox = new ClickableMultiLineEditBox(f_96547_, x + 8, y + 18, 314,
                56, Component.m_237113_("Dialog text"),
                Component.m_237113_("Dialog text"));
        popupTextBox.m_240159_(text);
        // a silent node has no text to read, so its text box is hidden and disabled
        DialogGraphModel.DialogNode silentCheck = graph.dialogNodes.get(popupNode);
        boolean silentNode = silentCheck != null && silentCheck.silent;
        if (silentNode) {
            popupTextBox.f_93623_ = false;
            popupTextBox.f_93624_ = false;
        }
        m_142416_(popupTextBox);
        // The toolbar sits 2 pixels under the 56-high text box.
        if (!silentNode) addFormatToolbar(x + 8, y + 18 + 56 + 2);
        // The text box is new on every rebuild, so the preview state has to be applied again.
        if (popupTextPreview && !silentNode) applyTextPreviewState();
        // Content starts 28 below the text box to leave room for the format toolbar row;
        // contentTop is the origin popupContentHeight is measured from.
        int ay = y + 18 + 56 + 28;
        final int contentTop = ay;
        // Stays -1 until the answers section is laid out further down.
        popupAnswersHeaderBaseY = -1;
        // ── entry conditions ──────────────────────────────────────────────
        DialogGraphModel.DialogNode popupDialogNode = (popupNode == null) ? null : graph.dialogNodes.get(popupNode);
        // only entry nodes get entry conditions
        final boolean isEntryNode = popupDialogNode != null && popupDialogNode.entry;
        if (isEntryNode) {
            for (int ci = 0; ci < popupEntryConditions.size(); ci++) {
                // A non-object entry is shown as an empty object, so its type reads "?" while
                // indexes stay aligned with the array for remove and negate.
                JsonObject cond = popupEntryConditions.get(ci).isJsonObject()
                        ? popupEntryConditions.get(ci).getAsJsonObject() : new JsonObject();
                String ctype = str(cond, "type", "?");
                final int cri = ci;
                final boolean neg = isNegated(cond);
                // 100000 = the entry-condition sentinel row
                net.minecraft.client.gui.components.Button cb =
                        m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(
                                condText("entry if " + (neg ? "not " : "") + ctype),
                                b -> { boolean wasOpen = popupDropdownAction == cri && popupDropdownKind == 1 && popupDropdownEntry;
                                       popupDropdownKind = 1; popupDropdownEntry = true; popupDropdownOnOpen = false;
                                       popupDropdownAction = wasOpen ? -1 : cri; })
                        .m_252987_(x + 30, ay, 96, 16).m_253136_());
                popupActionRowButtons.add(cb); popupAdd(cb, ay);
                net.minecraft.client.gui.components.Button notb =
                        m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(negateText(neg),
                                b -> toggleConditionNegate(ENTRY_ROW, cri))
                        .m_252987_(x + 130, ay, 30, 16).m_253136_());
                notb.m_257544_(net.minecraft.client.gui.components.Tooltip
                        .m_257550_(Component.m_237113_("Invert this condition")));
                popupActionRowButtons.add(notb); popupAdd(notb, ay);
                net.minecraft.client.gui.components.Button cr =
                        m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(Component.m_237113_("x"),
                                b -> removeCondition(ENTRY_ROW, cri))
                        .m_252987_(x + POPUP_W - 26, ay, 16, 16).m_253136_());
                popupActionRowButtons.add(cr); popupAdd(cr, ay);
                ay += 18;
                String[] cparams = popupConditionParams(ctype);
                for (int cpp = 0; cpp < cparams.length; cpp++) {
                    String[] opt = DialogSchema.fieldOptions(cparams[cpp], ctype);
                    if (opt != null) {
                        final int oc = ci, op = cpp;
                        final String[] ol = opt;
                        // A missing field shows the first option as its current value.
                        String cur = str(cond, cparams[cpp], opt[0]);
                        // More than three options open a picker; three or fewer cycle on each
                        // click.
                        if (opt.length > 3) {
                            net.minecraft.client.gui.components.Button pb =
                                    m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                            b -> openValuePicker(ENTRY_ROW, oc, op, true, ol))
                                    .m_252987_(x + 30, ay, optionButtonWidth(cparams[cpp], opt), 14).m_253136_());
                            popupActionRowButtons.add(pb); popupAdd(pb, ay, cparams[cpp], ctype);
                        } else {
                            net.minecraft.client.gui.components.Button cyc =
                                    m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                            b -> cycleFieldOption(ENTRY_ROW, oc, op, true, ol))
                                    .m_252987_(x + 30, ay, optionButtonWidth(cparams[cpp], opt), 14).m_253136_());
                            popupActionRowButtons.add(cyc); popupAdd(cyc, ay, cparams[cpp], ctype);
                        }
                        ay += 16;
                    } else {
                        net.minecraft.client.gui.components.EditBox cb2 =
                                new net.minecraft.client.gui.components.EditBox(f_96547_,
                                        x + 30, ay, 254, 14, Component.m_237113_(cparams[cpp]));
                        cb2.m_94199_(2048);
                        cb2.m_94144_(str(cond, cparams[cpp], ""));
                        cb2.m_257771_(Component.m_237113_(cparams[cpp]));
                        m_142416_(cb2);
                        // Bound with row 100000 and condition set, so syncActionParams writes this
                        // box back into the entry conditions.
                        popupAddParam(cb2, ay, ENTRY_ROW, ci, true, cparams[cpp], false, ctype);
                        ay += 16;
                    }
                }
            }
            net.minecraft.client.gui.components.Button addc =
                    m_142416_(
                    net.minecraft.client.gui.components.Button.m_253074_(condText("+ entry condition"),
                            b -> addCondition(ENTRY_ROW))
                    .m_252987_(x + 30, ay, 110, 16).m_253136_());
            popupActionRowButtons.add(addc); popupAdd(addc, ay, "entry", "__entry__"); ay += 20;
        }

        // ── on-open actions - fire when this node is displayed ────────────
        {
            // Sentinel row for on-open actions, kept apart from answer indexes and the 200000 else
            // range.
            final int openRow = ONOPEN_ROW;
            for (int oi = 0; oi < popupOnOpenActions.size(); oi++) {
                JsonObject oa = popupOnOpenActions.get(oi).isJsonObject()
                        ? popupOnOpenActions.get(oi).getAsJsonObject() : new JsonObject();
                String otype = str(oa, "type", "?");
                final int oai = oi;
                net.minecraft.client.gui.components.Button tb =
                        m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(
                                actionText("on open " + otype),
                                b -> { boolean wasOpen = popupDropdownAction == oai && popupDropdownKind == 0 && popupDropdownOnOpen;
                                       popupDropdownKind = 0; popupDropdownOnOpen = true;
                                       popupDropdownEntry = false; popupDropdownElse = false;
                                       popupDropdownAction = wasOpen ? -1 : oai; })
                        .m_252987_(x + 30, ay, 96, 16).m_253136_());
                popupActionRowButtons.add(tb); popupAdd(tb, ay);
                net.minecraft.client.gui.components.Button del =
                        m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(Component.m_237113_("x"),
                                b -> removeAction(openRow, oai))
                        .m_252987_(x + POPUP_W - 26, ay, 16, 16).m_253136_());
                popupActionRowButtons.add(del); popupAdd(del, ay);
                // Links this on-open action's index to its type button.
                popupActionHandles.add(new ActionHandle(openRow, oai, tb));

                // inactive "timer" label followed by the delay box
                net.minecraft.client.gui.components.Button delayHere =
                        m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(Component.m_237113_("timer"),
                                b -> {})
                        .m_252987_(x + 130, ay, 40, 16).m_253136_());
                // Inactive so the label cannot be clicked; it only captions the delay box.
                delayHere.f_93623_ = false;
                popupActionRowButtons.add(delayHere); popupAdd(delayHere, ay);
                net.minecraft.client.gui.components.EditBox dbox =
                        new net.minecraft.client.gui.components.EditBox(f_96547_,
                                x + 173, ay + 1, 44, 14, Component.m_237113_("delay"));
                // Six characters cap the delay at 999999, which always fits an int when parsed.
                dbox.m_94199_(6);
                dbox.m_94144_(num(oa, "delay", ""));
                dbox.m_257771_(Component.m_237113_("0"));
                m_142416_(dbox);
                // Bound with the delay flag set, so only digit-only text is written back.
                popupAddParam(dbox, ay + 1, openRow, oai, false, "delay", true, otype);
                ay += 18;
                // Screen and weight rows come before the regular params; the helper returns the y
                // below them.
                if ("open_random".equals(otype)) {
                    ay = renderRandomScreens(oa, otype, x, ay, openRow, oai);
                }
                String[] oparams = DialogSchema.actionParams(otype);

                for (int opi = 0; opi < oparams.length; opi++) {
                    String[] opt = DialogSchema.fieldOptions(oparams[opi], otype);
                    if (opt != null) {
                        final int oRow = openRow, oIdx = oai, oPar = opi;
                        final String[] oOpt = opt;
                        String cur = str(oa, oparams[opi], opt[0]);
                        if (opt.length > 3) {
                            net.minecraft.client.gui.components.Button pb =
                                    m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(actionText(oparams[opi] + ": " + cur),
                                            b -> openValuePicker(oRow, oIdx, oPar, false, oOpt))
                                    .m_252987_(x + 30, ay, optionButtonWidth(oparams[opi], opt), 14).m_253136_());
                            popupActionRowButtons.add(pb); popupAdd(pb, ay, oparams[opi], otype);
                        } else {
                            net.minecraft.client.gui.components.Button cyc =
                                    m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(actionText(oparams[opi] + ": " + cur),
                                            b -> cycleFieldOption(oRow, oIdx, oPar, false, oOpt))
                                    .m_252987_(x + 30, ay, optionButtonWidth(oparams[opi], opt), 14).m_253136_());
                            popupActionRowButtons.add(cyc); popupAdd(cyc, ay, oparams[opi], otype);
                        }
                        ay += 16;
                    } else {
                        net.minecraft.client.gui.components.EditBox pb =
                                new net.minecraft.client.gui.components.EditBox(f_96547_,
                                        x + 30, ay, 254, 14, Component.m_237113_(oparams[opi]));
                        pb.m_94199_(2048);
                        pb.m_94144_(str(oa, oparams[opi], ""));
                        pb.m_257771_(Component.m_237113_(oparams[opi]));
                        m_142416_(pb);
                        popupAddParam(pb, ay, openRow, oai, false, oparams[opi], false, otype);
                        ay += 16;
                    }
                }
            }
            net.minecraft.client.gui.components.Button adda =
                    m_142416_(
                    net.minecraft.client.gui.components.Button.m_253074_(actionText("+ on open action"),
                            b -> addAction(openRow))
                    .m_252987_(x + 30, ay, 110, 16).m_253136_());
            popupActionRowButtons.add(adda); popupAdd(adda, ay, "on_open", "__onopen__"); ay += 20;
        }

        // ── answers ───────────────────────────────────────────────────────
        popupAnswersHeaderBaseY = ay;
        // 12 pixels are reserved for the Answers header row.
        ay += 12;
        while (popupMarkers.size() < answerTexts.size()) popupMarkers.add("");
        for (int ai = 0; ai < answerTexts.size(); ai++) {
            EditBox ab = new EditBox(f_96547_, x + 22, ay, 236, 18, Component.m_237113_("Answer " + (ai + 1)));
            ab.m_94199_(512);
            ab.m_94144_(answerTexts.get(ai));
            m_142416_(ab);
            popupAnswerBoxes.add(ab); popupAdd(ab, ay);
            final int ar = ai;
            Button mk = (Button) m_142416_(new MarkerButton(x + POPUP_W - 72, ay - 1, ar, b -> cycleAnswerMarker(ar)));
            popupMarkerButtons.add(mk); popupAdd(mk, ay - 1);
            Button gear = m_142416_(Button.m_253074_(Component.m_237113_("\u2699"),
                    b -> toggleActionEditor(ar)).m_252987_(x + POPUP_W - 48, ay, 18, 18).m_253136_());
            popupActionButtons.add(gear); popupAdd(gear, ay);
            Button rm = m_142416_(Button.m_253074_(Component.m_237113_("x"),
                    b -> removePopupAnswer(ar)).m_252987_(x + POPUP_W - 26, ay, 18, 18).m_253136_());
            popupRemoveButtons.add(rm); popupAdd(rm, ay);
            ay += 22;
            if (popupExpandedRow == ai) {
                // An answer with no stored action list is shown with an empty one.
                JsonArray aacts = ai < popupActions.size() ? popupActions.get(ai) : new JsonArray();
                ay = renderActionRows(aacts, ar, x, ay, false);
                // else actions live at row 200000 + answer index
                JsonArray aelse = ai < popupElse.size() ? popupElse.get(ai) : new JsonArray();
                // Else actions use row 200000 plus the answer index, e.g. answer 3 maps to 200003.
                ay = renderActionRows(aelse, ELSE_BASE + ai, x, ay, true);
                JsonArray aconds = ai < popupConditions.size() ? popupConditions.get(ai) : new JsonArray();
                for (int ci = 0; ci < aconds.size(); ci++) {
                    JsonObject cond = aconds.get(ci).isJsonObject() ? aconds.get(ci).getAsJsonObject() : new JsonObject();
                    String ctype = str(cond, "type", "?");
                    final int cri = ci;
                    final boolean neg = isNegated(cond);
                    Button cb = m_142416_(Button.m_253074_(condText((neg ? "if not " : "if ") + ctype),
                            b -> { boolean wasOpen = popupDropdownAction == cri && popupDropdownKind == 1;
                                   popupDropdownKind = 1; popupDropdownEntry = false; popupDropdownOnOpen = false;
                                   popupDropdownAction = wasOpen ? -1 : cri; })
                            .m_252987_(x + 30, ay, 96, 16).m_253136_());
                    popupActionRowButtons.add(cb); popupAdd(cb, ay);
                    Button notb = m_142416_(Button.m_253074_(negateText(neg),
                            b -> toggleConditionNegate(ar, cri)).m_252987_(x + 130, ay, 30, 16).m_253136_());
                    notb.m_257544_(Tooltip.m_257550_(Component.m_237113_("Invert this condition")));
                    popupActionRowButtons.add(notb); popupAdd(notb, ay);
                    Button cr = m_142416_(Button.m_253074_(Component.m_237113_("x"),
                            b -> removeCondition(ar, cri)).m_252987_(x + POPUP_W - 26, ay, 16, 16).m_253136_());
                    popupActionRowButtons.add(cr); popupAdd(cr, ay);
                    ay += 18;
                    String[] cparams = popupConditionParams(ctype);
                    for (int cpp = 0; cpp < cparams.length; cpp++) {
                        String[] opt = DialogSchema.fieldOptions(cparams[cpp], ctype);
                        if (opt != null) {
                            final int orw = ai, oc = ci, op = cpp;
                            final String[] ol = opt;
                            String cur = str(cond, cparams[cpp], opt[0]);
                            if (opt.length > 3) {
                                Button pb = m_142416_(Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                        b -> openValuePicker(orw, oc, op, true, ol))
                                        .m_252987_(x + 30, ay, optionButtonWidth(cparams[cpp], opt), 14).m_253136_());
                                popupActionRowButtons.add(pb); popupAdd(pb, ay, cparams[cpp], ctype);
                            } else {
                                Button cyc = m_142416_(Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                        b -> cycleFieldOption(orw, oc, op, true, ol))
                                        .m_252987_(x + 30, ay, optionButtonWidth(cparams[cpp], opt), 14).m_253136_());
                                popupActionRowButtons.add(cyc); popupAdd(cyc, ay, cparams[cpp], ctype);
                            }
                            ay += 16;
                        } else {
                            EditBox cb2 = new EditBox(f_96547_, x + 30, ay, 254, 14, Component.m_237113_(cparams[cpp]));
                            cb2.m_94199_(2048);
                            cb2.m_94144_(str(cond, cparams[cpp], ""));
                            cb2.m_257771_(Component.m_237113_(cparams[cpp]));
                            m_142416_(cb2);
                            // Bound to the answer's own row index with condition set, so the value
                            // goes back to that answer's conditions.
                            popupAddParam(cb2, ay, ai, ci, true, cparams[cpp], false, ctype);
                            ay += 16;
                        }
                    }
                }
                Button adda = m_142416_(Button.m_253074_(actionText("+ action"), b -> addAction(ar))
                        .m_252987_(x + 30, ay, 60, 16).m_253136_());
                popupActionRowButtons.add(adda); popupAdd(adda, ay);
                Button addc = m_142416_(Button.m_253074_(condText("+ condition"), b -> addCondition(ar))
                        .m_252987_(x + 94, ay, 74, 16).m_253136_());
                popupActionRowButtons.add(addc); popupAdd(addc, ay);
                final int elseRow = ELSE_BASE + ai;
                Button adde = m_142416_(Button.m_253074_(elseText("+ else"), b -> addAction(elseRow))
                        .m_252987_(x + 172, ay, 46, 16).m_253136_());
                // else only makes sense once the answer has a condition
                adde.f_93623_ = ai < popupConditions.size() && popupConditions.get(ai).size() > 0;
                // The tooltip text follows the active state set just above.
                adde.m_257544_(Tooltip.m_257550_(Component.m_237113_(adde.f_93623_
                        ? "Actions run when the conditions fail. The answer stays visible." : "Add a condition first")));
                popupActionRowButtons.add(adde); popupAdd(adde, ay);
                ay += 20;
            }
        }

        // Measures only the content between contentTop and the last row; the fixed buttons below
        // are not included.
        popupContentHeight = ay - contentTop;
        popupAddButton = m_142416_(
        net.minecraft.client.gui.components.Button.m_253074_(
                        Component.m_237113_("Add new answer"),
                        b -> addPopupAnswer())
                        .m_252987_(x + 8, y + h - 52, 314, 18).m_253136_());
        // a silent node cannot get answers
        popupAddButton.f_93623_ = !silentNode;
        popupSaveButton = m_142416_(Button.m_253074_(
                        Component.m_237113_("Save"), b -> saveEditPopup())
                        .m_252987_(x + 8, y + h - 26, 70, 20).m_253136_());
        popupCancelButton = m_142416_(Button.m_253074_(
                        Component.m_237113_("Cancel"), b -> closeEditPopup())
                        .m_252987_(x + 82, y + h - 26, 70, 20).m_253136_());
    }

    // writes the param boxes back into their actions and conditions
    private void syncActionParams() {
        for (PopupRow e : popupRows) {
            ParamBind b = e.bind();
            // Rows without a bind, and rows whose widget is a button rather than an EditBox, carry
            // nothing to write back.
            if (b == null || !(e.widget() instanceof net.minecraft.client.gui.components.EditBox box)) continue;
            // The bind's condition flag picks which list family the row number addresses, so
            // 100000 only makes sense with condRow and 100001 or 200000+ only with actRow.
            com.google.gson.JsonArray acts = b.condition() ? condRow(b.row()) : actRow(b.row());
            // The bound entry may no longer exist or may not be an object since the last build;
            // skipping it avoids writing into the wrong action.
            if (b.index() >= acts.size() || !acts.get(b.index()).isJsonObject()) continue;
            JsonObject obj = acts.get(b.index()).getAsJsonObject();
            // Delay boxes use a stricter rule than other fields, e.g. " 15 " becomes 15, "" or "0"
            // drops the field, and "-3" or "1.5" leaves the stored value untouched.
            if (b.delay()) {
                // empty or 0 removes the delay; anything not a plain number is ignored
                String v = box.m_94155_().trim();
                if (v.isEmpty() || v.equals("0")) {
                    obj.remove(b.field());
                } else if (v.matches("\\d+")) {
                    obj.addProperty(b.field(), Integer.parseInt(v));
                }
                continue;
            }
            // Other fields are not trimmed; text that looks like a whole number fitting an int is
            // stored as a JSON number, e.g. "-12" becomes -12 while "12a" stays a string, and empty
            // text removes the field.
            String v = box.m_94155_();
            if (v.isEmpty()) obj.remove(b.field());
            else if (v.matches("-?\\d+")) {
                try { obj.addProperty(b.field(), Integer.parseInt(v)); }
                catch (NumberFormatException ex) { obj.addProperty(b.field(), v); }
            }
            else obj.addProperty(b.field(), v);
        }
        // Screens are synced after the plain fields, so the "screens" array always reflects the
        // screen and weight boxes.
        syncRandomScreens();
    }
    // reads the open_random screen/weight boxes back into each action's screens
    // array, slot order kept; every slot stays as an entry
    private void syncRandomScreens() {
        // LinkedHashMap keeps actions in the order their boxes were built, and each TreeMap sorts
        // slots ascending, so the written screens array follows slot order even if boxes were
        // registered out of order.
        Map<String, TreeMap<Integer, String[]>> files = new LinkedHashMap<>();
        for (ScreenBox b : popupScreenBoxes) {
            // Key is "row/index", e.g. "100001/2" for the third on-open action; it is split back
            // into the two numbers below.
            String key = b.row() + "/" + b.index();
            TreeMap<Integer, String[]> slots = files.computeIfAbsent(key, k -> new TreeMap<>());
            // Both halves start as "", so a slot with only a screen box or only a weight box still
            // yields a full pair.
            String[] pair = slots.computeIfAbsent(b.slot(), k -> new String[]{"", ""});
            if (b.weight()) pair[1] = b.box().m_94155_().trim();
            else pair[0] = b.box().m_94155_().trim();
        }
        for (var e : files.entrySet()) {
            String[] ref = e.getKey().split("/");
            // Screen boxes only come from actions, never conditions, so the row always resolves
            // through actRow.
            com.google.gson.JsonArray acts = actRow(Integer.parseInt(ref[0]));
            int idx = Integer.parseInt(ref[1]);
            // The action may have been removed or replaced by a non-object since the boxes were
            // built; such keys are skipped.
            if (idx >= acts.size() || !acts.get(idx).isJsonObject()) continue;
            acts.get(idx).getAsJsonObject().add("screens",
                    screensArray(new ArrayList<>(e.getValue().values())));
        }
    }
    // drops open_random entries that have no screen
    private void cleanRandomScreens(JsonArray actions) {
        // A screen slot counts as empty by its screen text alone; an entry with a weight but no
        // screen is dropped too.
        for (var el : actions) {
            if (!el.isJsonObject()) continue;
            JsonObject oa = el.getAsJsonObject();
            if (!"open_random".equals(str(oa, "type", ""))) continue;
            List<String[]> kept = new ArrayList<>();
            for (String[] row : randomScreenEntries(oa.get("screens")))
                if (!row[0].isEmpty()) kept.add(row);
            oa.add("screens", screensArray(kept));
        }
    }

    /**
     * The popup is rebuilt from the text box's current content, so unsaved dialog text survives
     * the rebuild; a copy of popupAnswerOrig is passed because this list is refilled from
     * origIndexes.
     */
    private void refreshPopup() {
        rebuildPopupWidgets(popupTextBox.m_239249_(), currentPopupTexts(),
                new java.util.ArrayList<>(popupAnswerOrig));
    }

    /**
     * Params are synced first because the rebuild throws away the current boxes; the dropdown is
     * closed since its index refers to the old layout.
     */
    private void toggleActionEditor(int row) {
        syncActionParams();
        // Only one answer row is expanded at a time; clicking the expanded row's gear collapses
        // it.
        popupExpandedRow = (popupExpandedRow == row) ? -1 : row;
        popupDropdownAction = -1;
        refreshPopup();
    }

    /**
     * Row is an answer index, 100001 for on-open actions, or 200000 plus an answer index for else
     * actions; syncing first keeps typed values that the rebuild would discard.
     */
    private void addAction(int row) {
        syncActionParams();
        JsonObject na = new JsonObject();
        // A new action always starts as type "open" until the user picks another type.
        na.addProperty("type", "open");
        actRow(row).add(na);
        refreshPopup();
    }

    /**
     * Steps the parameter to the next option, wrapping from the last back to the first. A missing
     * or unknown value counts as options[0]'s slot, so the first click on an empty field selects
     * options[1]. Options must be non-empty, since options[0] is read.
     */
    private void cycleFieldOption(int row, int index, int paramIndex, boolean condition, String[] options) {
        // Typed parameter text is written back first, or refreshPopup would discard it.
        syncActionParams();
        JsonArray arr = condition ? condRow(row) : actRow(row);
        if (index >= arr.size() || !arr.get(index).isJsonObject()) return;
        JsonObject obj = arr.get(index).getAsJsonObject();
        String type = str(obj, "type", "?");
        String[] params = condition ? popupConditionParams(type) : DialogSchema.actionParams(type);
        if (paramIndex >= params.length) return;
        String cur = str(obj, params[paramIndex], options[0]);
        int next = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(cur)) { next = (i + 1) % options.length; break; }
        }
        obj.addProperty(params[paramIndex], options[next]);
        refreshPopup();
    }

    private void openValuePicker(int row, int index, int paramIndex, boolean condition, String[] options) {
        syncActionParams();
        // cursor position in gui-scaled coordinates
        valuePickerX = (int) f_96541_.f_91067_.m_91589_() * f_96543_ / Math.max(1, f_96541_.m_91268_().m_85443_());
        valuePickerY = (int) f_96541_.f_91067_.m_91594_() * f_96544_ / Math.max(1, f_96541_.m_91268_().m_85444_());
        valuePickerOptions = options;
        valuePickerRow = row;
        valuePickerIndex = index;
        valuePickerParam = paramIndex;
        valuePickerCondition = condition;
        // Closes any open type dropdown so only one overlay is open at a time.
        popupDropdownAction = -1;
    }

    private void applyValuePicker(String value) {
        // Row, index and parameter are checked again because the list may have changed since the
        // picker opened. The picker closes even when nothing is written.
        JsonArray arr = valuePickerCondition ? condRow(valuePickerRow) : actRow(valuePickerRow);
        if (valuePickerIndex < arr.size() && arr.get(valuePickerIndex).isJsonObject()) {
            JsonObject obj = arr.get(valuePickerIndex).getAsJsonObject();
            String type = str(obj, "type", "?");
            String[] params = valuePickerCondition ? popupConditionParams(type) : DialogSchema.actionParams(type);
            if (valuePickerParam < params.length) obj.addProperty(params[valuePickerParam], value);
        }
        valuePickerOptions = null;
        refreshPopup();
    }

    private void toggleConditionNegate(int row, int index) {
        syncActionParams();
        JsonArray arr = condRow(row);
        if (index < 0 || index >= arr.size() || !arr.get(index).isJsonObject()) return;
        JsonObject obj = arr.get(index).getAsJsonObject();
        // Negation is stored only as a true flag, and clearing it removes the key rather than
        // writing false.
        if (isNegated(obj)) obj.remove("negate"); else obj.addProperty("negate", true);
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void addCondition(int row) {
        syncActionParams();
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "flag");
        condRow(row).add(obj);
        refreshPopup();
    }

    private void removeCondition(int row, int index) {
        syncActionParams();
        JsonArray arr = condRow(row);
        if (index < arr.size()) arr.remove(index);
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void setConditionType(int row, int index, String type) {
        syncActionParams();
        JsonArray arr = condRow(row);
        if (index < arr.size() && arr.get(index).isJsonObject()) {
            // The object is replaced with a bare one, so parameters of the previous type are
            // dropped.
            JsonObject obj = new JsonObject();
            obj.addProperty("type", type);
            arr.set(index, obj);
        }
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void moveActionTo(int row, int from, int to) {
        syncActionParams();
        JsonArray arr = actRow(row);
        // Out-of-range or no-op moves return early, with params already synced but no refresh.
        if (from < 0 || from >= arr.size() || to < 0 || to >= arr.size() || from == to) return;
        java.util.List<JsonElement> items = new java.util.ArrayList<>();
        for (JsonElement e : arr) items.add(e);
        JsonElement moved = items.remove(from);
        // The insert index counts after the removal, e.g. [A,B,C] moving 0 to 2 gives [B,C,A].
        items.add(to, moved);
        // rebuild in place in the new order
        while (arr.size() > 0) arr.remove(arr.size() - 1);
        for (JsonElement e : items) arr.add(e);
        popupDropdownAction = -1;
        refreshPopup();
    }

    // Drag handle under the mouse, or null.
    private ActionHandle actionHandleAt(double mouseX, double mouseY) {
        int left = popupLeft();
        // Handles sit in an 18 px column from left+8 to left+26, and each handle is 16 px tall.
        if (mouseX < left + 8 || mouseX >= left + 26) return null;
        for (ActionHandle handle : popupActionHandles) {
            Button handleButton = handle.anchor();
            if (handleButton.f_93624_ && mouseY >= handleButton.m_252907_() && mouseY < handleButton.m_252907_() + 16) return handle;
        }
        return null;
    }

    private void removeAction(int row, int actionIndex) {
        syncActionParams();
        JsonArray arr = actRow(row);
        if (actionIndex < arr.size()) arr.remove(actionIndex);
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void setActionType(int row, int actionIndex, String type) {
        syncActionParams();
        JsonArray arr = actRow(row);
        if (actionIndex < arr.size() && arr.get(actionIndex).isJsonObject()) {
            JsonObject obj = arr.get(actionIndex).getAsJsonObject();
            JsonObject fresh = new JsonObject();
            fresh.addProperty("type", type);
            // Nested "do" actions survive a type change, while all other fields reset.
            if (obj.has("do")) fresh.add("do", obj.get("do"));
            arr.set(actionIndex, fresh);
        }
        popupDropdownAction = -1;
        refreshPopup();
    }

    // id rename
    private void startRename() {
        // Only one rename box at a time, and only while a node popup is open.
        if (popupNode == null || popupRenameBox != null) return;
        DialogGraphModel.DialogNode renameNode = graph.dialogNodes.get(popupNode);
        int leftW = 310;
        // The box leaves room for the badge text plus 12 px, e.g. a 40 px badge gives 310 - 52 =
        // 258 px.
        int badgeRoom = f_96547_.m_92895_(popupBadgeText(renameNode)) + 12;
        popupRenameBox = new EditBox(f_96547_, popupLeft() + 8, popupTop() + 2, leftW - badgeRoom, 14, Component.m_237113_("Screen id"));
        popupRenameBox.m_94199_(64);
        popupRenameBox.m_94144_(popupNode);
        m_142416_(popupRenameBox);
        m_7522_(popupRenameBox);
        popupRenameBox.m_93692_(true);
    }

    private void applyRename() {
        if (popupRenameBox == null || popupNode == null) return;
        String newId = popupRenameBox.m_94155_().trim();
        // The box is removed even when the new id is empty or unchanged.
        cancelRename();
        if (newId.isEmpty() || newId.equals(popupNode)) return;
        // The popup reopens under the normalized id, e.g. "My Node!" becomes "my_node_", while the
        // packet carries the trimmed text as typed.
        pendingPopupId = newId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        ModNetwork.CHANNEL.sendToServer(new RenameDialogScreenPacket(entityId, editingId, popupNode, newId));
    }

    private void cancelRename() {
        if (popupRenameBox != null) { m_169411_(popupRenameBox); popupRenameBox = null; }
    }

    /** Texture u of the icon for an answer marker, or -1 for none. */
    private static int markerIconU(String marker) {
        // "remove" and "" fall to the default and draw no icon.
        return switch (marker) {
            case "question_mark" -> 50;
            case "exclamation_point" -> 70;
            case "blue_question_mark" -> 110;
            case "blue_exclamation_point" -> 90;
            default -> -1;
        };
    }

    private static String markerLabel(String marker) {
        return switch (marker) {
            case "question_mark" -> "Question mark";
            case "exclamation_point" -> "Exclamation point";
            case "blue_question_mark" -> "Blue question mark";
            case "blue_exclamation_point" -> "Blue exclamation point";
            case "remove" -> "Remove marker";
            default -> "No marker";
        };
    }

    /** Queues the tooltip of the hovered answer marker button. */
    private void renderMarkerButtons(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < popupMarkerButtons.size(); i++) {
            Button b = popupMarkerButtons.get(i);
            if (!b.f_93624_) continue;
            // The markers list may be shorter than the buttons list, and missing entries count as
            // no marker.
            String marker = i < popupMarkers.size() ? popupMarkers.get(i) : "";
            boolean hovered = mouseX >= b.m_252754_() && mouseX < b.m_252754_() + b.m_5711_()
                && mouseY >= b.m_252907_() && mouseY < b.m_252907_() + b.m_93694_();
            if (!hovered) continue;
            java.util.List<Component> tip = new java.util.ArrayList<>();
            tip.add(Component.m_237113_("Quest marker: " + markerLabel(marker)).m_130938_(st -> st.m_178520_(0xF8C954)));
            tip.add(Component.m_237113_("Floats above the NPC head while this answer").m_130938_(st -> st.m_178520_(0xE0E0E0)));
            tip.add(Component.m_237113_("is the first available one on the start screen.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
            tip.add(Component.m_237113_("Click to cycle. \"Remove\" clears an inherited marker.").m_130938_(st -> st.m_178520_(0xA0A0A0)));
            // Only one tooltip is queued per frame (the last hovered button's), to be drawn above
            // the popup.
            pendingHelpTooltip = tip;
            pendingHelpX = mouseX;
            pendingHelpY = mouseY;
        }
    }

    private void cycleAnswerMarker(int row) {
        syncPopupTexts();
        while (popupMarkers.size() <= row) popupMarkers.add("");
        String cur = popupMarkers.get(row);
        int idx = 0;
        for (int i = 0; i < MARKER_CYCLE.length; i++) if (MARKER_CYCLE[i].equals(cur)) { idx = i; break; }
        popupMarkers.set(row, MARKER_CYCLE[(idx + 1) % MARKER_CYCLE.length]);
    }

    /** Rebuilds the node's answers, actions, conditions, flags and outgoing edges from the popup
     * state, adding placeholder nodes for missing targets. */
    private void refreshNodeFromPopup(DialogGraphModel.DialogNode node, java.util.List<String> answers) {
        node.answerActions.clear();
        node.answerConditions.clear();
        node.answerElse.clear();
        node.answerMarkers.clear();
        // Markers are sized to the answer count, and extra popup entries are dropped.
        for (int i = 0; i < answers.size(); i++) node.answerMarkers.add(i < popupMarkers.size() ? popupMarkers.get(i) : "");
        node.flagRefs.clear();
        node.actionRefs.clear();
        node.conditionRefs.clear();
        node.actionLines.clear();
        node.conditionLines.clear();
        node.answers.clear();
        for (int i = 0; i < answers.size(); i++) {
            // Deep copies keep later popup edits out of the node until the next rebuild.
            JsonArray acts = i < popupActions.size() ? popupActions.get(i).deepCopy() : new JsonArray();
            JsonArray conds = i < popupConditions.size() ? popupConditions.get(i).deepCopy() : new JsonArray();
            node.answerActions.add(acts);
            node.answerConditions.add(conds);
            node.answerElse.add(i < popupElse.size() ? popupElse.get(i).deepCopy() : new JsonArray());
            String open = DialogSummary.findOpenTarget(acts);
            node.answers.add(new DialogGraphModel.AnswerRef(answers.get(i), open));
            int answerNum = i + 1;
            DialogSummary.collectFlags(acts, node.flagRefs, answerNum);
            java.util.List<String> actLines = new java.util.ArrayList<>();
            DialogSummary.formatActions(acts, actLines, "");
            for (String line : actLines) node.actionRefs.add(new DialogGraphModel.ActionRef(answerNum, line));
            DialogSummary.summarize(acts, node.actionLines, answerNum + ". ");
            java.util.List<String> condLines = new java.util.ArrayList<>();
            DialogSummary.formatConditions(conds, condLines, "");
            for (String line : condLines) node.conditionRefs.add(new DialogGraphModel.ConditionRef(answerNum, line));
            DialogSummary.summarize(conds, node.conditionLines, answerNum + ". ");
        }
        node.hasActions = !node.actionRefs.isEmpty();
        node.hasConditions = !node.conditionRefs.isEmpty();
        node.hasFlags = !node.flagRefs.isEmpty();
        // recompute this node's outgoing edges and missing targets
        for (int i = graph.dialogEdges.size() - 1; i >= 0; i--) {
            if (graph.dialogEdges.get(i).from().equals(node.id)) {
                graph.dialogEdges.remove(i);
                if (i < graph.edgeAnswerNums.size()) graph.edgeAnswerNums.remove(i);
            }
        }
        for (int i = 0; i < node.answers.size(); i++) {
            String open = node.answers.get(i).open();
            if (open == null || open.isEmpty()) continue;
            // Targets not in the graph get a placeholder node 70 px below the source, one level
            // deeper.
            if (!graph.dialogNodes.containsKey(open)) {
                DialogGraphModel.DialogNode ghost = new DialogGraphModel.DialogNode(open, "(missing)");
                ghost.missing = true;
                ghost.x = node.x;
                ghost.y = node.y + 30 + 40;
                graph.dialogNodes.put(open, ghost);
                graph.nodeDepths.put(open, graph.nodeDepths.getOrDefault(node.id, 0) + 1);
            }
            // An edge is conditional when its answer has at least one condition.
            boolean conditional = i < popupConditions.size() && popupConditions.get(i).size() > 0;
            graph.dialogEdges.add(new DialogGraphModel.DialogEdge(node.id, open, conditional));
            graph.edgeAnswerNums.add(i + 1);
        }
        // Hues and routes are recomputed only after every outgoing edge of this node is in place.
        graph.computeEdgeHues();
        graph.routeEdges();
    }

    /**
     * E.g. popupTop 40 gives a view top of 140.
     */
    private int popupViewTop() { return popupTop() + 18 + 56 + 26; }

    // Applies the & colour codes, treating null as empty.
    private static String fmt(String text) {
        return DialogArgs.colors(text == null ? "" : text);
    }

    // Row of formatting, colour and preview-toggle buttons.
    private void addFormatToolbar(int x, int y) {
        int bx = x;
        for (String[] fmt : FORMAT_BUTTONS) {
            String code = fmt[0];
            net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.m_237113_(fmt[1]);
            // The reset button keeps a plain label, and the others preview their own format.
            if (!"r".equals(code)) label = label.m_6881_().m_130940_(net.minecraft.ChatFormatting.m_126645_(code.charAt(0)));
            Button b = m_142416_(Button.m_253074_(label, btn -> applyFormat(code))
                .m_252987_(bx, y, 14, 12).m_253136_());
            b.m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_(fmt[2] + " (&" + code + ")")));
            popupFormatButtons.add(b);
            bx += 15;
        }
        // Vanilla color row: the 16 named colors.
        bx += 4;
        // Ids 0 to 15 are the 16 named colours. A null lookup is skipped without leaving a gap.
        for (int i = 0; i < 16; i++) {
            net.minecraft.ChatFormatting color = net.minecraft.ChatFormatting.m_126647_(i);
            if (color == null) continue;
            String code = String.valueOf(color.m_178510_());
            Button b = m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_("#").m_130940_(color), btn -> applyFormat(code))
                .m_252987_(bx, y, 10, 12).m_253136_());
            b.m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_(color.m_126666_() + " (&" + code + ")")));
            popupFormatButtons.add(b);
            bx += 10;
        }
        bx += 4;
        int toggleW = 20;
        // The label always reflects the new mode, unflashed.
        popupPreviewToggle = m_142416_(Button.m_253074_(toggleLabel(false), btn -> {
                popupTextPreview = !popupTextPreview;
                btn.m_93666_(toggleLabel(false));
                applyTextPreviewState();
            })
            .m_252987_(bx, y, toggleW, 12).m_253136_());
        popupPreviewToggle.m_257544_(Tooltip.m_257550_(
            net.minecraft.network.chat.Component.m_237113_("Toggle between the formatted result (read only) and the raw codes")));
        popupFormatButtons.add(popupPreviewToggle);
    }

    /** Toggle label for the current mode, shown in red when flash is set. */
    private net.minecraft.network.chat.Component toggleLabel(boolean flash) {
        net.minecraft.network.chat.Component c = net.minecraft.network.chat.Component.m_237113_(popupTextPreview ? "Aa" : "&x");
        return flash ? c.m_6881_().m_130940_(net.minecraft.ChatFormatting.RED) : c;
    }

    /** Shows and enables the text box only in edit mode on a non-silent node, and takes its focus
     * away otherwise. */
    private void applyTextPreviewState() {
        if (popupTextBox == null) return;
        DialogGraphModel.DialogNode n = popupNode == null ? null : graph.dialogNodes.get(popupNode);
        boolean silent = n != null && n.silent;
        popupTextBox.f_93624_ = !silent && !popupTextPreview;
        // Active follows visible, and focus is dropped so keystrokes don't reach a hidden box.
        popupTextBox.f_93623_ = popupTextBox.f_93624_;
        if (popupTextBox.f_93624_) {
            m_7522_(popupTextBox);
        } else if (m_7222_() == popupTextBox) {
            m_7522_(null);
        }
    }

    /** True while the mouse is over the node text area in preview mode. */
    private boolean overPopupTextArea(double mx, double my) {
        if (popupNode == null || popupTextBox == null || !popupTextPreview) return false;
        int x = popupLeft(), y = popupTop();
        // Matches the text box area: x+8 to x+322 and y+18 to y+74.
        return mx >= x + 8 && mx < x + POPUP_W - 8 && my >= y + 18 && my < y + 18 + 56;
    }

    /** Wraps the current selection of the text box in the given format code. */
    private void applyFormat(String code) {
        if (!(popupTextBox instanceof com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox box)) return;
        // Reset inserts only "&r" before the selection, with nothing after it.
        if ("r".equals(code)) box.wrapSelection("&r", "");
        else box.wrapSelection("&" + code, "&r");
        // give focus back to the text box
        m_7522_(popupTextBox);
    }

    private int popupViewBottom() {
        return popupTop() + popupHeight() - 56;
    }

    private int popupMaxScrollPx() {
        // Never negative. E.g. content 300 px in a 200 px view gives 300 - 198 = 102 px of scroll.
        return Math.max(0, popupContentHeight - (popupViewBottom() - popupViewTop() - 2));
    }

    /** Button width big enough to show the longest option, like a dropdown. */
    private int optionButtonWidth(String param, String[] options) {
        int w = 0;
        for (String o : options) w = Math.max(w, f_96547_.m_92895_(param + ": " + o));
        // Clamped between 70 and 254 px, including 12 px of padding.
        return Math.min(254, Math.max(70, w + 12));
    }

    // Rows taken by the on-open actions section.
    private int onOpenSectionRows() {
        // 32 px base plus each action block's height, rounded up to 22 px rows, e.g. 32 + 40 = 72
        // px gives 4 rows. Non-object entries are sized as type "?".
        int px = 32;
        for (int i = 0; i < popupOnOpenActions.size(); i++) px += actionBlockHeight(popupOnOpenActions.get(i),
            popupOnOpenActions.get(i).isJsonObject() ? str(popupOnOpenActions.get(i).getAsJsonObject(), "type", "?") : "?");
        return (int) Math.ceil(px / 22.0);
    }

    private int renderActionRows(JsonArray acts, int row, int x, int ay, boolean elseKind) {
        for (int ai = 0; ai < acts.size(); ai++) {
            // A non-object entry is treated as an empty object, so it shows type "?" with empty
            // fields.
            JsonObject obj = acts.get(ai).isJsonObject() ? acts.get(ai).getAsJsonObject() : new JsonObject();
            String type = str(obj, "type", "?");
            // These are copies of the loop indexes, so the button callbacks capture fixed values.
            int actIdx = ai;
            Button typeBtn = m_142416_(Button.m_253074_(
                    elseKind ? elseText("else: " + type) : actionText(type),
                    b -> {
                        // Pressing the open action's type button again closes the dropdown. A
                        // press counts as the same only if the index, the action kind and the else
                        // side all match.
                        boolean same = popupDropdownAction == actIdx && popupDropdownKind == 0
                                && popupDropdownElse == elseKind;
                        popupDropdownKind = 0;
                        popupDropdownEntry = false;
                        popupDropdownOnOpen = false;
                        popupDropdownElse = elseKind;
                        popupDropdownAction = same ? -1 : actIdx;
                    }).m_252987_(x + 30, ay, 96, 16).m_253136_());
            popupActionRowButtons.add(typeBtn);
            popupAdd(typeBtn, ay);
            Button del = m_142416_(Button.m_253074_(Component.m_237113_("x"), b -> removeAction(row, actIdx))
                    .m_252987_(x + POPUP_W - 26, ay, 16, 16).m_253136_());
            popupActionRowButtons.add(del);
            popupAdd(del, ay);
            popupActionHandles.add(new ActionHandle(row, actIdx, typeBtn));
            Button timerLbl = m_142416_(Button.m_253074_(Component.m_237113_("timer"), b -> {})
                    .m_252987_(x + 130, ay, 40, 16).m_253136_());
            // This button only labels the delay box; its press does nothing.
            timerLbl.f_93623_ = false;
            popupActionRowButtons.add(timerLbl);
            popupAdd(timerLbl, ay);
            EditBox delayBox = new EditBox(f_96547_, x + 173, ay + 1, 44, 14,
                    Component.m_237113_("delay"));
            // Delays are limited to 6 characters; free-text parameters are limited to 2048.
            delayBox.m_94199_(6);
            delayBox.m_94144_(num(obj, "delay", ""));
            delayBox.m_257771_(Component.m_237113_("0"));
            m_142416_(delayBox);
            popupAddParam(delayBox, ay + 1, row, ai, false, "delay", true, type);
            ay += 18;
            if (type.equals("open_random")) {
                ay = renderRandomScreens(obj, type, x, ay, row, ai);
            }
            String[] params = DialogSchema.actionParams(type);
            for (int pi = 0; pi < params.length; pi++) {
                String[] opts = DialogSchema.fieldOptions(params[pi], type);
                if (opts != null) {
                    // These locals are fixed copies that the cycle callback captures.
                    int optRow = row, optIdx = ai, optParam = pi;
                    String[] optValues = opts;
                    String current = str(obj, params[pi], opts[0]);
                    Button cycle = m_142416_(Button.m_253074_(actionText(params[pi] + ": " + current),
                                    b -> {
                                        // With more than three choices a picker opens; with fewer,
                                        // each press cycles to the next value.
                                        if (optValues.length > 3) openValuePicker(optRow, optIdx, optParam, false, optValues);
                                        else cycleFieldOption(optRow, optIdx, optParam, false, optValues);
                                    })
                            .m_252987_(x + 30, ay, optionButtonWidth(params[pi], opts), 14).m_253136_());
                    popupActionRowButtons.add(cycle);
                    popupAdd(cycle, ay, params[pi], type);
                    ay += 16;
                } else {
                    EditBox pb = new EditBox(f_96547_, x + 30, ay, 254, 14,
                            Component.m_237113_(params[pi]));
                    pb.m_94199_(2048);
                    pb.m_94144_(str(obj, params[pi], ""));
                    pb.m_257771_(Component.m_237113_(params[pi]));
                    m_142416_(pb);
                    popupAddParam(pb, ay, row, ai, false, params[pi], false, type);
                    ay += 16;
                }
            }
        }
        return ay;
    }

    private int actionBlockHeight(JsonElement element, String type) {
        // An action takes an 18 px header plus 16 px per parameter, so two parameters give 50 px.
        // open_random adds 16 px per screen entry plus one extra line.
        int px = 18 + DialogSchema.actionParams(type).length * 16;
        if (type.equals("open_random") && element.isJsonObject()) {
            px += (randomScreenEntries(element.getAsJsonObject().get("screens")).size() + 1) * 16;
        }
        return px;
    }

    private int entrySectionRows() {
        DialogGraphModel.DialogNode n = popupNode == null ? null : graph.dialogNodes.get(popupNode);
        if (n == null || !n.entry) return 0;
        int px = 36;
        for (int i = 0; i < popupEntryConditions.size(); i++) {
            String type = popupEntryConditions.get(i).isJsonObject()
                    ? str(popupEntryConditions.get(i).getAsJsonObject(), "type", "?") : "?";
            px += 18 + popupConditionParams(type).length * 16;
        }
        // This turns the pixel height into 22-pixel rows, rounded up. With no conditions, 36 px
        // gives 2 rows. One condition with one parameter gives 36+18+16 = 70 px, which is 4 rows.
        return (int) Math.ceil(px / 22.0);
    }

    private int popupExpandedExtraRows() {
        if (popupExpandedRow < 0 || popupExpandedRow >= popupActions.size()) return 0;
        JsonArray acts = popupActions.get(popupExpandedRow);
        int px = 20;
        for (int i = 0; i < acts.size(); i++) {
            String type = acts.get(i).isJsonObject()
                    ? str(acts.get(i).getAsJsonObject(), "type", "?") : "?";
            px += actionBlockHeight(acts.get(i), type);
        }
        if (popupExpandedRow < popupElse.size()) {
            JsonArray elses = popupElse.get(popupExpandedRow);
            for (int i = 0; i < elses.size(); i++) {
                String type = elses.get(i).isJsonObject()
                        ? str(elses.get(i).getAsJsonObject(), "type", "?") : "?";
                px += actionBlockHeight(elses.get(i), type);
            }
        }
        if (popupExpandedRow < popupConditions.size()) {
            JsonArray conds = popupConditions.get(popupExpandedRow);
            for (int i = 0; i < conds.size(); i++) {
                String type = conds.get(i).isJsonObject()
                        ? str(conds.get(i).getAsJsonObject(), "type", "?") : "?";
                px += 18 + popupConditionParams(type).length * 16;
            }
        }
        return (int) Math.ceil(px / 22.0);
    }

    private void tickPopupScroll() {
        // The target is clamped to [0, popupMaxScrollPx()] before easing, so a shrinking popup
        // cannot leave it out of range.
        popupScrollTarget = Math.max(0, Math.min(popupMaxScrollPx(), popupScrollTarget));
        float delta = popupScrollTarget - popupScrollSmooth;
        // Within 0.4 px the position snaps to the target, which stops an endless approach.
        // Otherwise it eases toward the target by a factor capped at 1, so one step never
        // overshoots.
        if (Math.abs(delta) < 0.4f) popupScrollSmooth = popupScrollTarget;
        else popupScrollSmooth += delta * Math.min(1.0f, this.f_96541_.m_91297_() * 0.5f);
    }

    private int popupHandleRowAt(double mouseX, double mouseY) {
        int x = popupLeft();
        // Only the 12-pixel grip column at x+8 to x+20 starts a drag. Hidden boxes are skipped,
        // and each row is hit-tested over 18 px from its box's top.
        if (mouseX < x + 8 || mouseX >= x + 20) return -1;
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            EditBox box = popupAnswerBoxes.get(slot);
            if (!box.f_93624_) continue;
            if (mouseY >= box.m_252907_() && mouseY < box.m_252907_() + 18) return slot;
        }
        return -1;
    }

    /**
     * Every per-answer list is reordered the same way so that an answer keeps its actions, marker,
     * conditions and else actions. A list too short for either index is left as it is.
     */
    private void movePopupAnswer(int from, int to) {
        if (from == to || from < 0 || to < 0) return;
        List<String> texts = currentPopupTexts();
        // This is a copy, so popupAnswerOrig only changes through what rebuildPopupWidgets
        // receives.
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        if (from >= texts.size() || to >= texts.size()) return;
        String text = popupTextBox.m_239249_();
        // Removing at from, then inserting at to, yields the correct final slot in both
        // directions.
        texts.add(to, texts.remove(from));
        orig.add(to, orig.remove(from));
        if (from < popupActions.size() && to < popupActions.size()) {
            popupActions.add(to, popupActions.remove(from));
            if (from < popupMarkers.size() && to < popupMarkers.size()) {
                popupMarkers.add(to, popupMarkers.remove(from));
            }
        }
        if (from < popupConditions.size() && to < popupConditions.size()) popupConditions.add(to, popupConditions.remove(from));
        if (from < popupElse.size() && to < popupElse.size()) popupElse.add(to, popupElse.remove(from));
        // An expanded row follows the answer being moved.
        if (popupExpandedRow == from) popupExpandedRow = to;
        rebuildPopupWidgets(text, texts, orig);
    }

    private void syncPopupTexts() {
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            // Only slots that already have a stored text are updated. Extra boxes are ignored.
            if (slot < popupTexts.size()) popupTexts.set(slot, popupAnswerBoxes.get(slot).m_94155_());
        }
    }

    private List<String> currentPopupTexts() {
        syncPopupTexts();
        return new ArrayList<>(popupTexts);
    }

    private void addPopupAnswer() {
        syncActionParams();
        String text = popupTextBox.m_239249_();
        List<String> texts = currentPopupTexts();
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        // An original index of -1 marks an answer with no earlier counterpart. On save it gets an
        // empty open target. Every per-answer list gets an entry here so all of them stay the same
        // length.
        texts.add("New answer"); orig.add(-1); popupActions.add(new JsonArray()); popupMarkers.add(""); popupConditions.add(new JsonArray());
        popupElse.add(new JsonArray());
        rebuildPopupWidgets(text, texts, orig);
    }

    private void removePopupAnswer(int row) {
        syncActionParams();
        String text = popupTextBox.m_239249_();
        List<String> texts = currentPopupTexts();
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        // An out-of-range row leaves the answers unchanged, although parameters have already been
        // synced.
        if (row < 0 || row >= texts.size()) return;
        texts.remove(row); orig.remove(row);
        if (row < popupActions.size()) popupActions.remove(row);
        if (row < popupMarkers.size()) popupMarkers.remove(row);
        if (row < popupConditions.size()) popupConditions.remove(row);
        if (row < popupElse.size()) popupElse.remove(row);
        // Removing the expanded row collapses it.
        if (popupExpandedRow == row) popupExpandedRow = -1;
        rebuildPopupWidgets(text, texts, orig);
    }

    private void saveEditPopup() {
        DialogGraphModel.DialogNode node = popupNode == null ? null : graph.dialogNodes.get(popupNode);
        if (node == null || popupTextBox == null) return;
        String text = popupTextBox.m_239249_();
        List<String> answers = currentPopupTexts();
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        // Action parameters are synced before the JSON is built, so values still sitting in edit
        // boxes reach the packet.
        syncActionParams();
        for (JsonArray acts : popupActions) cleanRandomScreens(acts);
        for (JsonArray acts : popupElse) cleanRandomScreens(acts);
        cleanRandomScreens(popupOnOpenActions);
        List<String> actionJson = new ArrayList<>(), conditionJson = new ArrayList<>(), elseJson = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) {
            actionJson.add(i < popupActions.size() ? popupActions.get(i).toString() : "[]");
            conditionJson.add(i < popupConditions.size() ? popupConditions.get(i).toString() : "[]");
            // Else actions are sent only for answers that have at least one condition. Otherwise
            // "[]" goes out whatever the else list holds.
            boolean hasCond = i < popupConditions.size() && popupConditions.get(i).size() > 0;
            elseJson.add(hasCond && i < popupElse.size() ? popupElse.get(i).toString() : "[]");
        }
        // Only entry nodes send their entry conditions. Other nodes send an empty string, not
        // "[]".
        String entryCondJson = node.entry ? popupEntryConditions.toString() : "";
        List<String> markers = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) markers.add(i < popupMarkers.size() ? popupMarkers.get(i) : "");
        EditDialogScreenPacket savePacket = new EditDialogScreenPacket(editingId, popupNode, text, orig, answers, actionJson,
                conditionJson, entryCondJson, popupOnOpenActions.toString(), markers, elseJson);
        savePacket.entityId = entityId;
        String renameTo = popupRenameBox == null ? "" : popupRenameBox.m_94155_().trim();
        if (!renameTo.isEmpty() && !renameTo.equals(popupNode)) {
            savePacket.renameTo = renameTo;
            // The new id is lowercased and every character outside a-z, 0-9, '_' and '-' becomes
            // '_', so "My Node!" becomes "my_node_". The field is static, so the value outlives
            // this screen instance.
            pendingPopupId = renameTo.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        }
        cancelRename();
        ModNetwork.CHANNEL.sendToServer(savePacket);
        // Deep copies keep later popup edits from changing the node's stored state.
        node.onOpenActions = popupOnOpenActions.deepCopy();
        if (node.entry) {
            node.entryConditions = popupEntryConditions.deepCopy();
            node.startConditionLines.clear();
            if (!popupEntryConditions.isEmpty()) DialogSummary.formatConditions(popupEntryConditions, node.startConditionLines, "");
        }
        node.fullText = text;
        // Text longer than 25 characters is cut to 25 and gets "..", so 30 characters show as 27.
        node.preview = text.length() > 25 ? text.substring(0, 25) + ".." : text;
        List<DialogGraphModel.AnswerRef> updated = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) {
            int o = orig.get(i);
            // The link target is carried over from the answer at the original index. New answers
            // (-1) and stale indexes fall back to an empty target.
            String open = (o >= 0 && o < node.answers.size()) ? node.answers.get(o).open() : "";
            updated.add(new DialogGraphModel.AnswerRef(answers.get(i), open));
        }
        node.answers.clear(); node.answers.addAll(updated);
        refreshNodeFromPopup(node, answers);
        // Once saved, each row is its own original, so a second save maps row i straight to answer
        // i.
        for (int i = 0; i < popupAnswerOrig.size(); i++) popupAnswerOrig.set(i, i);
        graphNotice = "Saved '" + (renameTo.isEmpty() ? popupNode : renameTo) + "'";
        graphNoticeTime = System.currentTimeMillis();
    }

    /**
     * Removes every popup widget and clears the row records and original indexes, so a rebuild
     * starts from empty lists.
     */
    private void clearPopupWidgets() {
        if (popupTextBox != null) m_169411_(popupTextBox);
        for (Button b : popupFormatButtons) m_169411_(b);
        popupFormatButtons.clear(); popupPreviewToggle = null;
        for (EditBox box : popupAnswerBoxes) m_169411_(box);
        popupAnswerBoxes.clear();
        for (Button b : popupMarkerButtons) m_169411_(b);
        popupMarkerButtons.clear();
        for (Button button : popupRemoveButtons) m_169411_(button);
        popupRemoveButtons.clear();
        for (Button button : popupActionButtons) m_169411_(button);
        popupActionButtons.clear();
        for (Button button : popupConditionButtons) m_169411_(button);
        popupConditionButtons.clear();
        for (Button button : popupActionRowButtons) m_169411_(button);
        popupActionRowButtons.clear(); popupActionHandles.clear();
        for (EditBox box : popupParamBoxes()) m_169411_(box);
        popupRows.clear(); popupScreenBoxes.clear(); popupAnswerOrig.clear();
        if (popupAddButton != null) m_169411_(popupAddButton);
        if (popupSaveButton != null) m_169411_(popupSaveButton);
        if (popupCancelButton != null) m_169411_(popupCancelButton);
        popupTextBox = null; popupAddButton = null; popupSaveButton = null; popupCancelButton = null;
    }

    private void restoreEditPopup() {
        if (popupNode == null) return;
        cancelRename();
        // The popup closes if its widgets are gone or the node has left the graph.
        if (popupTextBox == null || !graph.dialogNodes.containsKey(popupNode)) {
            closeEditPopup();
            return;
        }
        syncActionParams();
        // The scroll position is saved around refreshPopup so the rebuilt popup opens at the same
        // place.
        float scrollTarget = popupScrollTarget, scrollSmooth = popupScrollSmooth;
        refreshPopup();
        popupScrollTarget = scrollTarget;
        popupScrollSmooth = scrollSmooth;
    }

    private void closeEditPopup() {
        cancelRename();
        clearPopupWidgets();
        popupNode = null;
    }

    private void renderEditPopup(GuiGraphics g, int mouseX, int mouseY) {
        if (popupNode == null) return;
        tickPopupScroll();
        int scrollOffset = Math.round(popupScrollSmooth);
        int viewTop = popupViewTop();
        int viewBottom = popupViewBottom();

        // While an action is being dragged, it is moved into the slot of the first visible handle
        // in the same row whose band (2 px above to 18 px below its top) holds the cursor. The
        // tracked index then follows it, so the next frame keeps dragging the same action.
        if (dragActionIndex >= 0) {
            for (ActionHandle h : popupActionHandles)
                if (h.row() == dragActionRow && h.anchor().f_93624_) {
                    int hy = h.anchor().m_252907_();
                    if (mouseY >= hy - 2 && mouseY < hy + 18 && h.index() != dragActionIndex) {
                        int to = h.index();
                        moveActionTo(dragActionRow, dragActionIndex, to);
                        dragActionIndex = to;
                        break;
                    }
                }
        }

        // Widgets are stored at unscrolled baseY and moved every frame. One only counts as visible
        // when it lies wholly inside the viewport (1 px slack). Hidden widgets are also made
        // inactive so they cannot take clicks or focus.
        for (PopupRow row : popupRows) {
            AbstractWidget w = row.widget();
            int wy = row.baseY() - scrollOffset;
            w.m_253211_(wy);
            boolean vis = wy >= viewTop - 1 && wy + w.m_93694_() <= viewBottom + 1;
            w.f_93624_ = vis;
            w.f_93623_ = vis;
        }

        // Answer reorder works the same way: the hovered slot spans from 4 px above the box top to
        // 22 px below it. The answer is moved once and the tracked row follows, so dragging across
        // several slots steps through them frame by frame.
        if (popupReorderRow >= 0) {
            int target = popupReorderRow;
            for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
                EditBox box = popupAnswerBoxes.get(slot);
                if (mouseY >= box.m_252907_() - 4 && mouseY < box.m_252907_() + 20 + 2) { target = slot; break; }
            }
            if (target != popupReorderRow) {
                movePopupAnswer(popupReorderRow, target);
                popupReorderRow = target;
            }
        }

        int x = popupLeft();
        int y = popupTop();
        int h = popupHeight();
        // The popup is a fixed 330 px wide, drawn over a 2 px border.
        g.m_280509_(x - 2, y - 2, x + POPUP_W + 2, y + h + 2, 0xFF555577);
        g.m_280509_(x, y, x + POPUP_W, y + h, 0xF8141420);
        if (popupRenameBox == null) {
            String title = "Edit dialog: " + popupNode;
            boolean titleHover = mouseX >= x + 8 && mouseX < x + 8 + f_96547_.m_92895_(title)
                    && mouseY >= y + 4 && mouseY < y + 4 + 10;
            g.m_280056_(f_96547_, title, x + 8, y + 5, titleHover ? 0xFFD24A : 0xFFFFFF, false);
        }
        DialogGraphModel.DialogNode headerNode = graph.dialogNodes.get(popupNode);
        if (popupTextPreview && popupTextBox != null && headerNode != null && !headerNode.silent) {
            g.m_280509_(x + 8, y + 18, x + POPUP_W - 8, y + 18 + 56, 0xFF000000);
            g.m_280509_(x + 8, y + 18, x + POPUP_W - 8, y + 18 + 1, 0xFFA0A0A0);
            g.m_280509_(x + 8, y + 18 + 55, x + POPUP_W - 8, y + 18 + 56, 0xFFA0A0A0);
            g.m_280509_(x + 8, y + 18, x + 9, y + 18 + 56, 0xFFA0A0A0);
            g.m_280509_(x + POPUP_W - 9, y + 18, x + POPUP_W - 8, y + 18 + 56, 0xFFA0A0A0);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237113_(fmt(popupTextBox.m_239249_())), POPUP_W - 24);
            int ty = y + 22;
            for (FormattedCharSequence line : lines) {
                // Text that would overrun the 56 px box is cut off. With a 10 px line height
                // starting 4 px inside, at most five lines fit (y+22 to y+62).
                if (ty > y + 18 + 56 - 10) break;
                g.m_280649_(f_96547_, line, x + 12, ty, 0xFFFFFFFF, false);
                ty += 10;
            }
        }
        if (popupPreviewToggle != null) {
            long now = System.currentTimeMillis();
            // During the flash window the label alternates every 120 ms.
            boolean flashing = now < popupToggleFlashUntil && (now / 120) % 2 == 0;
            popupPreviewToggle.m_93666_(toggleLabel(flashing));
        }
        String badge = popupBadgeText(headerNode);
        g.m_280056_(f_96547_, badge, x + POPUP_W - 8 - f_96547_.m_92895_(badge), y + 5, popupBadgeColor(headerNode), false);

        if (headerNode != null && headerNode.silent) {
            g.m_280509_(x + 8, y + 18, x + POPUP_W - 8, y + 18 + 56, 0xFF0E0E16);
            g.m_280509_(x + 8, y + 18, x + POPUP_W - 8, y + 18 + 1, 0xFF7A2A2A);
            g.m_280509_(x + 8, y + 18 + 55, x + POPUP_W - 8, y + 18 + 56, 0xFF7A2A2A);
            g.m_280509_(x + 8, y + 18, x + 9, y + 18 + 56, 0xFF7A2A2A);
            g.m_280509_(x + POPUP_W - 9, y + 18, x + POPUP_W - 8, y + 18 + 56, 0xFF7A2A2A);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237113_("This card is set to \"No dialogs\". It can only be used to trigger actions on right-click. Click on the small \"N\" button on the card to allow the dialog to be edited."), POPUP_W - 24);
            int ty = y + 22;
            for (FormattedCharSequence line : lines) {
                if (ty > y + 18 + 56 - 10) break;
                g.m_280649_(f_96547_, line, x + 12, ty, 0xFFFF5555, false);
                ty += 10;
            }
        }
        boolean headerEntry = headerNode != null && headerNode.entry;
        g.m_280056_(f_96547_, headerEntry ? "Entry conditions" : "Answers", x + 8, y + 18 + 56 + 17, 0xA0A0A0, false);

        // Cleared each frame so the tooltip disappears when nothing is hovered. If several marks
        // overlap, the last hovered row wins. It is stored here and drawn later rather than inside
        // the scissor below.
        pendingHelpTooltip = null;
        // Clip to the scroll viewport so help marks, handles and slot numbers of partly scrolled
        // rows do not spill outside.
        g.m_280588_(x, popupViewTop(), x + POPUP_W, popupViewBottom());
        for (PopupRow row : popupRows) {
            if (row.helpParam() == null) continue;
            AbstractWidget w = row.widget();
            if (!w.f_93624_) continue;
            String param = row.helpParam();
            String type = row.helpType();
            int hx = w.m_252754_() + w.m_5711_() + 3;
            int hy = w.m_252907_() + 3;
            boolean hov = mouseX >= hx - 1 && mouseX < hx + 9 && mouseY >= hy - 2 && mouseY < hy + 10;
            g.m_280056_(f_96547_, "?", hx, hy, hov ? 0xFFFFFF : 0xFF7A9AC0, false);
            if (hov) {
                List<Component> lines = new ArrayList<>();
                if ("__onopen__".equals(type)) {
                    lines.add(Component.m_237113_("On open actions").m_130938_(st -> st.m_178520_(0xF8C954)));
                    lines.add(Component.m_237113_("Run every time this dialog is displayed,").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    lines.add(Component.m_237113_("whether reached by an answer or as an entry node.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                } else if ("__entry__".equals(type)) {
                    lines.add(Component.m_237113_("Entry conditions").m_130938_(st -> st.m_178520_(0xF8C954)));
                    lines.add(Component.m_237113_("Checked when a player right-clicks the NPC.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    lines.add(Component.m_237113_("If they all pass, this dialog starts the conversation.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    lines.add(Component.m_237113_("No answer click is involved.").m_130938_(st -> st.m_178520_(0xA0A0A0)));
                } else {
                    String[] help = DialogSchema.fieldHelp(param, type);
                    lines.add(Component.m_237113_(param).m_130938_(st -> st.m_178520_(0xF8C954)));
                    lines.add(Component.m_237113_(help[0]).m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    // fieldHelp must return at least three entries. An empty second or third entry
                    // just drops that tooltip line.
                    if (!help[1].isEmpty()) lines.add(Component.m_237113_(help[1]).m_130938_(st -> st.m_178520_(0xA0A0A0)));
                    if (!help[2].isEmpty()) lines.add(Component.m_237113_("Example: " + help[2]).m_130938_(st -> st.m_178520_(0x8FD68F).m_131155_(true)));
                }
                pendingHelpTooltip = lines;
                pendingHelpX = mouseX;
                pendingHelpY = mouseY;
            }
        }
        if (popupAnswersHeaderBaseY >= 0) {
            int hy2 = popupAnswersHeaderBaseY - Math.round(popupScrollSmooth);
            // The header may start up to 10 px above the viewport, so a partly scrolled-off header
            // still shows its lower part through the scissor.
            if (hy2 >= popupViewTop() - 10 && hy2 <= popupViewBottom()) {
                g.m_280056_(f_96547_, "Answers", x + 8, hy2, 0xA0A0A0, false);
                g.m_280509_(x + 8 + f_96547_.m_92895_("Answers") + 6, hy2 + 3, x + POPUP_W - 8, hy2 + 4, 0xFF3A3A55);
            }
        }
        for (ActionHandle handle : popupActionHandles) {
            Button anchor = handle.anchor();
            if (!anchor.f_93624_) continue;
            boolean handleActive = dragActionIndex >= 0 && handle.row() == dragActionRow && handle.index() == dragActionIndex;
            int hy = anchor.m_252907_();
            g.m_280509_(x + 8, hy, x + 8 + 18, hy + 16, handleActive ? 0xFF6A6A90 : 0xFF33334A);
            g.m_280056_(f_96547_, "=", x + 14, hy + 4, handleActive ? 0xFFFFFFFF : 0xFFB0B0C0, false);
        }
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            EditBox box = popupAnswerBoxes.get(slot);
            if (box.f_93624_) {
                int ry = box.m_252907_();
                boolean active = popupReorderRow == slot;
                g.m_280509_(x + 8, ry, x + 20, ry + 18, active ? 0xFF6A6A90 : 0xFF33334A);
                String num = String.valueOf(slot + 1);
                int numW = f_96547_.m_92895_(num);
                g.m_280056_(f_96547_, num, x + 14 - numW / 2, ry + 5, active ? 0xFFFFFFFF : 0xFFB0B0C0, false);
            }
        }
        g.m_280618_();

        int maxScrollPx = popupMaxScrollPx();
        if (maxScrollPx > 0) {
            int trackTop = popupViewTop();
            int trackH = popupViewBottom() - trackTop;
            // Thumb height is proportional to the visible share of the content, with a 10 px
            // minimum. For example, trackH 200 and maxScroll 100 give 200*200/300 = 133 px.
            int barH = Math.max(10, trackH * trackH / (trackH + maxScrollPx));
            int barY = trackTop + Math.round((trackH - barH) * (popupScrollSmooth / maxScrollPx));
            g.m_280509_(x + POPUP_W - 5, barY, x + POPUP_W - 3, barY + barH, 0xFF7A7A95);
        }
        g.m_280588_(x, popupViewTop(), x + POPUP_W, popupViewBottom());
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            EditBox box = popupAnswerBoxes.get(slot);
            if (!box.f_93624_) continue;
            // The per-answer lists may be shorter than the boxes, so each index is bounds-checked
            // before use.
            boolean hasAct = slot < popupActions.size() && popupActions.get(slot).size() > 0;
            boolean hasCond = slot < popupConditions.size() && popupConditions.get(slot).size() > 0;
            boolean hasElse = slot < popupElse.size() && popupElse.get(slot).size() > 0;
            // Markers sit at the right edge of each answer box: else along the bottom, actions
            // top-left and conditions top-right.
            if (hasElse) g.m_280509_(x + POPUP_W - 48, box.m_252907_() + 16, x + POPUP_W - 30, box.m_252907_() + 18, 0xFFCC5544);
            if (hasAct) g.m_280509_(x + POPUP_W - 48, box.m_252907_(), x + POPUP_W - 39, box.m_252907_() + 2, 0xFF44AA44);
            if (hasCond) g.m_280509_(x + POPUP_W - 39, box.m_252907_(), x + POPUP_W - 30, box.m_252907_() + 2, 0xFFE8A33D);
        }
        g.m_280618_();
    }

    /**
     * Sends entry nodes ordered left to right, with ties broken top to bottom. Missing nodes are
     * excluded, and nothing is sent with fewer than two, since there is no order to set.
     */
    private void sendStartOrder() {
        List<DialogGraphModel.DialogNode> entries = new ArrayList<>();
        for (DialogGraphModel.DialogNode n : graph.dialogNodes.values())
            if (n.entry && !n.missing) entries.add(n);
        if (entries.size() < 2) return;
        entries.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y));
        List<String> ids = new ArrayList<>();
        for (DialogGraphModel.DialogNode n : entries) ids.add(n.id);
        ModNetwork.CHANNEL.sendToServer(new ReorderStartEntriesPacket(editingId, ids));
    }

    private DialogGraphModel.DialogNode silentToggleNodeAt(double mouseX, double mouseY) {
        // Screen to graph space: subtract the panel origin (body top plus 2 px) and the pan, then
        // divide by zoom. For example, mouseX 300, panelLeft 100, pan 50 and zoom 2 give 75.
        float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
        float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (node.missing) continue;
            // The silent toggle is a 7x7 square 18 px in from the right edge of the 132 px card;
            // the entry toggle sits 9 px further right.
            int nx = node.x + 132 - 18;
            int ny = node.y + 2;
            if (worldMouseX >= nx && worldMouseX < nx + 7 && worldMouseY >= ny && worldMouseY < ny + 7) return node;
        }
        return null;
    }

    private DialogGraphModel.DialogNode entryToggleNodeAt(double mouseX, double mouseY) {
        float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
        float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (node.missing) continue;
            int ex = node.x + 132 - 9;
            int ey = node.y + 2;
            if (worldMouseX >= ex && worldMouseX < ex + 7 && worldMouseY >= ey && worldMouseY < ey + 7) return node;
        }
        return null;
    }

    private String nodeAt(double mouseX, double mouseY) {
        float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
        float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        // Missing nodes are hit too. Overlapping cards resolve to the first one in map iteration
        // order.
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (worldMouseX >= node.x && worldMouseX < node.x + 132 && worldMouseY >= node.y && worldMouseY < node.y + 30) return node.id;
        }
        return null;
    }

    private void drawAnswerBadge(GuiGraphics g, int lineX, int topY, int maxY, String label, int color) {
        // Width matches the text drawn at 0.7 scale plus 3 px padding.
        int w = (int) (f_96547_.m_92895_(label) * 0.7f) + 3;
        int h = 8;
        int x = lineX - w / 2;
        int y = topY;
        // The badge is pushed down by 9 px at most 20 times until it clears every earlier badge by
        // 2 px. It stops early if it would pass maxY (only when maxY lies below topY). If no free
        // spot is found, it is still drawn and recorded at the last position.
        for (int step = 0; step < 20; step++) {
            boolean overlap = false;
            for (int[] r : badgeRects) {
                if (x < r[0] + r[2] + 2 && x + w + 2 > r[0] && y < r[1] + r[3] + 2 && y + h + 2 > r[1]) { overlap = true; break; }
            }
            if (!overlap) break;
            if (y + h + 2 > maxY && maxY > topY) break;
            y += h + 1;
        }
        badgeRects.add(new int[]{x, y, w, h});
        g.m_280509_(x, y, x + w, y + h, color);
        // Scale only the label. The pose is pushed and popped so the 0.7 scale and translation do
        // not leak into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 2f, y + 1.5f, 0f);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        g.m_280056_(f_96547_, label, 0, 0, 0xFF14141A, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws only axis-aligned lines. When y1 differs from y2, a vertical line at x1 is drawn and
     * x2 is ignored. The +1 makes both end points inclusive.
     */
    private static void hvLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        if (y1 == y2) g.m_280509_(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
        else g.m_280509_(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
    }

    /**
     * Drag priority: picker scrollbar, pose rotation, node move, graph pan. The first match
     * consumes the event.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (draggingPickerBar && button == 0) { setPickerScrollFromMouse(mouseY); return true; }
        // Horizontal drag turns the pose view 1.5 units per pixel, wrapped by wrapYaw.
        if (currentTab == Tab.POSE && draggingPoseView && button == 0) { poseViewYaw = wrapYaw(poseViewYaw + dx * 1.5); return true; }
        if (currentTab == Tab.DIALOGS && draggingNode != null && button == 0) {
            // A node only starts moving after more than 3 px of Manhattan travel, so a plain click
            // does not shift it. Once set, the flag stays on for the rest of the drag.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) nodeWasDragged = true;
            if (nodeWasDragged) {
                float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
                float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
                // The grab offset keeps the same point of the card under the cursor.
                draggingNode.x = Math.round(worldMouseX - dragOffsetX);
                draggingNode.y = Math.round(worldMouseY - dragOffsetY);
                // Collisions are resolved before edges are marked dirty, so edges are rebuilt from
                // the final position.
                graph.resolveNodeCollision(draggingNode);
                graph.markEdgesDirty();
            }
            return true;
        }
        // Panning accepts any button and adds raw screen deltas, so the pan stays in screen pixels
        // regardless of zoom.
        if (currentTab == Tab.DIALOGS && draggingGraph) { graphPanX += (float) dx; graphPanY += (float) dy; return true; }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    /**
     * Routes a click by tab and open overlay, in priority order. The first handler that claims it
     * returns true, and anything unclaimed falls through to the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Pose dragging takes precedence over every other click on that tab.
        if (currentTab == Tab.POSE && button == 0 && overPosePreview(mouseX, mouseY)) {
            draggingPoseView = true;
            return true;
        }
        // Clicks on the popup's text area are refused with a flash and the denied sound.
        if (currentTab == Tab.DIALOGS && overPopupTextArea(mouseX, mouseY)) {
            popupToggleFlashUntil = System.currentTimeMillis() + 1000;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.DENIED.get(), 1.0f));
            return true;
        }
        // The graph search box owns its clicks; the graph underneath stays untouched.
        if (currentTab == Tab.DIALOGS && overGraphSearchBox(mouseX, mouseY))
            return super.m_6375_(mouseX, mouseY, button);
        if (currentTab == Tab.NPC && npcView == NpcView.PRESETS) {
            // Right-click drops the gear item held from the browser.
            if (button == 1 && !draggedGearStack.m_41619_()) {
                draggedGearStack = ItemStack.f_41583_;
                return true;
            }
            // Gear slots: left-click with a held item equips it if it fits and picks up the
            // old one; left-click on a filled slot picks its item up; right-click clears it.
            for (int i = 0; i < GEAR_SLOT_KEYS.length; i++) {
                int[] sb = gearSlotBounds(i);
                // Gear slots are 18 by 18 pixels.
                if (mouseX >= sb[0] && mouseX < sb[0] + 18 && mouseY >= sb[1] && mouseY < sb[1] + 18) {
                    // Read before the override is changed, so the slot's previous item can be
                    // handed back below.
                    String current = gearFieldValue(npcPreviewId, i);
                    if (button == 0 && !draggedGearStack.m_41619_()) {
                        if (!gearFitsSlot(draggedGearStack, i)) {
                            if (f_96541_ != null) f_96541_.m_91106_().m_120367_(SimpleSoundInstance
                                    .m_119752_(ModSounds.DENIED.get(), 1.0f));
                            return true;
                        }
                        String itemId = String.valueOf(ForgeRegistries.ITEMS.getKey(draggedGearStack.m_41720_()));
                        ModNetwork.CHANNEL.sendToServer(new SetNpcEquipmentPacket(npcPreviewId, GEAR_SLOT_KEYS[i], itemId));
                        setGearOverride(i, itemId);
                        // Equipping swaps: the slot's previous item becomes the held one. An empty
                        // slot leaves nothing held.
                        draggedGearStack = previewItem(current);
                    } else if (button == 0 && current != null && !current.isEmpty()) {
                        // Picked up before the slot is cleared, so the item is not lost.
                        draggedGearStack = previewItem(current);
                        ModNetwork.CHANNEL.sendToServer(new SetNpcEquipmentPacket(npcPreviewId, GEAR_SLOT_KEYS[i], ""));
                        setGearOverride(i, "");
                    } else if (button == 1) {
                        ModNetwork.CHANNEL.sendToServer(new SetNpcEquipmentPacket(npcPreviewId, GEAR_SLOT_KEYS[i], ""));
                        setGearOverride(i, "");
                    }
                    return true;
                }
            }
            // Picking up an item to equip: left-click a tile in the gear browser.
            int[] gb = gearBrowserBounds();
            if (gb != null && button == 0) {
                // The tile area starts 18 pixels below the browser's top edge and is 18 pixels
                // shorter.
                int gx = gb[0], gy = gb[1] + 18, gw = gb[2], gh = gb[3] - 18;
                if (mouseX >= gx && mouseX < gx + gw && mouseY >= gy && mouseY < gy + gh) {
                    // Keeps at least one column when the browser is narrower than a tile.
                    int cols = Math.max(1, (gw - 4) / 18);
                    int col = (int) ((mouseX - gx - 2) / 18.0);
                    // Tiles are 18 pixels square, inset by 2, and the rounded scroll offset shifts
                    // rows. With gw = 80 there are (80 - 4) / 18 = 4 columns. A click 40 pixels
                    // right and 30 pixels down with a scroll of 20 gives col (40 - 2) / 18 = 2 and
                    // row (30 - 2 + 20) / 18 = 2, so index 2 * 4 + 2 = 10.
                    int row = (int) ((mouseY - gy - 2 + Math.round(gearScroll)) / 18.0);
                    int idx = row * cols + col;
                    // Clicks in the right margin past the last column, or below the last result,
                    // pick nothing but are still consumed.
                    if (col < cols && idx >= 0 && idx < gearResults.size())
                        draggedGearStack = gearResults.get(idx);
                    return true;
                }
            }
        }
        if (currentTab == Tab.BOARDS && tradePopupOpen()) {
            // The popup's delete button.
            int dx = tradePopupX + 73, dy = tradePopupY + 63;
            if (button == 0 && mouseX >= dx && mouseX < dx + 52 && mouseY >= dy && mouseY < dy + 15) {
                deleteTradeFromPopup();
                return true;
            }
            // A click outside the popup dismisses it.
            if (mouseX < tradePopupX || mouseX >= tradePopupX + TP_W
                    || mouseY < tradePopupY || mouseY >= tradePopupY + TP_H) {
                closeTradePopup();
                return true;
            }
            // Clicks inside the popup go to its widgets through the superclass.
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (currentTab == Tab.BOARDS && selectedBoard != null) {

            if (clickPreviewSlot(mouseX, mouseY, button)) return true;

            // The preview's add button adds a trade.
            if (button == 0 && boardPreview != null && boardPreview.addButtonAt(mouseX, mouseY)) {
                addTrade();
                return true;
            }

            // Left-click on a trade card with nothing held opens its popup.
            if (button == 0 && heldStack.m_41619_() && boardPreview != null) {
                int[] card = boardPreview.tradeRectAt(mouseX, mouseY);
                if (card != null) {
                    // card[4] is the preview's own index and is mapped to the trade index. card[0]
                    // and card[1] position the popup.
                    openTradePopup(tradeIndexFromPreview(card[4]), card[0], card[1]);
                    return true;
                }
            }

            if (clickBoardPicker(mouseX, mouseY, button)) return true;

            // Right-click drops the held item.
            if (button == 1 && !heldStack.m_41619_()) {
                heldStack = ItemStack.f_41583_;
                return true;
            }
        }
        // Right-click clears a visible text field and focuses it.
        if ((currentTab == Tab.NPC || currentTab == Tab.BOARDS) && button == 1) {
            // Registered fields are checked first, in insertion order, then the search and name
            // boxes.
            for (EditBox box : textFields.values()) {
                if (box.f_93624_ && box.m_5953_(mouseX, mouseY)) {
                    box.m_94144_("");
                    m_7522_(box);
                    box.m_93692_(true);
                    return true;
                }
            }
            if (presetSearchBox != null && presetSearchBox.f_93624_
                    && presetSearchBox.m_5953_(mouseX, mouseY)) {
                presetSearchBox.m_94144_("");
                m_7522_(presetSearchBox);
                presetSearchBox.m_93692_(true);
                return true;
            }
            if (gearSearchBox != null && gearSearchBox.f_93624_
                    && gearSearchBox.m_5953_(mouseX, mouseY)) {
                gearSearchBox.m_94144_("");
                m_7522_(gearSearchBox);
                gearSearchBox.m_93692_(true);
                return true;
            }
            if (createNameBox != null && createNameBox.f_93624_ && createNameBox.m_5953_(mouseX, mouseY)) {
                createNameBox.m_94144_("");
                m_7522_(createNameBox);
                createNameBox.m_93692_(true);
                return true;
            }
            if (boardPickerSearch != null && boardPickerSearch.f_93624_
                    && boardPickerSearch.m_5953_(mouseX, mouseY)) {
                boardPickerSearch.m_94144_("");
                m_7522_(boardPickerSearch);
                boardPickerSearch.m_93692_(true);
                return true;
            }
        }
        // The edit popup is modal: clicks land on it while it's open, and a click outside closes it.
        if (currentTab == Tab.DIALOGS && popupNode != null) {
            // The popup is 330 pixels wide. A 2-pixel margin around its bounds still counts as
            // inside.
            if (mouseX < popupLeft() - 2 || mouseX > popupLeft() + POPUP_W + 2
                    || mouseY < popupTop() - 2 || mouseY > popupTop() + popupHeight() + 2) {
                closeEditPopup();
                return true;
            }
            // While a value picker is open, every left-click inside the popup goes to it, and its
            // result is returned unchanged.
            if (valuePickerOptions != null && button == 0) return clickValuePicker(mouseX, mouseY);
            // Right-click clears an edit box in the popup and focuses it.
            if (button == 1) {
                for (EditBox box : popupAnswerBoxes) {
                    if (box.f_93624_ && box.m_5953_(mouseX, mouseY)) {
                        box.m_94144_("");
                        m_7522_(box);
                        box.m_93692_(true);
                        return true;
                    }
                }
                for (EditBox box : popupParamBoxes()) {
                    if (box.f_93624_ && box.m_5953_(mouseX, mouseY)) {
                        box.m_94144_("");
                        m_7522_(box);
                        box.m_93692_(true);
                        return true;
                    }
                }
                if (popupRenameBox != null && popupRenameBox.m_5953_(mouseX, mouseY)) {
                    popupRenameBox.m_94144_("");
                    m_7522_(popupRenameBox);
                    popupRenameBox.m_93692_(true);
                    return true;
                }
            }
            // Clicking the header's id starts renaming the node.
            if (button == 0 && popupRenameBox == null
                    && mouseX >= popupLeft() + 8 && mouseX < popupLeft() + POPUP_W - 8
                    && mouseY >= popupTop() + 3 && mouseY < popupTop() + 15) {
                startRename();
                return true;
            }
            // Suggestion lists are tried in this fixed order. The first one that claims the click
            // stops the rest.
            if (button == 0 && clickFlagSuggestion(mouseX, mouseY)) return true;
            if (button == 0 && clickBoardSuggestion(mouseX, mouseY)) return true;
            if (button == 0 && clickPropertySuggestion(mouseX, mouseY)) return true;
            if (button == 0 && clickSoundSuggestion(mouseX, mouseY)) return true;
            // The type overlay only takes clicks when a card is expanded or the entry or on-open
            // list owns it.
            if (popupDropdownAction >= 0 && (popupExpandedRow >= 0 || popupDropdownEntry
                    || popupDropdownOnOpen) && button == 0) {
                String[] types = popupDropdownKind == 1 ? DialogSchema.CONDITION_TYPES : DialogSchema.ACTION_TYPES;
                int dy = popupTop() + 24;
                int dx = popupLeft() + 30, dw = 96;
                if (mouseX >= dx && mouseX < dx + dw
                        && mouseY >= dy && mouseY < dy + types.length * 11 + 2) {
                    // Each option is 11 pixels tall, with 1 pixel of padding at the top. A click
                    // 23 pixels below dy gives (23 - 1) / 11 = 2, the third type.
                    int idx = (int) ((mouseY - dy - 1) / 11);
                    // The row argument is encoded: 100000 stands for the entry conditions, 100001
                    // for the on-open actions, 200000 plus the expanded row for that row's else
                    // actions, and otherwise the expanded row itself. On-open is tested before
                    // else, so if both flags were set, on-open would win.
                    if (idx >= 0 && idx < types.length) {
                        // Retype the condition or action the dropdown was opened for.
                        if (popupDropdownKind == 1) setConditionType(
                                popupDropdownEntry ? ENTRY_ROW : popupExpandedRow,
                                popupDropdownAction, types[idx]);
                        else setActionType(
                                popupDropdownOnOpen ? ONOPEN_ROW
                                : popupDropdownElse
                                ? ELSE_BASE + popupExpandedRow : popupExpandedRow,
                                popupDropdownAction, types[idx]);
                    }
                    return true;
                }
                // Any left-click off the open overlay closes it and is consumed. It does not reach
                // anything underneath.
                popupDropdownAction = -1; // clicking away closes the overlay
                return true;
            }
            if (button == 0) {
                // Left-click on an action's handle starts dragging that action.
                ActionHandle handle = actionHandleAt(mouseX, mouseY);
                if (handle != null) {
                    syncActionParams(); // keep the dragged card's typed values
                    dragActionRow = handle.row();
                    dragActionIndex = handle.index();
                    return true;
                }
                // A row handle starts an answer reorder drag.
                int row = popupHandleRowAt(mouseX, mouseY);
                if (row >= 0) {
                    popupReorderRow = row;
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Left-click removes a pinned tip under the cursor.
        if (currentTab == Tab.DIALOGS && button == 0 && !pinnedTips.isEmpty()) {
            // Scans backwards so the most recently added tip wins where tips overlap. This also
            // keeps removal by index straightforward.
            for (int i = pinnedTips.size() - 1; i >= 0; i--) {
                DialogGraphModel.PinnedTip tip = pinnedTips.get(i);
                if (mouseX >= tip.x && mouseX < tip.x + tip.w
                        && mouseY >= tip.y && mouseY < tip.y + tip.h) {
                    pinnedTips.remove(i);
                    return true;
                }
            }
        }
        // Click a count on a node to pin its hint; click it again to unpin.
        if (currentTab == Tab.DIALOGS && button == 0 && mouseY > bodyTop && mouseY < lastPreviewTop
                && hasDialog && popupNode == null && contextMenuNode == null) {
            Object[] hit = buttonAt(mouseX, mouseY);
            if (hit != null) {
                DialogGraphModel.DialogNode node = (DialogGraphModel.DialogNode) hit[0];
                int idx = (Integer) hit[1];
                // Zero-count rows carry no hint: swallow the click so it can't fall through
                // to node dragging, but don't pin an empty tip.
                boolean empty = idx == 0 ? node.flagRefs.isEmpty()
                        : idx == 1 ? node.actionRefs.isEmpty() : node.conditionRefs.isEmpty();
                if (empty) return true;
                // A second click on the same node and count removes the existing tip instead of
                // pinning a duplicate.
                for (int i = 0; i < pinnedTips.size(); i++) {
                    DialogGraphModel.PinnedTip tip = pinnedTips.get(i);
                    if (tip.node == node && tip.index == idx) {
                        pinnedTips.remove(i);
                        return true;
                    }
                }
                DialogGraphModel.PinnedTip tip = new DialogGraphModel.PinnedTip(node, idx);
                tip.x = (int) mouseX + 8;
                tip.y = (int) mouseY;
                pinnedTips.add(tip);
                placeWithoutOverlap(tip);
                // World coordinates are taken after placement so they match the tip's final screen
                // spot. Screen x is panelLeft + panX + world * zoom, and y also adds bodyTop + 2.
                // With panelLeft 10, panX 20, zoom 2 and tip.x 70, worldX is (70 - 10 - 20) / 2 =
                // 20.
                tip.worldX = (tip.x - panelLeft - graphPanX) / graphZoom;
                tip.worldY = (tip.y - bodyTop - 2 - graphPanY) / graphZoom;
                return true;
            }
        }
        // Left-click on a node's toggles flips silent or entry; on the node itself it starts a drag.
        if (currentTab == Tab.DIALOGS && button == 0 && mouseY > bodyTop && mouseY < lastPreviewTop
                && hasDialog && popupNode == null && contextMenuNode == null) {
            String nodeId = nodeAt(mouseX, mouseY);
            // Toggles the node between spoken and silent.
            DialogGraphModel.DialogNode silentToggle = silentToggleNodeAt(mouseX, mouseY);
            if (silentToggle != null) {
                // The packet is sent and the flag is flipped locally straight away, without
                // waiting for the server.
                ModNetwork.CHANNEL.sendToServer(new ToggleDialogSilentPacket(entityId, editingId, silentToggle.id));
                silentToggle.silent = !silentToggle.silent;
                return true;
            }
            DialogGraphModel.DialogNode toggleNode = entryToggleNodeAt(mouseX, mouseY);
            if (toggleNode != null) {
                ModNetwork.CHANNEL.sendToServer(new ToggleDialogEntryPacket(entityId, editingId, toggleNode.id));
                toggleNode.entry = !toggleNode.entry;
                // Cleared locally alongside the flag, so a demoted node shows no stale entry
                // conditions.
                if (!toggleNode.entry) {
                    // A node that is no longer an entry drops its entry conditions.
                    toggleNode.entryConditions = new JsonArray();
                    toggleNode.startConditionLines.clear();
                }
                // Entry changes alter the start order, so resend it.
                sendStartOrder();
                return true;
            }
            if (nodeId != null) {
                DialogGraphModel.DialogNode node = graph.dialogNodes.get(nodeId);
                // Same screen-to-world inversion as for pinned tips. The grab offset keeps the
                // node from jumping to the cursor when the drag starts.
                float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
                float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
                draggingNode = node;
                dragOffsetX = worldMouseX - node.x;
                dragOffsetY = worldMouseY - node.y;
                nodeWasDragged = false;
                pressX = mouseX;
                pressY = mouseY;
                return true;
            }
        }
        // Right-click: context menu over a node, or on empty canvas to add one there.
        if (currentTab == Tab.DIALOGS && button == 1 && mouseY > bodyTop && mouseY < lastPreviewTop && hasDialog) {
            String node = nodeAt(mouseX, mouseY);
            contextMenuX = (int) mouseX;
            contextMenuY = (int) mouseY;
            contextMenuConfirmDelete = false;
            if (node != null) {
                contextMenuNode = node;
                contextMenuEmpty = false;
            } else {
                // The empty string marks the empty canvas; null means no menu is open.
                contextMenuNode = "";
                contextMenuEmpty = true;
                // Convert to world space now.
                contextWorldX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
                contextWorldY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
            }
            return true;
        }
        // A click on an open context menu picks an option; anywhere else dismisses it.
        if (currentTab == Tab.DIALOGS && button == 0 && mouseY > bodyTop) {
            // An open context menu takes priority over the toolbar. A miss dismisses the menu
            // without triggering any toolbar button.
            if (contextMenuNode != null) {
                int option = contextOptionAt(mouseX, mouseY);
                if (option >= 0) handleContextOption(option);
                else { contextMenuNode = null; contextMenuConfirmDelete = false; }
                return true;
            }
            // Search navigation and toolbar buttons.
            if (searchPrevHovered) { focusSearchMatch(-1); return true; }
            if (searchNextHovered) { focusSearchMatch(1); return true; }
            if (resetHovered) { resetGraphView(); return true; }
            if (resetLayoutHovered) {
                ModNetwork.CHANNEL.sendToServer(new ClearDialogEditorPosPacket(entityId, editingId));
                return true;
            }
            // The file button opens the NPC's dialogs.json, or shows a notice if it is missing.
            if (openFileHovered) {
                // Resolves to the config directory, then
                // legendarynpc/npcs/<editingId>/dialogs.json.
                File file = FMLPaths.CONFIGDIR.get().resolve("legendarynpc")
                        .resolve("npcs").resolve(editingId).resolve("dialogs.json").toFile();
                // isFile is false both for a missing path and for a directory of that name, so
                // both cases show the notice.
                if (file.isFile()) Util.m_137581_().m_137644_(file);
                else { graphNotice = "dialogs.json not found for " + editingId;
                    // The timestamp marks when the notice was set.
                    graphNoticeTime = System.currentTimeMillis(); }
                return true;
            }
            // Answer rows sit just below the preview; clicks there hit the box, not the graph.
            boolean overPreview = mouseY >= lastPreviewTop
                    && (selectedDialogId == null || (mouseX >= f_96543_ / 2 - 180
                            && mouseX < f_96543_ / 2 + 180));
            if (overPreview) {
                clickPreviewAnswer(mouseX, mouseY);
                return true;
            }
            // Otherwise start panning the graph.
            draggingGraph = true;
            pressX = mouseX;
            pressY = mouseY;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Release handlers run in a fixed order and each one consumes the left-button release. That
     * order means one release ends only one kind of drag.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingPickerBar && button == 0) { draggingPickerBar = false; return true; }
        // Finish a pose camera drag even when the release lands outside the viewport.
        if (draggingPoseView && button == 0) {
            draggingPoseView = false;
            return true;
        }
        // Releasing the mouse drops whatever bar was dragged.
        if (currentTab == Tab.DIALOGS && dragActionIndex >= 0 && button == 0) {
            // The action drag is reset to its idle sentinels, index -1 and row Integer.MIN_VALUE,
            // as a pair.
            dragActionIndex = -1;
            dragActionRow = Integer.MIN_VALUE;
            return true;
        }
        // Releasing the mouse drops the dragged popup row.
        if (currentTab == Tab.DIALOGS && popupReorderRow >= 0 && button == 0) {
            popupReorderRow = -1;
            return true;
        }
        if (currentTab == Tab.DIALOGS && draggingNode != null && button == 0) {
            DialogGraphModel.DialogNode n = draggingNode;
            draggingNode = null;
            // Only a node that actually moved gets its position stored and sent. A release without
            // movement toggles selection instead.
            if (nodeWasDragged) {
                n.savedPos = new int[]{n.x, n.y};
                ModNetwork.CHANNEL.sendToServer(new SetDialogNodePosPacket(editingId, n.id, n.x, n.y));
                if (n.entry) sendStartOrder(); // a start's position also seeds its bar order
                nodeWasDragged = false;
                return true;
            }
            // Clicking the already selected node deselects it.
            selectedDialogId = (selectedDialogId != null && selectedDialogId.equals(n.id))
                    ? null : n.id;
            return true;
        }
        // A release within 4 px of the press on both axes counts as a click. A longer movement was
        // a pan, so it selects nothing.
        if (currentTab == Tab.DIALOGS && draggingGraph && button == 0
                && Math.abs(mouseX - pressX) < 4.0 && Math.abs(mouseY - pressY) < 4.0) {
            // A click (not a drag) on a stub centers the view on its target node.
            float ccx = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
            float ccy = (float) (mouseY - bodyTop - 2.0 - graphPanY) / graphZoom;
            for (int si = 0; si < stubHitBoxes.size(); si++) {
                float[] b = stubHitBoxes.get(si);
                // Hit boxes are {x, y, w, h} in graph units. stubHitBoxes and stubHitEdges are
                // read by the same index, so they must always be filled together and stay the same
                // length.
                if (ccx >= b[0] && ccx < b[0] + b[2] && ccy >= b[1] && ccy < b[1] + b[3]) {
                    String target = stubHitEdges.get(si).to();
                    DialogGraphModel.DialogNode tn = this.graph.dialogNodes.get(target);
                    if (tn != null && !tn.missing) {
                        centerOnNode(tn);
                    }
                    // The early return skips the reset at the end of the method, so the graph drag
                    // is cleared here as well.
                    draggingGraph = false;
                    return super.m_6348_(mouseX, mouseY, button);
                }
            }
            // Otherwise select the node under the cursor, else deselect.
            selectedDialogId = null;
            for (DialogGraphModel.DialogNode n : this.graph.dialogNodes.values()) {
                // Nodes are hit-tested as 132 x 30 graph units. The first match in map order wins.
                if (ccx >= n.x && ccx < n.x + 132 && ccy >= n.y && ccy < n.y + 30) {
                    selectedDialogId = n.id;
                    break;
                }
            }
        }
        this.draggingGraph = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Tab accepts the first suggestion in the focused flag, board, sound or property box.
        if (keyCode == 258) {
            EditBox flagBox = focusedFlagBox();
            if (flagBox != null) {
                List<String> sugg = flagSuggestions(flagBox.m_94155_());
                if (!sugg.isEmpty()) {
                    flagBox.m_94144_(sugg.get(0));
                    flagBox.m_94201_();
                    return true;
                }
            }
            EditBox boardEdit = focusedBoardBox();
            if (boardEdit != null) {
                List<String> sugg = boardSuggestions(boardEdit.m_94155_());
                if (!sugg.isEmpty()) {
                    boardEdit.m_94144_(sugg.get(0));
                    boardEdit.m_94201_();
                    return true;
                }
            }
            EditBox soundBox = focusedSoundBox();
            if (soundBox != null) {
                List<String> sugg = soundSuggestions(soundBox.m_94155_());
                if (!sugg.isEmpty()) {
                    soundBox.m_94144_(sugg.get(0));
                    soundBox.m_94201_();
                    return true;
                }
            }
            PopupRow pr = focusedPropertyRow();
            if (pr != null && pr.widget() instanceof EditBox box) {
                List<String> sugg = propertySuggestions(box.m_94155_(), pr.helpType());
                if (!sugg.isEmpty()) {
                    box.m_94144_(sugg.get(0));
                    box.m_94201_();
                    return true;
                }
            }
        }
        // Undo consumes the key only when undoPose reports that something was undone.
        if (currentTab == Tab.POSE && isUndoCombo(keyCode, scanCode) && undoPose()) return true;
        if (currentTab == Tab.DIALOGS && graphSearchBox != null && graphSearchBox.m_93696_()) {
            // Enter steps the search forward by one match.
            if (keyCode == 257 || keyCode == 335) { focusSearchMatch(1); return true; } // Enter / numpad-Enter => next match
            if (keyCode == 256) { graphSearchBox.m_94144_(""); m_7522_(null); return true; }
        }
        // Escape / Enter close the trade popup.
        if (currentTab == Tab.BOARDS && tradePopupOpen()
                && (keyCode == 256 || keyCode == 257 || keyCode == 335)) {
            closeTradePopup();
            return true;
        }
        // Esc drops whatever item is on the board cursor.
        if (currentTab == Tab.BOARDS && keyCode == 256 && !heldStack.m_41619_()) {
            heldStack = ItemStack.f_41583_;
            return true;
        }
        // Ctrl+A selects all text in the focused edit box, so it only consumes the key when
        // a real edit box is focused.
        if (ClickableMultiLineEditBox.isSelectAllCombo(keyCode, scanCode)
                && m_7222_() instanceof EditBox eb && eb.m_93696_()) {
            eb.m_94201_(); // select all
            eb.m_94208_(0); // cursor & view to the start so the highlight is visible, not scrolled off
            return true;
        }
        // Esc closes all pinned tips.
        if (currentTab == Tab.DIALOGS && !pinnedTips.isEmpty() && keyCode == 256) {
            pinnedTips.clear();
            return true;
        }
        // Esc closes the value dropdown.
        if (currentTab == Tab.DIALOGS && valuePickerOptions != null && keyCode == 256) {
            valuePickerOptions = null;
            return true;
        }
        // Esc cancels the node rename, Enter applies it.
        if (currentTab == Tab.DIALOGS && popupRenameBox != null && keyCode == 256) {
            cancelRename();
            return true;
        }
        if (currentTab == Tab.DIALOGS && popupRenameBox != null
                && (keyCode == 257 || keyCode == 335)) {
            applyRename();
            return true;
        }
        // Esc closes the node popup.
        if (currentTab == Tab.DIALOGS && popupNode != null && keyCode == 256) {
            closeEditPopup();
            return true;
        }
        if (currentTab == Tab.DIALOGS && selectedDialogId != null && keyCode == 256) {
            selectedDialogId = null;
            return true;
        }
        // Delete removes the selected node, but only while no popup, rename or context menu
        // is open, so the key can't eat somebody's typing.
        if (currentTab == Tab.DIALOGS && selectedDialogId != null && keyCode == 261
                && popupNode == null && popupRenameBox == null && contextMenuNode == null) {
            keepGraphView();
            // The selection is cleared locally right after the removal is sent, without waiting
            // for a reply.
            ModNetwork.CHANNEL.sendToServer(
                    new RemoveDialogScreenPacket(entityId, editingId, selectedDialogId));
            selectedDialogId = null;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (currentTab == Tab.NPC && npcView == NpcView.ATTRIBUTES) {
            // Wheel up (positive delta) lowers the scroll offset by 20 per notch.
            attrScroll -= (float) delta * 20; // column scrolls as a whole, like PRESETS
            return true;
        }
        if (currentTab == Tab.BOARDS && selectedBoard != null) {
            // A held stack takes the wheel first; then the board picker list and the workspace
            // preview each consume wheel motion over their bounds.
            if (scrollHeldStack(delta)) return true;
            // Bounds arrays are {x, y, w, h}. A null array means that area is not present.
            int[] pv = boardPreviewBounds();
            int[] pkb = boardPickerBounds();
            if (pkb != null
                    && mouseX >= pkb[0] && mouseX < pkb[0] + pkb[2]
                    && mouseY >= pkb[1] && mouseY < pkb[1] + pkb[3]) {
                boardPickerScroll -= (float) delta * 18;
                return true;
            }
            if (boardPreview != null && pv != null
                    && mouseX >= pv[0] && mouseX < pv[0] + pv[2]
                    && mouseY >= pv[1] && mouseY < pv[1] + pv[3]) {
                boardPreview.m_6050_(mouseX, mouseY, delta);
                return true;
            }
        }
        if (currentTab == Tab.NPC && npcView == NpcView.PRESETS) {
            int[] gb = gearBrowserBounds();
            if (gb != null && mouseX >= gb[0] && mouseX < gb[0] + gb[2]
                    && mouseY >= gb[1] && mouseY < gb[1] + gb[3]) {
                gearScroll -= (float) delta * 18;
            } else if (overCategoryColumn(mouseX)) {
                categoryScroll -= (float) delta * 22;
                // Preset buttons are repositioned after any change to preset or category scroll.
                layoutPresetButtons();
            } else {
                presetScroll -= (float) delta * 22;
                layoutPresetButtons();
            }
            return true;
        }
        // Wheel over a pinned tip scrolls its text instead of zooming the map.
        if (currentTab == Tab.DIALOGS && !pinnedTips.isEmpty()) {
            // The tips are checked from the end of the list, so the last-added tip wins where tips
            // overlap.
            for (int pi = pinnedTips.size() - 1; pi >= 0; pi--) {
                DialogGraphModel.PinnedTip pin = pinnedTips.get(pi);
                if (mouseX >= pin.x && mouseX < pin.x + pin.w
                        && mouseY >= pin.y && mouseY < pin.y + pin.h) {
                    // The cast truncates, so one notch (delta 1.0) moves the text by 12.
                    pin.scroll -= (int) (delta * 12);
                    return true;
                }
            }
        }
        if (currentTab == Tab.DIALOGS && popupNode != null) {
            // Over the edit popup the wheel scrolls its rows; the target is clamped here.
            if (mouseX >= popupLeft() && mouseX < popupLeft() + POPUP_W
                    && mouseY >= popupViewTop() && mouseY < popupViewBottom()) {
                // The scroll target is kept within 0 to popupMaxScrollPx().
                popupScrollTarget = Math.max(0f, Math.min(
                        popupMaxScrollPx(), popupScrollTarget - (float) delta * 22));
                return true;
            }
            // While the popup is open, wheel motion outside it is passed on and never zooms the
            // map.
            return super.m_6050_(mouseX, mouseY, delta);
        }
        if (currentTab == Tab.DIALOGS && hasDialog) {
            // Wheel to zoom the map, anchored at the cursor.
            float old = graphZoom;
            // Each wheel notch changes zoom by 0.1, kept within 0.4 to 2.0. At a limit, r is 1 and
            // the pan stays the same.
            graphZoom = Math.max(0.4f, Math.min(2.0f, graphZoom + (float) delta * 0.1f));
            float r = graphZoom / old;
            // graphPan* stay in panelLeft-relative coords; translate the cursor to match.
            graphPanX = (float) ((graphPanX - (mouseX - panelLeft)) * r + (mouseX - panelLeft));
            graphPanY = (float) ((graphPanY - (mouseY - bodyTop - 2.0)) * r + (mouseY - bodyTop - 2.0));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        caretBlink.tick(m_6702_());
        // Read widget values every tick so changes that bypass widget listeners are still
        // picked up.
        captureState();
        flushAutoSave();
        syncStateSnapshot();
        tickPreviewEntity(npcPreviewEntity);
        tickPreviewEntity(modelPreviewNpc);
        tickPreviewEntity(posePreviewEntity);
        tickPreviewEntity(modelPreviewEntity);
    }

    /** Advances a preview entity's tick count and previous rotations, since preview entities
     *  are not ticked by the world. */
    private static void tickPreviewEntity(Entity e) {
        if (e == null) {
            return;
        }
        // The tick count advances once per screen tick, which drives the preview's tick-based
        // animation.
        ++e.f_19797_;
        e.f_19859_ = e.m_146908_(); // prevYRot = yRot -> zero frame delta, no teleport
        e.f_19860_ = e.m_146909_();
        // Living previews also need their body and head rotations copied, or the model would jump
        // between frames.
        if (e instanceof LivingEntity le) {
            le.f_20884_ = le.f_20883_; // prevYBodyRot = yBodyRot
            le.f_20886_ = le.f_20885_;
        }
    }

    @Override
    public void m_7379_() {
        // Capture values before the screen goes away.
        captureState();
        // Flush pending auto-saves before closing.
        if (autoSaveAt != 0L) {
            autoSaveAt = 0L;
            // A pending NPC save is written only from the PROPERTIES or ATTRIBUTES view. Otherwise
            // the deadline is just cleared.
            if (currentTab == Tab.NPC && (npcView == NpcView.PROPERTIES || npcView == NpcView.ATTRIBUTES)) save();
        }
        if (poseAutoSaveAt != 0L) {
            poseAutoSaveAt = 0L;
            savePose();
        }
        if (boardAutoSaveAt != 0L) {
            boardAutoSaveAt = 0L;
            // Boards are saved only when a board is selected and the boards data is loaded.
            if (selectedBoard != null && boardsRoot != null) saveBoards();
        }
        // This runs before super so the return is sent while the screen still holds its ids.
        sendReturnToDialog();
        super.m_7379_();
    }

    public boolean m_7043_() { return false; }

    public int getEntityId()  { return entityId; }
    public String getDefinitionId() { return definitionId; }

    /** Slider for one axis of a pose part: axes 0-2 are rotations in degrees, 3-5 offsets. */
    private final class PoseSlider extends AbstractSliderButton {
        private final String part;
        private final int axis; // 0-2 rotation, 3-5 offset

        PoseSlider(int x, int y, int w, int h, String part, int axis) {
            super(x, y, w, h, Component.m_237119_(), 0.0);
            this.part = part;
            this.axis = axis;
            // Seed from the current pose so the handle matches any loaded pose.
            this.f_93577_ = axis < 3
                    ? toSlider(pose.poseAxis(editingId, part, axis))
                    : PoseState.toOffsetSlider(pose.poseAxis(editingId, part, axis));
            this.m_5695_();
        }

        protected void m_5695_() {
            // Axes 0 and 3 are X, 1 and 4 are Y, and 2 and 5 are Z.
            String axisName = axis % 3 == 0 ? "X" : axis % 3 == 1 ? "Y" : "Z";
            if (axis < 3) {
                this.m_93666_(Component.m_237113_(axisName + " " + Math.round(fromSlider(this.f_93577_)) + "\u00b0"));
            } else {
                this.m_93666_(Component.m_237113_(axisName + " " + PoseState.trimZero(PoseState.fromOffsetSlider(this.f_93577_))));
            }
        }

        @Override public void m_5716_(double mouseX, double mouseY) {
            // Each slider drag is one undoable edit; key-nudges register per press instead.
            pushPoseUndo();
            super.m_5716_(mouseX, mouseY);
        }

        @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (keyCode == 263 || keyCode == 262) pushPoseUndo(); // left/right nudge
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override protected void m_5697_() {
            // Snapping the slider to the value keeps the handle on its notch.
            double value;
            if (axis < 3) {
                value = fromSlider(this.f_93577_);
                this.f_93577_ = toSlider(value);
            } else {
                value = PoseState.fromOffsetSlider(this.f_93577_);
                this.f_93577_ = PoseState.toOffsetSlider(value);
            }
            pose.setPoseAxis(editingId, part, axis, value);
            markPoseDirty();
        }

        @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
            // A right-click over the slider resets the axis. The undo step is pushed first, so the
            // reset itself can be undone.
            if (button == 1 && this.f_93623_ && this.f_93624_ && this.m_5953_(mouseX, mouseY)) {
                pushPoseUndo();
                reset();
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        /** Zero this axis. */
        void reset() {
            // m_5697_ stores the zero and marks the pose dirty, and m_5695_ then refreshes the
            // label.
            this.f_93577_ = axis < 3 ? toSlider(0) : PoseState.toOffsetSlider(0);
            this.m_5697_();
            this.m_5695_();
        }
    }

    /** Button showing the marker icon of a popup row. */
    private final class MarkerButton extends Button {
        private final int row;
        MarkerButton(int x, int y, int row, Button.OnPress onPress) {
            super(x, y, 20, 20, Component.m_237119_(), onPress, f_252438_);
            this.row = row;
        }
        private String marker() {
            // A row with no stored marker shows as the empty marker.
            return row < popupMarkers.size() ? popupMarkers.get(row) : "";
        }
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
            String marker = this.marker();
            int u = markerIconU(marker);
            boolean hover = this.m_198029_();
            g.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 20, this.m_252907_() + 20,
                    hover ? 0xFF3A3A48 : 0xFF23232E);
            // A negative u means the marker has no atlas icon. "remove" gets a red cross and
            // anything else gets a dash.
            if (u >= 0) {
                // The icon is taken at v = 321 from the 1024 x 512 quest atlas.
                g.m_280411_(QUEST_ATLAS, this.m_252754_(), this.m_252907_(),
                        20, 20, u, 321.0F, 20, 20, QUEST_ATLAS_W, QUEST_ATLAS_H);
            } else if ("remove".equals(marker)) {
                g.m_280137_(Minecraft.m_91087_().f_91062_, "\u2716",
                        this.m_252754_() + 10, this.m_252907_() + 6, 0xFFDD5555);
            } else {
                g.m_280137_(Minecraft.m_91087_().f_91062_, "-",
                        this.m_252754_() + 10, this.m_252907_() + 6, 0xFF6A6A75);
            }
            // Border: brighter while hovered.
            int bc = hover ? 0xFFFFFFFF : 0xFF55556E;
            g.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 20, this.m_252907_() + 1, bc);
            g.m_280509_(this.m_252754_(), this.m_252907_() + 20 - 1,
                    this.m_252754_() + 20, this.m_252907_() + 20, bc);
            g.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 1, this.m_252907_() + 20, bc);
            g.m_280509_(this.m_252754_() + 20 - 1, this.m_252907_(),
                    this.m_252754_() + 20, this.m_252907_() + 20, bc);
        }
    }
}
