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
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The stand-in game: loads the mod, runs the integrated server and the client in one thread, and
 * takes the player's input one line at a time from standard input (see STANDIN.md).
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
        System.exit(run(args, in, System.out));
    }

    /**
     * Runs one game: start, then one input line at a time until `quit` or the end of the input.
     * Everything printed (also by the stand-in's other classes) goes to out. Returns 0.
     */
    public static int run(String[] args, BufferedReader in, PrintStream out) {
        Path dir = Paths.get(".");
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
        for (Class<?> c : scanClasspath()) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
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
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new ModelEvent.RegisterAdditional());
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
     * Reads <gameDir>/world.snbt if present: {data: {saved data by name}, entities: [entity tags],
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
        ListTag entities = new ListTag();
        for (Entity e : level.allEntities()) {
            CompoundTag tag = new CompoundTag();
            if (!(e instanceof ServerPlayer) && e.m_20086_(tag)) entities.add(tag);
        }
        world.m_128365_("entities", entities);
        world.m_128365_("player", player.m_20240_(new CompoundTag()));
        Files.writeString(file, world.toString(), StandardCharsets.UTF_8);
    }

    // ---- input ----

    private void input(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (perform(line)) tick();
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
            default -> {
                out.println("[error] unknown verb: " + w[0]);
                return false;
            }
        }
    }

    // ---- ticks ----

    /** One game tick: packets, server (unless a pause screen is open), client tick, render. */
    private void tick() {
        SimpleChannel.deliverPending();
        if (!mc.m_91104_()) server.tickServer();
        SimpleChannel.deliverPending();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        syncLocalPlayer();
        mc.runClientTick();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        SimpleChannel.deliverPending();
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
