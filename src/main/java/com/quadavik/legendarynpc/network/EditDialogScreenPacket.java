/*
 * Carries a full edit of one dialog screen to the server: the screen text, answers in display
 * order with their original indexes, and per-answer action, condition, marker and else JSON. It
 * also carries optional entry conditions, onOpen actions and a rename target. The chained
 * constructors fill omitted lists with empty lists and omitted strings with "". renameTo and
 * entityId are mutable fields set after construction. handle saves through setDialogScreen first;
 * entry conditions, onOpen and the rename are applied only after that save succeeds, and only a
 * successful rename sends the sender an OpenNpcEditorPacket.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Serverside -- writes one screen's text and answers (with actions) into dialogs.json. */
public class EditDialogScreenPacket {
    public final String definitionId;
    public final String screenId;
    public final String text;
    /** Original dialogs.json answer index per displayed answer. */
    public final List<Integer> answerOrigIndexes;
    /**
     * The size of answers sets how many records encode writes. The JSON and marker lists fall back
     * to defaults when shorter, but answerOrigIndexes has no fallback and must hold at least as
     * many entries.
     */
    public final List<String> answers;
    /** Per-answer JSON array of actions, parallel to answers. */
    public final List<String> actionJson;
    /** Per-answer JSON array of conditions, parallel to answers. */
    public final List<String> conditionJson;
    /** Per-answer editor layout marker, parallel to answers. */
    public final List<String> markers;
    /** Per-answer JSON array of else actions, parallel to answers. */
    public final List<String> elseJson;
    /** This screen's own entry (access) conditions JSON array, or empty to leave them untouched. */
    public final String entryConditionJson;
    /** This screen's onOpen actions as a JSON array, or empty to leave the JSON {@code onOpen} block untouched. */
    public final String onOpenJson;
    /** If non-blank and different from the screen id, rename this screen to this after saving. */
    public String renameTo = "";
    /** Entity id handed to the reopened editor after a rename. */
    public int entityId = -1;

    /**
     * Shortest form: actions and conditions default to empty lists, and both screen-level strings
     * to "", which handle treats as leave untouched.
     */
    public EditDialogScreenPacket(String definitionId, String screenId, String text,
                                  List<Integer> answerOrigIndexes, List<String> answers) {
        this(definitionId, screenId, text, answerOrigIndexes, answers, new ArrayList<>(), new ArrayList<>(), "", "");
    }

    /**
     * Adds per-answer actions; conditions still default to an empty list and both screen-level
     * strings to "".
     */
    public EditDialogScreenPacket(String definitionId, String screenId, String text,
                                  List<Integer> answerOrigIndexes, List<String> answers,
                                  List<String> actionJson) {
        this(definitionId, screenId, text, answerOrigIndexes, answers, actionJson,
                new ArrayList<>(), "", "");
    }

    /**
     * Adds per-answer conditions while entry conditions and onOpen stay "".
     */
    public EditDialogScreenPacket(String definitionId, String screenId, String text,
                                  List<Integer> answerOrigIndexes, List<String> answers,
                                  List<String> actionJson, List<String> conditionJson) {
        this(definitionId, screenId, text, answerOrigIndexes, answers, actionJson,
                conditionJson, "", "");
    }

    /**
     * Adds the screen-level entry conditions and onOpen JSON; markers default to an empty list.
     */
    public EditDialogScreenPacket(String definitionId, String screenId, String text,
                                  List<Integer> answerOrigIndexes, List<String> answers,
                                  List<String> actionJson, List<String> conditionJson,
                                  String entryConditionJson, String onOpenJson) {
        this(definitionId, screenId, text, answerOrigIndexes, answers, actionJson,
                conditionJson, entryConditionJson, onOpenJson, new ArrayList<>());
    }

    /**
     * Adds per-answer markers; else actions default to an empty list.
     */
    public EditDialogScreenPacket(String definitionId, String screenId, String text,
                                  List<Integer> answerOrigIndexes, List<String> answers,
                                  List<String> actionJson, List<String> conditionJson,
                                  String entryConditionJson, String onOpenJson,
                                  List<String> markers) {
        this(definitionId, screenId, text, answerOrigIndexes, answers, actionJson,
                conditionJson, entryConditionJson, onOpenJson, markers, new ArrayList<>());
    }

    /**
     * Assigns every list exactly as passed; nothing here copies the lists or checks that their
     * sizes match.
     */
    public EditDialogScreenPacket(String definitionId, String screenId, String text,
                                  List<Integer> answerOrigIndexes, List<String> answers,
                                  List<String> actionJson, List<String> conditionJson,
                                  String entryConditionJson, String onOpenJson,
                                  List<String> markers, List<String> elseJson) {
        this.definitionId = definitionId; this.screenId = screenId; this.text = text;
        this.answerOrigIndexes = answerOrigIndexes; this.answers = answers;
        this.actionJson = actionJson; this.conditionJson = conditionJson;
        this.entryConditionJson = entryConditionJson; this.onOpenJson = onOpenJson;
        this.markers = markers; this.elseJson = elseJson;
    }

