package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.client.NpcPoses;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.RequestBoardsPacket;
import com.quadavik.legendarynpc.network.SaveNpcEditsPacket;
import com.quadavik.legendarynpc.network.SaveTriggerPacket;
import com.quadavik.legendarynpc.registry.ModEntities;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

public class NpcEditorScreen extends Screen {

    public enum Tab { NPC, BOARDS, DIALOGS, POSE }

    private final PoseState pose = new PoseState();

    private static final Gson GSON = new Gson();
    private int panelWidth;
    private int panelHeight;

    private final int entityId;
    private final String editingId;

    private Tab currentTab = Tab.NPC;
    // The Pose tab button lives next to the others; it is disabled while the pose tab is open.
    private Button poseTabButton;

    private NpcEntity posePreviewEntity;
    private long poseSavedFlashUntil = 0L;

    // Changed widgets are saved after a short quiet period instead of on every keystroke.
    private long autoSaveAt = 0L;
    // The pose tab autosaves in the same way.
    private long poseAutoSaveAt = 0L;

    // The preview turntable angle.
    private double poseViewYaw = 0.0;

    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }
    private NpcView npcView = NpcView.PRESETS;
    private String rawNpcJson = "{}";
    // Boards json received for a definition, kept until an editor for it uses it.
    private static String pendingBoardsJson = null;
    private static String pendingBoardsFor = null;

    // The boards json fetched so far, and the board being edited.
    private String rawBoardsJson = null;
    private String requestedBoardsFor = null;
    private com.google.gson.JsonObject boardsRoot = null;
    private String selectedBoard = null;

    private static final EquipmentSlot[] GEAR_SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    // Tab layout
    private int panelLeft;
    private int panelTop;
    private int bodyTop;

    // The "Saved" flash shows for a little while after a save.
    private long savedFlashUntil = 0L;

    private Button npcTabButton;
    private Button boardsTabButton;
    private Button dialogsTabButton;
    private final Map<String, String> textState = new LinkedHashMap<>();
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    // Field values at the last change check; a difference marks the tab dirty.
    private final Map<String, String> textSnapshot = new LinkedHashMap<>();
    private final Map<String, Boolean> boolSnapshot = new LinkedHashMap<>();
    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    private final Map<String, CycleButton<Boolean>> toggles = new LinkedHashMap<>();
    private final Map<String, String> labels = new LinkedHashMap<>();
    // Number of on_time rows in the trigger view.
    private int onTimeCount = 0;
    // Every label is drawn at its own x.
    private final Map<String, Integer> labelXs = new LinkedHashMap<>();
    private record HelpSpot(int x, int y, String text) {}
    private final List<HelpSpot> helpSpots = new ArrayList<>();
    // Boards save after a quiet period too.
    private long boardAutoSaveAt = 0L;

    // Order of the part blocks in the pose tab.
    private static final List<String> POSE_LAYOUT = List.of(
            "head", "body", "left_arm", "right_arm", "left_leg", "right_leg");

    // Pose snapshots for Ctrl+Z undo.
    private final ArrayDeque<Map<String, double[]>> poseUndo = new ArrayDeque<>();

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
                        (given0, given1) -> _lambda$addToggle$49(key, given0, (Boolean) given1));
        m_142416_(button);
        toggles.put(key, button);
        String help = HELP.get(key);
        if (help != null) helpSpots.add(new HelpSpot(x + width + 3, y + 5, help));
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
            System.arraycopy(entry.getValue(), 0, target, 0, 3);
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

}
