// Stand-in for the game's SimpleChannel.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loops back in the one process: send encodes the message into a buffer and queues it; the game
 * delivers the queue (deliverPending) each tick: decode, then handle on the receiving side.
 */
public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private record Pending(SimpleChannel channel, Message<?> message, FriendlyByteBuf buf, boolean toServer, ServerPlayer player) {}

    private static final Deque<Pending> PENDING = new ArrayDeque<>();

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new TreeMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byType.put(messageType, m);
        byIndex.put(index, m);
    }

    public ResourceLocation getName() {
        return name;
    }

    /** The registered message classes by index, for the game's start-up listing. */
    public Map<Integer, Class<?>> messages() {
        Map<Integer, Class<?>> out = new LinkedHashMap<>();
        byIndex.forEach((i, m) -> out.put(i, m.type));
        return out;
    }

    public <M> void sendToServer(M message) {
        send(PacketDistributor.SERVER.noArg(), message);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        List<ServerPlayer> players = connectedPlayers();
        switch (target.kind) {
            case SERVER -> {
                // In this stub, a message to the server is handled as if the first connected
                // player sent it, and it is dropped when no player is connected. Forge's client
                // sends it over its own connection to the server.
                if (!players.isEmpty()) queue(message, true, players.get(0));
            }
            case PLAYER -> {
                Object p = target.input.get();
                if (p instanceof ServerPlayer sp && players.contains(sp)) queue(message, false, sp);
            }
            case ALL -> {
                for (ServerPlayer sp : players) queue(message, false, sp);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void queue(M message, boolean toServer, ServerPlayer player) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.id); // the index goes first on the wire; the receiver picks the class by it
        m.encoder.accept(message, buf);
        PENDING.add(new Pending(this, m, buf, toServer, player));
    }

    private static List<ServerPlayer> connectedPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.m_6846_().m_11314_();
    }

    /** Delivers queued messages (and those their handlers send) in order; returns how many. */
    public static int deliverPending() {
        int n = 0;
        while (!PENDING.isEmpty() && n < 100000) {
            Pending p = PENDING.poll();
            n++;
            try {
                // Handling waits until deliverPending runs and happens in this same process. In
                // Forge, the message crosses a network connection to the other side.
                p.channel.handle(p.channel.byIndex.get((int) p.buf.readUnsignedByte()), p.buf, p.toServer ? p.player : null);
            } catch (RuntimeException e) {
                System.out.println("[error] packet " + p.message.type.getSimpleName() + ": " + e);
                e.printStackTrace();
            }
        }
        return n;
    }

    public static void clearPending() {
        PENDING.clear();
    }

    private <M> void handle(Message<M> m, FriendlyByteBuf buf, ServerPlayer sender) {
        // The game's server refuses a client's payload of more than 32767 bytes.
        if (sender != null && buf.writerIndex() > 32767) throw new IllegalArgumentException("Payload may not be larger than 32767 bytes");
        M decoded = m.decoder.apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(sender);
        m.handler.accept(decoded, () -> ctx);
    }
}
