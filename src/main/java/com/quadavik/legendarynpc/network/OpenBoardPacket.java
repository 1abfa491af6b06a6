/*
 * Serializes a trade board snapshot (title, message, colour, level and experience figures plus a
 * list of trade rows) into a buffer and rebuilds it on the receiving side, where the client
 * handler opens the board from the decoded object. encode writes the header fields, then a trade
 * count, then for each trade a count-prefixed cost list followed by the result and the row's flags
 * and numbers; decode reads the same sequence back. The two methods share no state and stay
 * compatible only because their field order matches item for item.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientBoardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: opens the trade board panel.
 */
public class OpenBoardPacket {

    /** One trade row. The short constructor leaves {@code stockLeft} and
     *  {@code stockMax} at 0. */
    public static class TradeView {
        /**
         * Cost stacks. encode calls size() on this list and on trades, so neither may be null; an
         * empty list goes out as a count of 0.
         */
        public List<ItemStack> cost;
        public ItemStack result;
        public boolean locked;
        public boolean soldOut;
        public int unlockLevel;
        public int xp;
        public float stock;
        public int stockLeft;
        public int stockMax;

        /**
         * Delegates to the full constructor. Both constructors store the lists and stacks as
         * given, without copying them.
         */
        public TradeView(List<ItemStack> cost, ItemStack result, boolean locked,
                         boolean soldOut, int unlockLevel, int xp, float stock) {
            this(cost, result, locked, soldOut, unlockLevel, xp, stock, 0, 0);
        }

        public TradeView(List<ItemStack> cost, ItemStack result, boolean locked,
                         boolean soldOut, int unlockLevel, int xp, float stock,
                         int stockLeft, int stockMax) {
            this.cost = cost;
            this.result = result;
            this.locked = locked;
            this.soldOut = soldOut;
            this.unlockLevel = unlockLevel;
            this.xp = xp;
            this.stock = stock;
            this.stockLeft = stockLeft;
            this.stockMax = stockMax;
        }
    }

    public final String definitionId;
    public final String title;
    public final String message;
    /** Sent as "red" when null. */
    public final String color;
    public final boolean leveled;
    public final int merchantLevel;
    public final float xpProgress;
    public final boolean maxedOut;
    public final int maxLevel;
    public final int xpCurrent;
    public final int xpNeeded;
    public final int xpGained;
    public final int daysUntilReset;
    /**
     * Rows in the order they are written and read back; decode rebuilds them into an ArrayList
     * sized by the transmitted count.
     */
    public final List<TradeView> trades;

    public OpenBoardPacket(String definitionId, String title, String message,
                           String color, boolean leveled, int merchantLevel, float xpProgress,
                           boolean maxedOut, int maxLevel, int xpCurrent, int xpNeeded,
                           int xpGained, int daysUntilReset, List<TradeView> trades) {
        this.definitionId = definitionId;
        this.title = title;
        this.message = message;
        this.color = color;
        this.leveled = leveled;
        this.merchantLevel = merchantLevel;
        this.xpProgress = xpProgress;
        this.maxedOut = maxedOut;
        this.maxLevel = maxLevel;
        this.xpCurrent = xpCurrent;
        this.xpNeeded = xpNeeded;
        this.xpGained = xpGained;
        this.daysUntilReset = daysUntilReset;
        this.trades = trades;
    }

    public static void encode(OpenBoardPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.title);
        buf.m_130070_(pkt.message);
        buf.m_130070_(pkt.color != null ? pkt.color : "red");
        buf.writeBoolean(pkt.leveled);
        buf.m_130130_(pkt.merchantLevel);
        buf.writeFloat(pkt.xpProgress);
        buf.writeBoolean(pkt.maxedOut);
        buf.m_130130_(pkt.maxLevel);
        buf.m_130130_(pkt.xpCurrent);
        buf.m_130130_(pkt.xpNeeded);
        buf.m_130130_(pkt.xpGained);
        buf.m_130130_(pkt.daysUntilReset);
        // Layout per trade: cost count, each cost stack followed by its count, the result stack
        // and its count, then locked, soldOut, unlockLevel, xp, stock, stockLeft and stockMax. For
        // example, a trade costing two stacks emits the count 2, then stack, count, stack, count,
        // before its result.
        buf.m_130130_(pkt.trades.size());
        for (TradeView t : pkt.trades) {
            buf.m_130130_(t.cost.size());
            for (ItemStack s : t.cost) {
                // The count is also written as a varInt so it round-trips exactly.
                buf.m_130055_(s);
                buf.m_130130_(s.m_41613_());
            }
            // The result stack gets the same stack-then-count treatment as the cost stacks, and
            // decode mirrors it at the matching position.
            buf.m_130055_(t.result);
            buf.m_130130_(t.result.m_41613_());
            buf.writeBoolean(t.locked);
            buf.writeBoolean(t.soldOut);
            buf.m_130130_(t.unlockLevel);
            buf.m_130130_(t.xp);
            buf.writeFloat(t.stock);
            buf.m_130130_(t.stockLeft);
            buf.m_130130_(t.stockMax);
        }
    }

    /**
     * Reads fields strictly in encode's order; adding, removing or reordering a field on one side
     * without the other shifts every later read and garbles the rest of the packet.
     */
    public static OpenBoardPacket decode(FriendlyByteBuf buf) {
        String definitionId = buf.m_130277_();
        String title = buf.m_130277_();
        String message = buf.m_130277_();
        // Never null after a round trip, since encode writes "red" in place of a null colour.
        String color = buf.m_130277_();
        boolean leveled = buf.readBoolean();
        int level = buf.m_130242_();
        float xpProgress = buf.readFloat();
        boolean maxedOut = buf.readBoolean();
        int maxLevel = buf.m_130242_();
        int xpCurrent = buf.m_130242_();
        int xpNeeded = buf.m_130242_();
        int xpGained = buf.m_130242_();
        int daysUntilReset = buf.m_130242_();
        int n = buf.m_130242_();
        List<TradeView> trades = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int cn = buf.m_130242_();
            List<ItemStack> cost = new ArrayList<>(cn);
            for (int c = 0; c < cn; c++) {
                ItemStack s = buf.m_130267_();
                // Overwrites the decoded stack's count with the separately sent value, so the
                // sender's count arrives unchanged.
                s.m_41764_(buf.m_130242_());
                cost.add(s);
            }
            ItemStack result = buf.m_130267_();
            result.m_41764_(buf.m_130242_());
            boolean locked = buf.readBoolean();
            boolean soldOut = buf.readBoolean();
            int unlockLevel = buf.m_130242_();
            int xp = buf.m_130242_();
            float stock = buf.readFloat();
            int stockLeft = buf.m_130242_();
            int stockMax = buf.m_130242_();
            trades.add(new TradeView(cost, result, locked, soldOut, unlockLevel, xp, stock,
                    stockLeft, stockMax));
        }
        return new OpenBoardPacket(definitionId, title, message, color, leveled, level,
                xpProgress, maxedOut, maxLevel, xpCurrent, xpNeeded, xpGained, daysUntilReset,
                trades);
    }

    /**
     * Queues the work for the main thread. DistExecutor runs ClientBoardHandler.open only on the
     * physical client, so on a dedicated server the packet is marked handled and otherwise
     * ignored.
     */
    public static void handle(OpenBoardPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBoardHandler.open(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
