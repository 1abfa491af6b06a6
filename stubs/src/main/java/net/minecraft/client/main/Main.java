// Stand-in for the game's Main.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The stand-in game: loads the mod, runs the integrated server and the client in one thread, and
 * takes the player's input one line at a time from standard input (see the README).
 */
public class Main {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    // Classes whose static initialisers register the vanilla entries the mod names.
    private static final String[] VANILLA_HOLDERS = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
        "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.entity.EntityType",
        "net.minecraft.sounds.SoundEvents", "net.minecraft.world.entity.ai.attributes.Attributes",
    };

    private final Path gameDir;
    private final PrintStream out;
    private IEventBus modBus;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private CompoundTag savedPlayer;
    private Minecraft mc;
    private boolean running;

    private Main(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public static void main(String[] args) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Unlike the game's Main, which opens a window and runs its own loop, this one takes
        // commands from standard input and exits with run's result.
        System.exit(run(args, in, System.out));
    }

    /**
     * Runs one game: start, then one input line at a time until `quit` or the end of the input.
     * Everything printed (also by the stand-in's other classes) goes to out. Returns 0.
     */
    public static int run(String[] args, BufferedReader in, PrintStream out) {
        Path dir = Paths.get(".");
        // Only --gameDir is read; every other argument the game's launcher passes, such as
        // --username or --version, is ignored here. A trailing --gameDir with no value is skipped
        // by the loop bound.
        for (int i = 0; i < args.length - 1; i++) if (args[i].equals("--gameDir")) dir = Paths.get(args[i + 1]);
        PrintStream oldOut = System.out;
        System.setOut(out);
        try {
            Main game = new Main(dir.toAbsolutePath().normalize(), out);
            game.start();
            String line;
            while (game.running && (line = in.readLine()) != null) game.input(line);
            if (game.running) game.stop();
            return 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            out.flush();
            System.setOut(oldOut);
        }
    }

    // ---- start ----

    private void start() throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        resetStatics();
        for (String holder : VANILLA_HOLDERS) {
            try {
                Class.forName(holder, true, Main.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not part of the stand-in
            }
        }
        List<Class<?>> mods = new ArrayList<>();
        // Mods are found by searching the class path for the annotation, so no mods.toml is
        // needed, unlike Forge, which loads a mod only from a file that declares it there.
        for (Class<?> c : scanClasspath()) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Every subscriber class is registered whatever sides it names, whereas Forge's loader
            // registers a subscriber only when the running dist is among its sides.
            if (sub != null) (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            if (c.isAnnotationPresent(Mod.class)) mods.add(c);
        }
        for (Class<?> c : mods) {
            try {
                c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not construct mod " + c.getName(), e.getCause() != null ? e.getCause() : e);
            }
            out.println("[game] mod " + c.getAnnotation(Mod.class).value() + " loaded");
        }
        fireModBus();
        startServer();
        loadWorld(gameDir.resolve("world.snbt"));
        login();
        running = true;
    }

    /** Fresh buses, contexts and queues, so a second run in one JVM starts clean. */
    private void resetStatics() {
        FMLPaths.setGameDir(gameDir);
        ((EventBus) MinecraftForge.EVENT_BUS).clear();
        modBus = new EventBus();
        FMLJavaModLoadingContext.setModEventBus(modBus);
        ModLoadingContext.get().reset("legendarynpc");
        SimpleChannel.clearPending();
        NetworkRegistry.channels().clear();
        Entity.resetIds();
        ServerLifecycleHooks.setCurrentServer(null);
        Minecraft.reset();
    }

    /** Registries in the game's order, then the setup events the mod may listen for. */
    private void fireModBus() {
        List<IForgeRegistry<?>> order = new ArrayList<>(List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS,
                ForgeRegistries.BLOCK_ENTITY_TYPES, ForgeRegistries.ENTITY_TYPES, ForgeRegistries.SOUND_EVENTS,
                ForgeRegistries.byKey(Registries.f_279569_)));
        for (ForgeRegistry<?> r : ForgeRegistries.all()) if (!order.contains(r)) order.add(r);
        for (IForgeRegistry<?> r : order) modBus.post(new RegisterEvent(r));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        modBus.post(new ModelEvent.RegisterAdditional());
        // What the loading registered, as the game's log would tell.
        for (ModConfig c : ModLoadingContext.get().configs()) out.println("[game] config " + c.getType() + " " + c.getFileName());
        for (SimpleChannel ch : NetworkRegistry.channels()) {
            List<String> ids = new ArrayList<>();
            ch.messages().forEach((i, type) -> ids.add(i + " " + type.getSimpleName()));
            out.println("[game] channel " + ch.getName() + ": " + ids.size() + " packets: " + String.join(", ", ids));
        }
        List<String> names = new ArrayList<>();
        keys.getMappings().forEach(k -> names.add(k.getName()));
        out.println("[game] key mappings: " + String.join(", ", names));
        names.clear();
        renderers.getEntityTypes().forEach(t -> names.add(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(t))));
        renderers.getBlockEntityRenderers().keySet().forEach(t -> names.add(String.valueOf(ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(t))));
        out.println("[game] renderers: " + String.join(", ", names));
    }

    private void startServer() {
        server = new MinecraftServer();
        level = server.m_129783_();
        ServerLifecycleHooks.setCurrentServer(server);
        post(new ServerAboutToStartEvent(server));
        post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        List<String> commands = new ArrayList<>();
        server.m_129892_().getDispatcher().getRoot().getChildren().forEach(c -> commands.add(c.getName()));
        out.println("[game] commands: " + String.join(", ", commands));
        out.println("[game] server started");
    }

    /** Dev joins: the server player, then the client with its view of the level and its player. */
    private void login() {
        // The player is always named Dev; the game takes the name from its --username argument
        // instead.
        player = new ServerPlayer(server, level, "Dev");
        if (savedPlayer != null) player.m_20258_(savedPlayer);
        level.m_7967_(player);
        server.m_6846_().add(player);
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        mc = Minecraft.m_91087_();
        mc.singleplayerServer = server;
        mc.f_91065_ = new ForgeGui(mc);
        mc.f_91073_ = new ClientLevel(level);
        mc.f_91074_ = new LocalPlayer(mc.f_91073_, player);
        syncLocalPlayer();
        post(new ClientPlayerNetworkEvent.LoggingIn(mc.f_91074_));
        SimpleChannel.deliverPending();
    }

    // ---- the world file ----

    /**
     * Reads <gameDir>/world.snbt if present: {data: {saved data by name}, time, dayTime, entities: [entity tags],
     * player: {Dev's tag, applied at log-in}}.
     */
    private void loadWorld(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return;
        CompoundTag world;
        try {
            world = TagParser.m_129359_(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Bad world file " + file + ": " + e.getMessage(), e);
        }
        level.m_8895_().load(world.m_128469_("data"));
        level.setGameTime(world.m_128454_("time"));
        level.setDayTime(world.m_128454_("dayTime"));
        ListTag entities = world.m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            Entity e = EntityType.m_20645_(entities.m_128728_(i), level, x -> x);
            if (e != null) level.m_7967_(e);
        }
        savedPlayer = world.m_128441_("player") ? world.m_128469_("player") : null;
    }

    /** Writes <gameDir>/world.snbt. */
    private void saveWorld(Path file) throws IOException {
        CompoundTag world = new CompoundTag();
        world.m_128365_("data", level.m_8895_().save());
        world.m_128356_("time", level.m_46467_());
        world.m_128356_("dayTime", level.m_46468_());
        ListTag entities = new ListTag();
        for (Entity e : level.allEntities()) {
            CompoundTag tag = new CompoundTag();
            if (!(e instanceof ServerPlayer) && e.m_20086_(tag)) entities.add(tag);
        }
        world.m_128365_("entities", entities);
        world.m_128365_("player", player.m_20240_(new CompoundTag()));
        // The whole world goes to one SNBT text file, where the game keeps level.dat, region files
        // and per-player data in its saves folder.
        Files.writeString(file, world.toString(), StandardCharsets.UTF_8);
    }

    // ---- input ----

    private void input(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (perform(line)) tick();
        } catch (Fail e) {
            out.println("[error] " + e.getMessage());
        } catch (NumberFormatException e) {
            out.println("[error] bad number: " + e.getMessage());
        } catch (RuntimeException | IOException e) {
            out.println("[error] " + e);
            e.printStackTrace();
        }
        out.flush();
    }

    /** Does one input line; returns true if one game tick should follow. */
    private boolean perform(String line) throws IOException {
        if (line.startsWith("/")) {
            server.m_129892_().m_230957_(player.m_20203_(), line.substring(1));
            return true;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                return false;
            }
            case "entities" -> {
                for (Entity e : level.allEntities()) {
                    ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                    out.println(String.format(Locale.ROOT, "entity %d %s \"%s\" %.2f %.2f %.2f", e.m_19879_(), type,
                            e.m_7755_().getString(), e.m_20185_(), e.m_20186_(), e.m_20189_()));
                }
                return false;
            }
            case "quit" -> {
                stop();
                return false;
            }
            case "mode" -> {
                if (w.length != 2 || !w[1].matches("creative|survival")) throw new Fail("usage: mode creative|survival");
                player.setGameMode(w[1]);
            }
            case "op" -> player.setPermissionLevel(4);
            case "gui" -> {
                if (w.length != 2 || !w[1].matches("[1-4]")) throw new Fail("usage: gui 1|2|3|4 (GUI scale)");
                mc.setGuiScale(Integer.parseInt(w[1]));
            }
            case "respawn" -> {
                if (!player.m_21224_()) throw new Fail("Dev is alive");
                // Dev is healed in place and keeps the same entity and id, while the game's
                // respawn replaces the dead server player with a new one.
                player.m_21153_(player.maxHealth());
                post(new PlayerEvent.PlayerRespawnEvent(player));
                out.println("[game] Dev respawned");
            }
            case "sneak" -> {
                if (w.length != 2 || !w[1].matches("on|off")) throw new Fail("usage: sneak on|off");
                player.m_20260_(w[1].equals("on"));
                syncLocalPlayer();
            }
            case "tp" -> {
                args(w, 4, "tp x y z");
                player.m_6021_(num(w[1]), num(w[2]), num(w[3]));
                mc.f_91077_ = null; // the view moved: nothing under the cross-hair until the next `look`
            }
            case "look" -> aim(w);
            case "hold" -> player.m_8061_(EquipmentSlot.MAINHAND, stack(w));
            case "give" -> {
                if (!player.m_150109_().m_36054_(stack(w))) out.println("[error] inventory full");
            }
            case "use" -> {
                if (w.length > 1) aim(w);
                press(mc.f_91066_.f_92095_, 1, this::useTarget);
                return false;
            }
            case "attack", "break" -> {
                args(w, w[0].equals("attack") ? 2 : 4, w[0].equals("attack") ? "attack <entity id>" : "break x y z");
                aim(w);
                press(mc.f_91066_.f_92096_, 0, this::attackTarget);
                return false;
            }
            case "summon" -> summon(line, w);
            case "key" -> {
                args(w, 2, "key [ctrl+][shift+][alt+]<mapping name | GLFW key code>");
                String k = w[1];
                int mods = 0; // held with the key: 1 shift, 2 ctrl, 4 alt (as GLFW's modifier bits)
                for (int i = 0; i < 3; i++) {
                    for (String[] mod : new String[][]{{"shift+", "1"}, {"ctrl+", "2"}, {"alt+", "4"}}) {
                        if (k.startsWith(mod[0])) { mods |= Integer.parseInt(mod[1]); k = k.substring(mod[0].length()); }
                    }
                }
                boolean numeric = k.matches("\\d+");
                KeyMapping m = numeric ? null : KeyMapping.byName(k);
                if (!numeric && m == null) throw new Fail("no key mapping " + k);
                int code = numeric ? Integer.parseInt(k) : m.getKey().m_84873_();
                mc.keyPress(code, mods);
                post(new InputEvent.Key(code, 0, 1));
                tick(); // held through the tick, for handlers that poll it
                mc.keyRelease(code);
                post(new InputEvent.Key(code, 0, 0));
                return false;
            }
            case "screen" -> {
                out.println(mc.describeScreen());
                return false;
            }
            case "click", "type", "scroll", "drag" -> {
                if (mc.f_91080_ == null) throw new Fail("no screen open");
                String rest = line.substring(w[0].length()).trim();
                if (w[0].equals("type")) {
                    mc.typeText(rest);
                } else if (w[0].equals("click") && rest.startsWith("\"")) {
                    String label = rest.length() > 1 && rest.endsWith("\"") ? rest.substring(1, rest.length() - 1) : rest.substring(1);
                    if (!mc.clickLabel(label)) throw new Fail("no widget \"" + label + "\"");
                } else if (w[0].equals("click")) {
                    if (w.length < 3) throw new Fail("usage: click x y [button] | click \"<label>\"");
                    mc.mouseClick(num(w[1]), num(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
                } else if (w[0].equals("scroll")) {
                    args(w, 4, "scroll x y amount");
                    mc.scroll(num(w[1]), num(w[2]), num(w[3]));
                } else {
                    args(w, 5, "drag x1 y1 x2 y2");
                    mc.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4]));
                }
            }
            default -> {
                out.println("[error] unknown verb: " + w[0]);
                return false;
            }
        }
        return true;
    }

    // ---- the player's hands ----

    /** A user error: printed as `[error] message`, no tick. */
    private static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static void args(String[] w, int n, String usage) {
        if (w.length != n) throw new Fail("usage: " + usage);
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** `hold`/`give` arguments: item id [count] (`hold minecraft:air` empties the hand). */
    private ItemStack stack(String[] w) {
        if (w.length < 2 || w.length > 3) throw new Fail("usage: " + w[0] + " <item id> [count]");
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(w[1]));
        if (item == Items.f_41852_ && w[0].equals("hold")) return ItemStack.f_41583_;
        if (item == null || item == Items.f_41852_) throw new Fail("unknown item " + w[1]);
        return new ItemStack(item, w.length > 2 ? Integer.parseInt(w[2]) : 1);
    }

    /** An entity the client shows (the server sends no NPC hidden from Dev, so Dev cannot aim at it). */
    private Entity entity(String id) {
        Entity e = mc.f_91073_.m_6815_(Integer.parseInt(id));
        if (e == null || e.m_213877_()) throw new Fail("no entity " + id);
        return e;
    }

    /**
     * Turns Dev toward an entity (its middle) or the block at x y z (the face toward Dev's eyes), and puts
     * it under the client's cross-hair.
     */
    private void aim(String[] w) {
        Vec3 eye = player.m_146892_(), at;
        if (w.length == 2) {
            Entity e = entity(w[1]);
            at = new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() / 2, e.m_20189_());
            // The hit result is set directly and kept until the next aim or tp, whereas the game
            // recomputes it every frame by ray-casting from the camera, so reach and blocks in the
            // way are not checked here.
            mc.f_91077_ = new EntityHitResult(e, at);
        } else if (w.length == 4) {
            BlockPos pos = BlockPos.m_274561_(num(w[1]), num(w[2]), num(w[3]));
            Vec3 c = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5), to = eye.m_82546_(c);
            Direction face = Direction.UP; // the face toward the eyes, preferring one open to the air
            double best = -Double.MAX_VALUE;
            for (Direction d : Direction.values()) {
                double dot = d.stepX() * to.f_82479_ + d.stepY() * to.f_82480_ + d.stepZ() * to.f_82481_;
                if (level.m_8055_(pos.m_121945_(d)).m_60795_()) dot += 1000;
                if (dot > best) { best = dot; face = d; }
            }
            at = c.m_82520_(face.stepX() * 0.5, face.stepY() * 0.5, face.stepZ() * 0.5);
            mc.f_91077_ = new BlockHitResult(at, face, pos, false);
        } else {
            throw new Fail("usage: " + w[0] + " <entity id> | x y z");
        }
        double dx = at.f_82479_ - eye.f_82479_, dy = at.f_82480_ - eye.f_82480_, dz = at.f_82481_ - eye.f_82481_;
        float yaw = dx == 0 && dz == 0 ? player.m_146908_() : (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        syncLocalPlayer();
    }

    /**
     * A mouse button (0 attack, 1 use) pressed for one tick: the client's interaction event, unless cancelled
     * the action on the cross-hair target, then the tick with the button's key mapping held.
     */
    private void press(KeyMapping key, int button, Runnable action) {
        key.setDown(true);
        try {
            if (!post(new InputEvent.InteractionKeyMappingTriggered(button))) action.run();
            tick();
        } finally {
            key.setDown(false);
        }
    }

    /** Right-click with the main hand on the cross-hair target (as the server does it). */
    private void useTarget() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.m_21120_(hand);
        if (mc.f_91077_ instanceof EntityHitResult eh && !eh.m_82443_().m_213877_()) {
            Entity target = eh.m_82443_();
            if (post(new PlayerInteractEvent.EntityInteract(player, hand, target))) return;
            InteractionResult r = target.interact(player, hand);
            if (!r.m_19077_() && !stack.m_41619_() && target instanceof LivingEntity living) {
                stack.m_41720_().m_6880_(stack, player, living, hand);
            }
        } else if (mc.f_91077_ instanceof BlockHitResult bh) {
            if (post(new PlayerInteractEvent.RightClickBlock(player, hand, bh.m_82425_(), bh))) return;
            InteractionResult r = player.m_6144_() && !stack.m_41619_() ? InteractionResult.PASS
                    : level.m_8055_(bh.m_82425_()).m_60664_(level, player, hand, bh);
            if (!r.m_19077_() && !stack.m_41619_()) stack.m_41720_().m_6225_(new UseOnContext(player, hand, bh));
        }
        // Nothing under the cross-hair: the item's own use, which none of the mod's items overrides.
    }

    /** Left-click on the cross-hair target: attack the entity, or break the block (at once, as in creative). */
    private void attackTarget() {
        if (mc.f_91077_ instanceof EntityHitResult eh && !eh.m_82443_().m_213877_()) {
            if (!post(new AttackEntityEvent(player, eh.m_82443_()))) player.attack(eh.m_82443_());
        } else if (mc.f_91077_ instanceof BlockHitResult bh) {
            BlockPos pos = bh.m_82425_();
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || post(new PlayerInteractEvent.LeftClickBlock(player, pos))) return;
            // The block breaks at once in either game mode, whereas in survival the game breaks a
            // block only after it has been mined for a number of ticks; drops follow only outside
            // creative.
            if (!post(new BlockEvent.BreakEvent(level, pos, state, player))) level.m_46961_(pos, !player.m_7500_());
        }
    }

    /** `summon <entity type> x y z [snbt]`: the snbt is applied as the entity's saved data. */
    private void summon(String line, String[] w) {
        if (w.length < 5) throw new Fail("usage: summon <entity type> x y z [snbt]");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(w[1]));
        Entity e = type == null ? null : type.m_20615_(level);
        if (e == null) throw new Fail("unknown entity type " + w[1]);
        e.m_7678_(num(w[2]), num(w[3]), num(w[4]), 0.0F, 0.0F);
        int brace = line.indexOf('{');
        if (brace >= 0) {
            try {
                e.m_20258_(TagParser.m_129359_(line.substring(brace)));
            } catch (Exception ex) {
                throw new Fail("bad snbt: " + ex.getMessage());
            }
        }
        level.m_7967_(e);
        out.println("[game] summoned " + w[1] + " " + e.m_19879_());
    }

    // ---- ticks ----

    /** One game tick: packets, server (unless a pause screen is open), client tick, render. */
    private void tick() {
        // Ticks run only when an input line asks for them, not on the game's twenty-per-second
        // clock, and each tick renders exactly one frame; queued packets are delivered between the
        // steps so handlers see them within the same tick.
        SimpleChannel.deliverPending();
        if (!mc.m_91104_()) server.tickServer();
        SimpleChannel.deliverPending();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        syncLocalPlayer();
        mc.runClientTick();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        SimpleChannel.deliverPending();
        // The partial tick is always 1.0 here, where the game passes a fraction between 0 and 1
        // that changes from frame to frame.
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 1.0F));
        renderLevel();
        mc.renderScreen();
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 1.0F));
        SimpleChannel.deliverPending();
    }

    /** The mod's entity renderers run for every entity (nothing is drawn), then the level stage event. */
    private void renderLevel() {
        EntityRenderDispatcher d = EntityRenderDispatcher.instance();
        for (Entity e : level.allEntities()) {
            if (d.hasRenderer(e)) d.render(e, 1.0F, mc.m_91269_().m_110104_());
        }
        post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(),
                mc.f_91063_.m_109153_()));
    }

    /** The client player stands where the server player stands. */
    private void syncLocalPlayer() {
        LocalPlayer lp = mc.f_91074_;
        if (lp == null) return;
        lp.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        lp.m_146922_(player.m_146908_());
        lp.m_146926_(player.m_146909_());
        lp.m_20260_(player.m_6144_());
        lp.m_21153_(player.m_21223_());
    }

    // ---- stop ----

    private void stop() throws IOException {
        SimpleChannel.deliverPending();
        post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.m_6846_().remove(p);
        }
        post(new LevelEvent.Save(level));
        saveWorld(gameDir.resolve("world.snbt"));
        ServerLifecycleHooks.setCurrentServer(null);
        SimpleChannel.clearPending();
        running = false;
        out.println("[game] stopped");
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    // ---- classpath scan ----

    /** Classes on the class path carrying @Mod or @Mod.EventBusSubscriber, loaded without initialising them. */
    private static List<Class<?>> scanClasspath() throws IOException {
        Set<String> names = new TreeSet<>();
        Set<Path> seen = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) scanEntry(Paths.get(entry).toAbsolutePath().normalize(), names, seen);
        }
        // A launcher such as Maven's exec:java loads the game through its own class loader.
        if (Main.class.getClassLoader() instanceof java.net.URLClassLoader urls) {
            for (java.net.URL url : urls.getURLs()) {
                try {
                    scanEntry(Paths.get(url.toURI()).toAbsolutePath().normalize(), names, seen);
                } catch (java.net.URISyntaxException | RuntimeException ignored) {
                    // not a local file
                }
            }
        }
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                if (c.isAnnotationPresent(Mod.class) || c.isAnnotationPresent(Mod.EventBusSubscriber.class)) out.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here
            }
        }
        return out;
    }

    private static void scanEntry(Path path, Set<String> names, Set<Path> seen) throws IOException {
        if (!seen.add(path) || !Files.exists(path)) return;
        if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    if (f.toString().endsWith(".class") && mentionsMod(Files.readAllBytes(f))) {
                        String rel = path.relativize(f).toString().replace(File.separatorChar, '/');
                        names.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
                    }
                }
            }
            return;
        }
        if (!path.toString().endsWith(".jar")) return;
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest mf = jar.getManifest();
            String cp = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (cp != null) {
                // A manifest-only jar (as test runners use) names the real class path.
                for (String ref : cp.trim().split("\\s+")) {
                    if (ref.isEmpty()) continue;
                    try {
                        URI uri = path.getParent().toUri().resolve(ref);
                        scanEntry(Paths.get(uri).toAbsolutePath().normalize(), names, seen);
                    } catch (RuntimeException ignored) {
                        // not a local file
                    }
                }
            }
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                JarEntry je = en.nextElement();
                String n = je.getName();
                if (!n.endsWith(".class") || n.endsWith("module-info.class")) continue;
                try (InputStream is = jar.getInputStream(je)) {
                    if (mentionsMod(is.readAllBytes())) names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            }
        }
    }

    /** Whether a class file's constant pool names the @Mod or @Mod.EventBusSubscriber annotation. */
    private static boolean mentionsMod(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        return s.contains(MOD_ANNOTATION) || s.contains(SUBSCRIBER_ANNOTATION);
    }
}
