/*
 * Carries what the client needs to open the NPC editor: the entity and definition ids, two raw
 * json texts, the preset ids with one category per preset, and two flags that pick the opening
 * tab. The two shorter constructors fill in defaults and delegate to the full one, which copies
 * both lists. encode and decode must write and read the fields in exactly the same order. handle
 * defers opening the editor to the main thread and runs it only on the client.
 */
package com.quadavik.legendarynpc.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client. Tells the client to open the NPC editor for the given NPC:
 * its entity id, its definition id, and the raw json of its npc and dialog
 * definitions.
 */
public class OpenNpcEditorPacket {

    public final int entityId;
    public final String definitionId;
    public final String editingId;
    public final String rawJson;
    public final String rawDialogJson;
    /**
     * The constructor copies this from the caller's collection, so later changes to that
     * collection do not reach the packet; its order decides which category lines up with which
     * preset.
     */
    public final List<String> presets;
    /**
     * Index-aligned with presets: entry i is the category sent for preset i.
     */
    public final List<String> presetCategories;
    public final boolean openProperties;
    /** When true the editor opens on the NPC's Dialogs tab. */
    public final boolean openDialogs;

    /**
     * Keeps the seven-argument call shape: openDialogs defaults to false, and the categories are
     * derived from the presets.
     */
    public OpenNpcEditorPacket(int entityId, String definitionId, String editingId,
                               String rawJson, String rawDialogJson, Collection<String> presets,
                               boolean openProperties) {
        this(entityId, definitionId, editingId, rawJson, rawDialogJson, presets, openProperties, false);
    }

    public OpenNpcEditorPacket(int entityId, String definitionId, String editingId,
                               String rawJson, String rawDialogJson, Collection<String> presets,
                               boolean openProperties, boolean openDialogs) {
        // The categories come from NpcDefinitionManager.categoriesOf applied to the same presets
        // collection, before the full constructor copies it.
        this(entityId, definitionId, editingId, rawJson, rawDialogJson, presets,
                com.quadavik.legendarynpc.config.NpcDefinitionManager.categoriesOf(presets),
                openProperties, openDialogs);
    }

    public OpenNpcEditorPacket(int entityId, String definitionId, String editingId,
                               String rawJson, String rawDialogJson, Collection<String> presets,
                               List<String> presetCategories, boolean openProperties,
                               boolean openDialogs) {
        this.entityId = entityId;
        this.presetCategories = new ArrayList<>(presetCategories);
        this.definitionId = definitionId;
        this.editingId = editingId;
        this.rawJson = rawJson;
        this.rawDialogJson = rawDialogJson;
        this.presets = new ArrayList<>(presets);
        this.openProperties = openProperties;
        this.openDialogs = openDialogs;
    }

    public static void encode(OpenNpcEditorPacket pkt, FriendlyByteBuf buf) {
        // The order of these writes is the wire format, and decode reads in the same sequence, so
        // any write that is added, removed or moved needs the matching change there.
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.editingId);
        // The 262144 argument is repeated on the matching reads in decode, for both json strings,
        // and the two sides must keep the same value.
        buf.m_130072_(pkt.rawJson, 262144);
        buf.m_130072_(pkt.rawDialogJson, 262144);
        // One count serves both lists that follow: all the preset ids first, then one category
        // string per preset.
        buf.m_130130_(pkt.presets.size());
        for (String p : pkt.presets) buf.m_130070_(p);
        for (int i = 0; i < pkt.presets.size(); i++) {
            // Pads with an empty string when presetCategories is shorter than presets and drops
            // any categories past presets.size(); for example, 3 presets with 2 categories send
            // both categories and then "".
            buf.m_130070_(i < pkt.presetCategories.size() ? pkt.presetCategories.get(i) : "");
        }
        buf.writeBoolean(pkt.openProperties);
        buf.writeBoolean(pkt.openDialogs);
    }

    public static OpenNpcEditorPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        String definitionId = buf.m_130277_();
        String editingId = buf.m_130277_();
        String rawJson = buf.m_130136_(262144);
        String rawDialogJson = buf.m_130136_(262144);
        // n bounds both the preset loop and the category loop, matching the single count that
        // encode writes.
        int n = buf.m_130242_();
        List<String> presets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) presets.add(buf.m_130277_());
        List<String> categories = new ArrayList<>(n);
        for (int i = 0; i < n; i++) categories.add(buf.m_130277_());
        boolean openProperties = buf.readBoolean();
        boolean openDialogs = buf.readBoolean();
        return new OpenNpcEditorPacket(entityId, definitionId, editingId, rawJson, rawDialogJson,
                presets, categories, openProperties, openDialogs);
    }

    public static void handle(OpenNpcEditorPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the open onto the main thread, and unsafeRunWhenOn(Dist.CLIENT, ...)
        // invokes the nested supplier only on the client dist, so the editor class is referenced
        // only there.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> com.quadavik.legendarynpc.client.ClientEditorHandler.open(pkt)));
        // This is set at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
