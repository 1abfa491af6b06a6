package com.quadavik.legendarynpc.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class NpcEditorScreen extends Screen {

    // ── Answer-editing popup ──────────────────────────────────────────

    private final GraphLayout graph = new GraphLayout();

    // binds a param box to a field of an action or condition; row 100000 = entry
    // conditions, 100001 = on-open actions, 200000 + answer = else actions
    private record ParamBind(int row, int index, boolean condition, String field, boolean delay) {}
    /**
     * baseY is the y the widget was laid out at; bind is set only for boxes whose text is written
     * back into an action or condition.
     */
    private record PopupRow(AbstractWidget widget, int baseY, ParamBind bind, String helpParam, String helpType) {}
    private String popupNode = null;          // node shown in the popup
    private MultiLineEditBox popupTextBox;
    private final java.util.List<EditBox> popupAnswerBoxes = new java.util.ArrayList<>();
    // the original answer-list index behind each answer row, parallel to popupAnswerBoxes
    private final java.util.List<Integer> popupAnswerOrig = new java.util.ArrayList<>();
    /**
     * Answer boxes, marker, gear and remove buttons each get one entry per answer row, in row
     * order.
     */
    private final java.util.List<net.minecraft.client.gui.components.Button> popupRemoveButtons = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.client.gui.components.Button> popupActionButtons = new java.util.ArrayList<>();
    private net.minecraft.client.gui.components.Button popupAddButton;
    private int popupExpandedRow = -1;       // answer row whose actions are expanded, -1 = none
    private int popupDropdownAction = -1;    // action row showing a field dropdown, -1 = none
    private final java.util.List<com.google.gson.JsonArray> popupActions = new java.util.ArrayList<>();
    /**
     * One marker per answer row, padded with "" to the answer count on each build.
     */
    private final java.util.List<String> popupMarkers = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.client.gui.components.Button> popupMarkerButtons = new java.util.ArrayList<>();
    // per answer row: conditions + else actions
    private final java.util.List<com.google.gson.JsonArray> popupConditions = new java.util.ArrayList<>();
    private final java.util.List<com.google.gson.JsonArray> popupElse = new java.util.ArrayList<>();
    /**
     * These flags tell which list the open dropdown's index refers to: else, entry conditions or
     * on-open actions.
     */
    private boolean popupDropdownElse = false;
    // conditions gating when this entry node can be picked
    private com.google.gson.JsonArray popupEntryConditions = new com.google.gson.JsonArray();
    private boolean popupDropdownEntry = false;
    // y where the Answers header row sits (set each build)
    private int popupAnswersHeaderBaseY = -1;
    // actions that fire when this node is displayed
    private com.google.gson.JsonArray popupOnOpenActions = new com.google.gson.JsonArray();
    private boolean popupDropdownOnOpen = false;
    private int popupDropdownKind = 0;       // dropdown kinds: 0 action, 1 condition
    private final java.util.List<PopupRow> popupRows = new java.util.ArrayList<>();
    // screen/weight boxes of open_random actions, for syncing back
    private final java.util.List<ScreenBox> popupScreenBoxes = new java.util.ArrayList<>();
    /**
     * One box per screen or weight of an open_random action; boxes with the same row, index and
     * slot form one screens entry, weight marking the weight half.
     */
    private record ScreenBox(net.minecraft.client.gui.components.EditBox box, int row, int index, int slot, boolean weight) {}
    private final java.util.List<net.minecraft.client.gui.components.Button> popupActionRowButtons = new java.util.ArrayList<>();
    /**
     * Ties an action at the given row and index to the button that shows its type.
     */
    private record ActionHandle(int row, int index, net.minecraft.client.gui.components.Button anchor) {}
    private final java.util.List<ActionHandle> popupActionHandles = new java.util.ArrayList<>();
    private int popupContentHeight = 0;      // exact height of the built content
    /**
     * The answer texts as passed to the latest build.
     */
    private final java.util.List<String> popupTexts = new java.util.ArrayList<>();
    private net.minecraft.client.gui.components.Button popupSaveButton;
    private net.minecraft.client.gui.components.Button popupCancelButton;
    private boolean popupTextPreview = false;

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
                        (net.minecraft.client.gui.components.Button) m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(
                                condText("entry if " + (neg ? "not " : "") + ctype),
                                b -> { boolean wasOpen = popupDropdownAction == cri && popupDropdownKind == 1 && popupDropdownEntry;
                                       popupDropdownKind = 1; popupDropdownEntry = true; popupDropdownOnOpen = false;
                                       popupDropdownAction = wasOpen ? -1 : cri; })
                        .m_252987_(x + 30, ay, 96, 16).m_253136_());
                popupActionRowButtons.add(cb); popupAdd(cb, ay);
                net.minecraft.client.gui.components.Button notb =
                        (net.minecraft.client.gui.components.Button) m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(negateText(neg),
                                b -> toggleConditionNegate(100000, cri))
                        .m_252987_(x + 130, ay, 30, 16).m_253136_());
                notb.m_257544_(net.minecraft.client.gui.components.Tooltip
                        .m_257550_(Component.m_237113_("Invert this condition")));
                popupActionRowButtons.add(notb); popupAdd(notb, ay);
                net.minecraft.client.gui.components.Button cr =
                        (net.minecraft.client.gui.components.Button) m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(Component.m_237113_("x"),
                                b -> removeCondition(100000, cri))
                        .m_252987_(x + 330 - 26, ay, 16, 16).m_253136_());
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
                                    (net.minecraft.client.gui.components.Button) m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                            b -> openValuePicker(100000, oc, op, true, ol))
                                    .m_252987_(x + 30, ay, optionButtonWidth(cparams[cpp], opt), 14).m_253136_());
                            popupActionRowButtons.add(pb); popupAdd(pb, ay, cparams[cpp], ctype);
                        } else {
                            net.minecraft.client.gui.components.Button cyc =
                                    (net.minecraft.client.gui.components.Button) m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                            b -> cycleFieldOption(100000, oc, op, true, ol))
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
                        popupAddParam(cb2, ay, 100000, ci, true, cparams[cpp], false, ctype);
                        ay += 16;
                    }
                }
            }
            net.minecraft.client.gui.components.Button addc =
                    (net.minecraft.client.gui.components.Button) m_142416_(
                    net.minecraft.client.gui.components.Button.m_253074_(condText("+ entry condition"),
                            b -> addCondition(100000))
                    .m_252987_(x + 30, ay, 110, 16).m_253136_());
            popupActionRowButtons.add(addc); popupAdd(addc, ay, "entry", "__entry__"); ay += 20;
        }


        // ── on-open actions - fire when this node is displayed ────────────
        {
            // Sentinel row for on-open actions, kept apart from answer indexes and the 200000 else
            // range.
            final int openRow = 100001;
            for (int oi = 0; oi < popupOnOpenActions.size(); oi++) {
                JsonObject oa = popupOnOpenActions.get(oi).isJsonObject()
                        ? popupOnOpenActions.get(oi).getAsJsonObject() : new JsonObject();
                String otype = str(oa, "type", "?");
                final int oai = oi;
                net.minecraft.client.gui.components.Button tb =
                        (net.minecraft.client.gui.components.Button) m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(
                                actionText("on open " + otype),
                                b -> { boolean wasOpen = popupDropdownAction == oai && popupDropdownKind == 0 && popupDropdownOnOpen;
                                       popupDropdownKind = 0; popupDropdownOnOpen = true;
                                       popupDropdownEntry = false; popupDropdownElse = false;
                                       popupDropdownAction = wasOpen ? -1 : oai; })
                        .m_252987_(x + 30, ay, 96, 16).m_253136_());
                popupActionRowButtons.add(tb); popupAdd(tb, ay);
                net.minecraft.client.gui.components.Button del =
                        (net.minecraft.client.gui.components.Button) m_142416_(
                        net.minecraft.client.gui.components.Button.m_253074_(Component.m_237113_("x"),
                                b -> removeAction(openRow, oai))
                        .m_252987_(x + 330 - 26, ay, 16, 16).m_253136_());
                popupActionRowButtons.add(del); popupAdd(del, ay);
                // Links this on-open action's index to its type button.
                popupActionHandles.add(new ActionHandle(openRow, oai, tb));

                // inactive "timer" label followed by the delay box
                net.minecraft.client.gui.components.Button delayHere =
                        (net.minecraft.client.gui.components.Button) m_142416_(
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
                                    (net.minecraft.client.gui.components.Button) m_142416_(
                                    net.minecraft.client.gui.components.Button.m_253074_(actionText(oparams[opi] + ": " + cur),
                                            b -> openValuePicker(oRow, oIdx, oPar, false, oOpt))
                                    .m_252987_(x + 30, ay, optionButtonWidth(oparams[opi], opt), 14).m_253136_());
                            popupActionRowButtons.add(pb); popupAdd(pb, ay, oparams[opi], otype);
                        } else {
                            net.minecraft.client.gui.components.Button cyc =
                                    (net.minecraft.client.gui.components.Button) m_142416_(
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
                    (net.minecraft.client.gui.components.Button) m_142416_(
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
            Button mk = (Button) m_142416_(new MarkerButton(x + 330 - 72, ay - 1, ar, b -> cycleAnswerMarker(ar)));
            popupMarkerButtons.add(mk); popupAdd(mk, ay - 1);
            Button gear = (Button) m_142416_(Button.m_253074_(Component.m_237113_("\u2699"),
                    b -> toggleActionEditor(ar)).m_252987_(x + 330 - 48, ay, 18, 18).m_253136_());
            popupActionButtons.add(gear); popupAdd(gear, ay);
            Button rm = (Button) m_142416_(Button.m_253074_(Component.m_237113_("x"),
                    b -> removePopupAnswer(ar)).m_252987_(x + 330 - 26, ay, 18, 18).m_253136_());
            popupRemoveButtons.add(rm); popupAdd(rm, ay);
            ay += 22;
            if (popupExpandedRow == ai) {
                // An answer with no stored action list is shown with an empty one.
                JsonArray aacts = ai < popupActions.size() ? popupActions.get(ai) : new JsonArray();
                ay = renderActionRows(aacts, ar, x, ay, false);
                // else actions live at row 200000 + answer index
                JsonArray aelse = ai < popupElse.size() ? popupElse.get(ai) : new JsonArray();
                // Else actions use row 200000 plus the answer index, e.g. answer 3 maps to 200003.
                ay = renderActionRows(aelse, 200000 + ai, x, ay, true);
                JsonArray aconds = ai < popupConditions.size() ? popupConditions.get(ai) : new JsonArray();
                for (int ci = 0; ci < aconds.size(); ci++) {
                    JsonObject cond = aconds.get(ci).isJsonObject() ? aconds.get(ci).getAsJsonObject() : new JsonObject();
                    String ctype = str(cond, "type", "?");
                    final int cri = ci;
                    final boolean neg = isNegated(cond);
                    Button cb = (Button) m_142416_(Button.m_253074_(condText((neg ? "if not " : "if ") + ctype),
                            b -> { boolean wasOpen = popupDropdownAction == cri && popupDropdownKind == 1;
                                   popupDropdownKind = 1; popupDropdownEntry = false; popupDropdownOnOpen = false;
                                   popupDropdownAction = wasOpen ? -1 : cri; })
                            .m_252987_(x + 30, ay, 96, 16).m_253136_());
                    popupActionRowButtons.add(cb); popupAdd(cb, ay);
                    Button notb = (Button) m_142416_(Button.m_253074_(negateText(neg),
                            b -> toggleConditionNegate(ar, cri)).m_252987_(x + 130, ay, 30, 16).m_253136_());
                    notb.m_257544_(Tooltip.m_257550_(Component.m_237113_("Invert this condition")));
                    popupActionRowButtons.add(notb); popupAdd(notb, ay);
                    Button cr = (Button) m_142416_(Button.m_253074_(Component.m_237113_("x"),
                            b -> removeCondition(ar, cri)).m_252987_(x + 330 - 26, ay, 16, 16).m_253136_());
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
                                Button pb = (Button) m_142416_(Button.m_253074_(condText(cparams[cpp] + ": " + cur),
                                        b -> openValuePicker(orw, oc, op, true, ol))
                                        .m_252987_(x + 30, ay, optionButtonWidth(cparams[cpp], opt), 14).m_253136_());
                                popupActionRowButtons.add(pb); popupAdd(pb, ay, cparams[cpp], ctype);
                            } else {
                                Button cyc = (Button) m_142416_(Button.m_253074_(condText(cparams[cpp] + ": " + cur),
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
                Button adda = (Button) m_142416_(Button.m_253074_(actionText("+ action"), b -> addAction(ar))
                        .m_252987_(x + 30, ay, 60, 16).m_253136_());
                popupActionRowButtons.add(adda); popupAdd(adda, ay);
                Button addc = (Button) m_142416_(Button.m_253074_(condText("+ condition"), b -> addCondition(ar))
                        .m_252987_(x + 94, ay, 74, 16).m_253136_());
                popupActionRowButtons.add(addc); popupAdd(addc, ay);
                final int elseRow = 200000 + ai;
                Button adde = (Button) m_142416_(Button.m_253074_(elseText("+ else"), b -> addAction(elseRow))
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
        popupAddButton = (net.minecraft.client.gui.components.Button) m_142416_(
        net.minecraft.client.gui.components.Button.m_253074_(
                        Component.m_237113_("Add new answer"),
                        b -> addPopupAnswer())
                        .m_252987_(x + 8, y + h - 52, 314, 18).m_253136_());
        // a silent node cannot get answers
        popupAddButton.f_93623_ = !silentNode;
        popupSaveButton = (net.minecraft.client.gui.components.Button) m_142416_(Button.m_253074_(
                        Component.m_237113_("Save"), b -> saveEditPopup())
                        .m_252987_(x + 8, y + h - 26, 70, 20).m_253136_());
        popupCancelButton = (net.minecraft.client.gui.components.Button) m_142416_(Button.m_253074_(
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
            // Other fields are not trimmed; text that looks like a whole number is stored as a
            // JSON number, e.g. "-12" becomes -12 while "12a" stays a string, and empty text
            // removes the field.
            String v = box.m_94155_();
            if (v.isEmpty()) obj.remove(b.field());
            else if (v.matches("-?\\d+")) obj.addProperty(b.field(), Integer.parseInt(v));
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
}
