/*
 * Ships the whole quest journal state from server to client in one packet: unlocked tutorial keys,
 * quest items and quest entries, each list preceded by its count. Entry and Item are mutable
 * holders that the server fills in and decode rebuilds field by field. encode and decode walk the
 * same sequence: tutorials, then items, then entries, and inside each entry the reward rows, four
 * flags and values, and the objective rows. handle passes the three lists to ClientQuestLog.apply
 * on the client main thread.
 */
package com.quadavik.legendarynpc.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the full quest journal state.
 */
public class QuestLogDataPacket {

    /**
     * One quest as the journal shows it; the reward lists and the objective lists are parallel, so
     * index i in each of them describes the same reward or objective row.
     */
    public static class Entry {
        public String questId = "";
        public String name = "";
        public String category = "";
        public String description = "";
        public boolean completed = false;
        public int rewardXp = 0;
        /**
         * rewardItems sets how many reward rows encode writes; rewardCounts is read with get(i)
         * for each row, while the names, textures and claimed bits may be shorter and are padded
         * on the wire.
         */
        public final List<String> rewardItems = new ArrayList<>();
        public final List<Integer> rewardCounts = new ArrayList<>();
        /** Per reward: its display name and texture. */
        public final List<String> rewardNames = new ArrayList<>();
        public final List<String> rewardTextures = new ArrayList<>();
        /**
         * objectiveTexts sets how many objective rows encode writes; progress, targets and indices
         * are read with get(i) for each text, so they need at least as many entries.
         */
        public final List<String> objectiveTexts = new ArrayList<>();
        public final List<Integer> objectiveProgress = new ArrayList<>();
        public final List<Integer> objectiveTargets = new ArrayList<>();
        /** Original objective index for each row. */
        public final List<Integer> objectiveIndices = new ArrayList<>();
        /** Parallel to rewardItems: per-reward claimed bit. */
        public final List<Boolean> rewardClaimed = new ArrayList<>();
        public boolean xpClaimed = false;
        public boolean rewardsPending = false;
        public boolean read = false;
        public int completedAt = 0;
    }

    /** A quest item shown in the journal. */
    public static class Item {
        public String id = "";
        public String name = "";
        /**
         * Default used when the server sets no colour; it is sent with writeInt and read back with
         * readInt.
         */
        public int nameColor = 0xDDCEBF;
        public String description = "";
        public String texture = "icon.png";
        public int count = 1;
        public boolean rare = false;
    }

    public final List<Entry> entries;
    /** Unlocked tutorial page keys. */
    public final List<String> unlockedTutorials;
    public final List<Item> items;

    /**
     * Stores the caller's lists as given, without copying, so the caller must not change them
     * after constructing the packet.
     */
    public QuestLogDataPacket(List<Entry> entries, List<String> unlockedTutorials, List<Item> items) {
        this.entries = entries;
        this.unlockedTutorials = unlockedTutorials;
        this.items = items;
    }

