package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonArray;
import com.quadavik.legendarynpc.network.ClearDialogEditorPosPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.SetNpcEquipmentPacket;
import com.quadavik.legendarynpc.network.ToggleDialogEntryPacket;
import com.quadavik.legendarynpc.network.ToggleDialogSilentPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public class NpcEditorScreen extends Screen {

    /** An open tab. */
    public enum Tab { NPC, BOARDS, DIALOGS, POSE }
    /** Views of the NPC tab. */
    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }

    /** An action's drag handle in the edit popup: its row, index and anchoring button. */
    private record ActionHandle(int row, int index, Button anchor) {}

    private final GraphLayout graph = new GraphLayout();

    private final int entityId;
    private final String editingId;

    private Tab currentTab = Tab.NPC;

    // Pose tab
    private boolean draggingPoseView = false;

    // NPC tab
    private NpcView npcView = NpcView.PRESETS;
    private String selectedBoard = null;
    private EditBox presetSearchBox = null;
    private String npcPreviewId = null;
    /** Gear-browser state: its search box and scrolled offset of the item list. */
    private EditBox gearSearchBox = null;
    private float gearScroll = 0f;
    /** The browser's items, filtered by the search. */
    private final List<ItemStack> gearResults = new ArrayList<>();
    private ItemStack draggedGearStack = ItemStack.f_41583_;
    private static final String[] GEAR_SLOT_KEYS = {
            "main_hand", "off_hand", "helmet", "chestplate", "leggings", "boots"
    };
    private EditBox createNameBox;
    private int panelLeft;
    private int bodyTop;

    // Boards tab
    private BoardScreen boardPreview = null;
    /** Search box of the board picker. */
    private EditBox boardPickerSearch = null;
    private ItemStack heldStack = ItemStack.f_41583_;
    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    private int tradePopupX = 0, tradePopupY = 0;

    // Dialogs tab (node graph)
    /** Whether the NPC has a dialog file; the graph only takes clicks once it does. */
    private boolean hasDialog = false;
    /** Pan offset and zoom of the graph view. */
    private float graphPanX = 0f, graphPanY = 0f, graphZoom = 1f;
    private boolean draggingGraph = false;
    private String selectedDialogId = null;
    private double pressX, pressY;
    /** The node being dragged, and the grab offset from its position. */
    private DialogGraphModel.DialogNode draggingNode = null;
    private float dragOffsetX, dragOffsetY;
    private boolean nodeWasDragged = false;
    /** Right-click context menu over a node (empty string = empty canvas), or null. */
    private String contextMenuNode = null;
    private int contextMenuX, contextMenuY;
    private boolean contextMenuConfirmDelete = false;
    private boolean contextMenuEmpty = false;
    /** World position a right-click on empty canvas would add a new node at. */
    private float contextWorldX, contextWorldY;
    /** Transient graph-side notice (eg. "dialogs.json not found for ..."). */
    private String graphNotice = "";
    private long graphNoticeTime = 0;
    /** The edit popup's node id, or null when no popup is open. */
    private String popupNode = null;
    private final List<EditBox> popupAnswerBoxes = new ArrayList<>();
    /** Row whose handle started an answer reorder drag, or -1. */
    private int popupReorderRow = -1;
    /** The expanded card row, or -1. */
    private int popupExpandedRow = -1;
    /** Index of the action or condition whose type dropdown is open, or -1. */
    private int popupDropdownAction = -1;
    /** Which list the open dropdown belongs to: else actions, entry conditions or on-open actions. */
    private boolean popupDropdownElse = false;
    private boolean popupDropdownEntry = false;
    private boolean popupDropdownOnOpen = false;
    /** What the open dropdown lists: 1 for condition types, otherwise action types. */
    private int popupDropdownKind = 0;
    /** The rename field shown in the header, or null. */
    private EditBox popupRenameBox;
    /** Top edge of the dialog preview; graph clicks stop above it. */
    private int lastPreviewTop = Integer.MAX_VALUE;
    // Toolbar button hover states.
    private boolean resetHovered = false, resetLayoutHovered = false, openFileHovered = false;
    /** Pinned hint tips; a left-click removes one. */
    private final List<DialogGraphModel.PinnedTip> pinnedTips = new ArrayList<>();

    /** Hover states of the graph search's previous and next buttons. */
    private boolean searchPrevHovered = false, searchNextHovered = false;

    /** Options of the open value picker, or null. */
    private String[] valuePickerOptions = null;

    /** Row of the action being dragged by its handle, or Integer.MIN_VALUE. */
    private int dragActionRow = Integer.MIN_VALUE;
    /** The dragged action's index in its row. */
    private int dragActionIndex = -1;
    /** Time until which the popup flashes after a refused click. */
    private long popupToggleFlashUntil = 0;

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
            if (mouseX < tradePopupX || mouseX >= tradePopupX + 127
                    || mouseY < tradePopupY || mouseY >= tradePopupY + 78) {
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
            if (mouseX < popupLeft() - 2 || mouseX > popupLeft() + 330 + 2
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
                    && mouseX >= popupLeft() + 8 && mouseX < popupLeft() + 330 - 8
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
                                popupDropdownEntry ? 100000 : popupExpandedRow,
                                popupDropdownAction, types[idx]);
                        else setActionType(
                                popupDropdownOnOpen ? 100001
                                : popupDropdownElse
                                ? 200000 + popupExpandedRow : popupExpandedRow,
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
}