    /**
     * Writes the fixed fields, then one record per answer, then the screen-level strings, renameTo
     * and entityId; decode must read them back in exactly this order.
     */
    public static void encode(EditDialogScreenPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.screenId);
        buf.m_130072_(pkt.text, 32767);
        // Each answer travels together with its actions, conditions, marker and else actions.
        buf.m_130130_(pkt.answers.size());
        for (int i = 0; i < pkt.answers.size(); i++) {
            // Original indexes are shifted up by one on the wire and decode subtracts it again;
            // e.g. -1 travels as 0 and 2 travels as 3.
            buf.m_130130_(pkt.answerOrigIndexes.get(i) + 1);
            buf.m_130072_(pkt.answers.get(i), 4096);
            // Missing per-answer entries are padded, "[]" for actions, conditions and else
            // actions, so a short or absent list still yields a complete record.
            buf.m_130072_(i < pkt.actionJson.size() ? pkt.actionJson.get(i) : "[]", 32767);
            buf.m_130072_(i < pkt.conditionJson.size() ? pkt.conditionJson.get(i) : "[]", 32767);
            // A missing or null marker is sent as ""; markers use the smallest cap in the record,
            // 64.
            buf.m_130072_(i < pkt.markers.size() && pkt.markers.get(i) != null
                    ? pkt.markers.get(i) : "", 64);
            buf.m_130072_(i < pkt.elseJson.size() ? pkt.elseJson.get(i) : "[]", 32767);
        }
        // Null screen-level strings are sent as "", which handle treats like empty: the stored
        // value is left untouched.
        buf.m_130072_(pkt.entryConditionJson == null ? "" : pkt.entryConditionJson, 32767);
        buf.m_130072_(pkt.onOpenJson == null ? "" : pkt.onOpenJson, 32767);
        buf.m_130072_(pkt.renameTo == null ? "" : pkt.renameTo, 64);
        buf.m_130130_(pkt.entityId);
    }

    /**
     * Rebuilds every parallel list with exactly n entries, so the defaults padded in by encode
     * become real entries here.
     */
    public static EditDialogScreenPacket decode(FriendlyByteBuf buf) {
        String defId = buf.m_130277_();
        String screenId = buf.m_130277_();
        String text = buf.m_130136_(32767);
        int n = buf.m_130242_();
        List<Integer> origIndexes = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        List<String> markers = new ArrayList<>();
        List<String> elses = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Subtracting 1 undoes the shift applied in encode.
            origIndexes.add(buf.m_130242_() - 1);
            answers.add(buf.m_130136_(4096));
            actions.add(buf.m_130136_(32767));
            conditions.add(buf.m_130136_(32767));
            markers.add(buf.m_130136_(64));
            elses.add(buf.m_130136_(32767));
        }
        String entryCondJson = buf.m_130136_(32767);
        String onOpenJson = buf.m_130136_(32767);
        EditDialogScreenPacket pkt = new EditDialogScreenPacket(defId, screenId, text, origIndexes,
                answers, actions, conditions, entryCondJson, onOpenJson, markers, elses);
        // renameTo and entityId are not constructor arguments, so they are set on the built
        // packet, in the same order encode wrote them.
        pkt.renameTo = buf.m_130136_(64);
        pkt.entityId = buf.m_130242_();
        return pkt;
    }

    public static void handle(EditDialogScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Only m_7500_() is checked here; the m_20310_(2) alternative that sibling packets
            // accept does not grant access.
            if (!sender.m_7500_()) {
                sender.m_5661_(
                        Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            // All parallel lists go to setDialogScreen together; if it returns false, nothing else
            // is written and only the failure message is shown.
            if (NpcDefinitionManager.setDialogScreen(pkt.definitionId, pkt.screenId,
                    pkt.text, pkt.answerOrigIndexes, pkt.answers, pkt.actionJson,
                    pkt.conditionJson, pkt.markers, pkt.elseJson)) {
                // Empty entry conditions or onOpen leave the stored ones untouched.
                if (pkt.entryConditionJson != null && !pkt.entryConditionJson.isEmpty()) {
                    NpcDefinitionManager.setEntryConditions(pkt.definitionId, pkt.screenId, pkt.entryConditionJson);
                }
                if (pkt.onOpenJson != null && !pkt.onOpenJson.isEmpty()) {
                    NpcDefinitionManager.setScreenOnOpen(pkt.definitionId, pkt.screenId, pkt.onOpenJson);
                }
                sender.m_5661_(
                        Component.m_237113_("Saved dialog '" + pkt.screenId + "'"), true);
                // After a successful rename, reopen the editor so it shows the new screen id.
                boolean renamed = false;
                // A rename is tried only when renameTo is non-blank and differs from screenId. It
                // runs after the save and the screen-level writes, so each of those still
                // addresses the old screenId.
                if (pkt.renameTo != null && !pkt.renameTo.isBlank()
                        && !pkt.renameTo.equals(pkt.screenId)) {
                    if (NpcDefinitionManager.renameDialogScreen(pkt.definitionId, pkt.screenId, pkt.renameTo)) {
                        renamed = true;
                    } else {
                        // The save above is kept even when the rename fails; only this message
                        // reports the failure.
                        sender.m_5661_(Component.m_237113_(
                                        "Could not rename '" + pkt.screenId + "' to '" + pkt.renameTo
                                                + "': the name is taken or invalid"), false);
                    }
                }
                // Without a rename no editor packet is sent; entityId is forwarded as received,
                // which is -1 when the client never set it.
                if (renamed) {
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                            new OpenNpcEditorPacket(pkt.entityId, pkt.definitionId, pkt.definitionId,
                                    NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                                    NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                                    NpcDefinitionManager.ids(), false, true));
                }
            } else {
                sender.m_5661_(Component.m_237113_(
                        "Could not save dialog '" + pkt.screenId + "'"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