    public static void encode(QuestLogDataPacket pkt, FriendlyByteBuf buf) {
        // Tutorials are written first, then items, then entries; decode reads the three blocks in
        // this order.
        buf.m_130130_(pkt.unlockedTutorials.size());
        for (String t : pkt.unlockedTutorials) buf.m_130070_(t);
        buf.m_130130_(pkt.items.size());
        for (Item qi : pkt.items) {
            buf.m_130070_(qi.id);
            buf.m_130070_(qi.name);
            buf.writeInt(qi.nameColor);
            // The 32767 argument for descriptions is repeated on the matching read in decode, and
            // both sides must keep the same value.
            buf.m_130072_(qi.description, 32767);
            buf.m_130070_(qi.texture);
            buf.m_130130_(qi.count);
            buf.writeBoolean(qi.rare);
        }
        buf.m_130130_(pkt.entries.size());
        for (Entry e : pkt.entries) {
            buf.m_130070_(e.questId);
            buf.m_130070_(e.name);
            buf.m_130070_(e.category);
            buf.m_130072_(e.description, 32767);
            buf.writeBoolean(e.completed);
            buf.m_130130_(e.rewardXp);
            buf.m_130130_(e.rewardItems.size());
            for (int i = 0; i < e.rewardItems.size(); i++) {
                buf.m_130070_(e.rewardItems.get(i));
                buf.m_130130_(e.rewardCounts.get(i));
                // A missing claimed bit is sent as false and a missing name or texture as "", so
                // every reward row carries five values; for example, 2 items with 1 claimed bit
                // send false for the second.
                buf.writeBoolean(i < e.rewardClaimed.size() && e.rewardClaimed.get(i));
                buf.m_130070_(i < e.rewardNames.size() ? e.rewardNames.get(i) : "");
                buf.m_130070_(i < e.rewardTextures.size() ? e.rewardTextures.get(i) : "");
            }
            // These four per-entry values sit between the reward rows and the objective rows, and
            // decode reads them at the same point.
            buf.writeBoolean(e.xpClaimed);
            buf.writeBoolean(e.rewardsPending);
            buf.writeBoolean(e.read);
            buf.m_130130_(e.completedAt);
            buf.m_130130_(e.objectiveTexts.size());
            for (int i = 0; i < e.objectiveTexts.size(); i++) {
                // The 1024 argument for objective texts is repeated on the matching read in
                // decode.
                buf.m_130072_(e.objectiveTexts.get(i), 1024);
                buf.m_130130_(e.objectiveProgress.get(i));
                buf.m_130130_(e.objectiveTargets.get(i));
                buf.m_130130_(e.objectiveIndices.get(i));
            }
        }
    }

    public static QuestLogDataPacket decode(FriendlyByteBuf buf) {
        // Each count read here sizes its list and bounds its loop, mirroring the counts that
        // encode writes.
        int tn = buf.m_130242_();
        List<String> unlocked = new ArrayList<>(tn);
        for (int i = 0; i < tn; i++) unlocked.add(buf.m_130277_());
        int in = buf.m_130242_();
        List<Item> items = new ArrayList<>(in);
        for (int i = 0; i < in; i++) {
            Item qi = new Item();
            qi.id = buf.m_130277_();
            qi.name = buf.m_130277_();
            qi.nameColor = buf.readInt();
            qi.description = buf.m_130136_(32767);
            qi.texture = buf.m_130277_();
            qi.count = buf.m_130242_();
            qi.rare = buf.readBoolean();
            items.add(qi);
        }
        int n = buf.m_130242_();
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Entry e = new Entry();
            e.questId = buf.m_130277_();
            e.name = buf.m_130277_();
            e.category = buf.m_130277_();
            e.description = buf.m_130136_(32767);
            e.completed = buf.readBoolean();
            e.rewardXp = buf.m_130242_();
            // All five reward lists are filled to the same length rn, so after encode's padding
            // the client-side lists are fully parallel.
            int rn = buf.m_130242_();
            for (int r = 0; r < rn; r++) {
                e.rewardItems.add(buf.m_130277_());
                e.rewardCounts.add(buf.m_130242_());
                e.rewardClaimed.add(buf.readBoolean());
                e.rewardNames.add(buf.m_130277_());
                e.rewardTextures.add(buf.m_130277_());
            }
            e.xpClaimed = buf.readBoolean();
            e.rewardsPending = buf.readBoolean();
            e.read = buf.readBoolean();
            e.completedAt = buf.m_130242_();
            // Objective rows come back as four parallel lists of length on, in the same per-row
            // order that encode writes them.
            int on = buf.m_130242_();
            for (int o = 0; o < on; o++) {
                e.objectiveTexts.add(buf.m_130136_(1024));
                e.objectiveProgress.add(buf.m_130242_());
                e.objectiveTargets.add(buf.m_130242_());
                e.objectiveIndices.add(buf.m_130242_());
            }
            entries.add(e);
        }
        return new QuestLogDataPacket(entries, unlocked, items);
    }

    public static void handle(QuestLogDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // All three decoded lists are passed to ClientQuestLog.apply on the main thread, only on
        // the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                com.quadavik.legendarynpc.client.ClientQuestLog.apply(pkt.entries, pkt.unlockedTutorials, pkt.items)));
        ctx.get().setPacketHandled(true);
    }
}
