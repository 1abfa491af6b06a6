package com.quadavik.legendarynpc.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.api.abilities.AbilitiesChangedEvent;
import com.quadavik.legendarynpc.dialog.DialogLogic;
import com.quadavik.legendarynpc.quest.PlayerAbilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loads every NPC template on the server.
 *
 * <p>Templates live as folders: {@code config/legendarynpc/npcs/<name>/npc.json},
 * optionally with a {@code dialogs.json} and a {@code boards.json}. A folder without
 * an {@code npc.json} is skipped with a log line, and one with a bad file keeps its
 * previous good definition while the rest keep loading — one broken template never
 * blanks the whole manager.</p>
 *
 * <p>Thread-safe for reads: {@link #reload()} builds the new map off to the side and
 * swaps it in with a single volatile write.</p>
 */
public final class NpcDefinitionManager {

    /**
     * GSON is used for reads and in-memory parsing. Writes to disk use PRETTY, which also disables
     * HTML escaping so characters such as < > = & stay literal in the files.
     */
    private static final Gson GSON = new Gson();
    // pretty printing for the editor's writes -- the json files stay readable
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Templates keyed by folder name, sorted for stable listings. */
    private static volatile Map<String, NpcDefinition> DEFINITIONS = new TreeMap<>();

    /** Dialogs keyed by template name; templates without a dialogs.json are absent. */
    private static volatile Map<String, DialogDefinition> DIALOGS = new HashMap<>();

    /**
     * Templates whose dialog has an action with a {@code quest_marker}. Only
     * those need the dialog re-derived when the marker state flips.
     */
    private static volatile Set<String> MARKER_DIALOGS = new HashSet<>();

    /** Templates whose markers need polling every tick. */
    private static volatile Set<String> POLLED_MARKERS = new HashSet<>();

    /** Bumped on every definition change. */
    private static volatile int VERSION = 0;

    /** Boards keyed by template name, then board id ("one", "main", ...). */
    private static volatile Map<String, Map<String, BoardDefinition>> BOARDS = new HashMap<>();

    private NpcDefinitionManager() {
    }

    /** config/legendarynpc/npcs/ */
    private static Path npcsRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("npcs");
    }

    // --- lookups ---

    /** The "category" value of a template (human metadata, trimmed); "" when unset. */
    public static String categoryOf(String id) {
        NpcDefinition def = get(id);
        // An unknown id and a missing category both give "", so callers need no null check.
        return def == null || def.category == null ? "" : def.category.trim();
    }

    /** Categories for a batch of template ids, in the same order. */
    public static List<String> categoriesOf(Collection<String> ids) {
        // The output has one entry per input id, in iteration order, with "" for unknown ids.
        List<String> out = new ArrayList<>(ids.size());
        for (String id : ids) out.add(categoryOf(id));
        return out;
    }

    public static NpcDefinition get(String id) {
        return DEFINITIONS.get(id);
    }

    /**
     * Resolves a sign-typed npc key to a template id. Accepts the template id
     * itself OR, as a fallback, the template's {@code sign} display name
     * (case-insensitive). Returns null when nothing matches.
     */
    public static String resolveSignId(String key) {
        if (key == null) return null;
        String k = key.trim();
        if (k.isEmpty()) return null;
        // The exact template id is checked first and is case-sensitive; only the sign-name
        // fallback ignores case.
        if (DEFINITIONS.containsKey(k)) return k;
        // DEFINITIONS is a TreeMap, so when two templates share a sign name, the alphabetically
        // first id wins. Example: "bob" before "guard".
        for (Map.Entry<String, NpcDefinition> e : DEFINITIONS.entrySet()) {
            String sign = e.getValue().sign;
            if (sign != null && !sign.trim().isEmpty() && sign.trim().equalsIgnoreCase(k)) {
                return e.getKey();
            }
        }
        return null;
    }

    public static int version() {
        return VERSION;
    }

    public static DialogDefinition getDialog(String id) {
        return DIALOGS.get(id);
    }

    /** True when this NPC's dialog has at least one action that drives a quest marker. */
    public static boolean hasMarkerDialog(String id) {
        return MARKER_DIALOGS.contains(id);
    }

    /** True when this NPC's markers need per-tick polling (see POLLED_MARKERS). */
    public static boolean markerNeedsPolling(String id) {
        return POLLED_MARKERS.contains(id);
    }

    /** Per-NPC debounce: latest working copy + ticks since it was last touched. */
    private static final Map<String, JsonObject> PENDING = new HashMap<>();
    /**
     * Its keys always mirror PENDING: every put and remove happens on both maps together.
     */
    private static final Map<String, Integer> PENDING_AGE = new HashMap<>();
    /** ~2s at 20 TPS: dragging or typing coalesces into one disk write per NPC. */
    private static final int FLUSH_DELAY_TICKS = 40;

    /**
     * Patches a single field of a template's {@code npc.json} and swaps the
     * parsed template into the live map WITHOUT a full {@link #reload()}.
     *
     * <p>This modifies an in-memory copy immediately but defers the disk write to
     * {@link #tickPendingWrites()}, which runs at most once every couple of
     * seconds per NPC. The written file is complete either way (flushed on
     * demand by the other setters).</p>
     *
     * @param dottedPath dotted field path, e.g. {@code "default_position.y"}
     * @return true when the in-memory definition was updated (the disk write is pending)
     */
    public static boolean setProperty(String id, String dottedPath, Object value) {
        if (dottedPath == null || dottedPath.isEmpty()) return false;
        JsonObject root = workingJson(id);
        if (root == null) return false;
        root = root.deepCopy();
        String[] parts = dottedPath.split("\\.");
        JsonObject cursor = root;
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement child = cursor.get(parts[i]);
            // A missing segment, or one holding a non-object, is replaced by a fresh object.
            // Example: "default_position.y" over "default_position": "x" becomes
            // "default_position": {"y": ...}.
            if (child != null && child.isJsonObject()) {
                cursor = child.getAsJsonObject();
            } else {
                JsonObject created = new JsonObject();
                cursor.add(parts[i], created);
                cursor = created;
            }
        }
        cursor.add(parts[parts.length - 1], toJson(value));
        // If the patched tree no longer parses as an NpcDefinition, nothing is queued and the live
        // definition stays as it was.
        if (!applyInMemory(id, root)) return false;
        PENDING.put(id, root);
        PENDING_AGE.put(id, 0);
        return true;
    }

    /** Drops empty pose part objects (and an empty pose) so they don't linger as {}. */
    private static void pruneEmptyObjects(JsonObject root) {
        // Only appearance.pose is pruned. A missing or non-object appearance or pose leaves the
        // tree untouched.
        JsonElement appearance = root.get("appearance");
        if (appearance == null || !appearance.isJsonObject()) return;
        JsonElement pose = appearance.getAsJsonObject().get("pose");
        if (pose == null || !pose.isJsonObject()) return;
        JsonObject poseObject = pose.getAsJsonObject();
        // The loop iterates a copy of the keys because parts are removed from poseObject inside
        // it.
        for (String part : new ArrayList<>(poseObject.keySet())) {
            JsonElement entry = poseObject.get(part);
            if (entry != null && entry.isJsonObject() && entry.getAsJsonObject().size() == 0) {
                poseObject.remove(part);
            }
        }
        // The pose object is removed only after its parts were pruned, so a pose holding only
        // empty parts disappears as well.
        if (poseObject.size() == 0) appearance.getAsJsonObject().remove("pose");
    }

    /** The editable copy of an npc.json: the already-modified in-memory one, else the file on disk. */
    private static JsonObject workingJson(String id) {
        // The pending object is the one stored by the previous setProperty, so successive edits
        // build on it until it is flushed.
        JsonObject pending = PENDING.get(id);
        if (pending != null) return pending;
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // An empty npc.json parses to null. It is treated as an empty object so that a field
            // can still be set on it.
            return root == null ? new JsonObject() : root;
        } catch (IOException | JsonParseException e) {
            ConfigErrors.record(id + "/npc.json", e);
            return null;
        }
    }

    /** Swaps the parsed template into the live map from {@code root} (no disk I/O). */
    private static boolean applyInMemory(String id, JsonObject root) {
        NpcDefinition def;
        try {
            def = GSON.fromJson(root, NpcDefinition.class);
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.error("Could not apply npc.json changes for {}", id, e);
            return false;
        }
        if (def == null) return false;
        // Only the definition map is replaced. Dialogs, markers and boards are rebuilt only by
        // reloadOne or reload.
        Map<String, NpcDefinition> updated = new TreeMap<>(DEFINITIONS);
        updated.put(id, def);
        DEFINITIONS = updated;
        // VERSION increases on every in-memory patch, so a single drag can bump it many times
        // before its write reaches disk.
        VERSION++;
        return true;
    }

    /** Writes debounced npc.json changes that have been quiet for the flush delay. */
    public static void tickPendingWrites() {
        // Dialog writes age before the early return below, so they keep counting down even when no
        // npc.json edit is pending.
        tickPendingDialogWrites();
        if (PENDING.isEmpty()) return;
        List<String> due = null;
        for (Map.Entry<String, Integer> entry : PENDING_AGE.entrySet()) {
            // Every call ages every pending entry by one tick, and setProperty resets the age to
            // 0. A file is therefore written 40 ticks after the last edit, not the first. Example:
            // edits at ticks 0, 10 and 25 produce a single write at tick 65.
            int age = entry.getValue() + 1;
            entry.setValue(age);
            if (age < FLUSH_DELAY_TICKS) continue;
            // Due ids are collected first and flushed afterwards, because flushPending removes
            // entries from PENDING_AGE. Removing them while iterating its entrySet would throw
            // ConcurrentModificationException.
            if (due == null) due = new ArrayList<>();
            due.add(entry.getKey());
        }
        if (due == null) return;
        for (String id : due) {
            flushPending(id);
        }
    }

    /** Writes one NPC's pending working copy to disk now (no-op when nothing is pending). */
    public static void flushPending(String id) {
        // The entry is taken out before the file check, so a pending edit for a folder whose
        // npc.json has vanished is dropped without a write.
        JsonObject root = PENDING.remove(id);
        PENDING_AGE.remove(id);
        if (root == null) return;
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return;
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
        }
    }

    /** Flushes every pending write — called before any full reload. */
    public static void flushAllPending() {
        flushAllPendingDialogs();
        // The loop iterates a copy of the keys because flushPending removes each key from PENDING
        // as it goes.
        for (String id : new ArrayList<>(PENDING.keySet())) {
            flushPending(id);
        }
    }

    /**
     * Patches MULTIPLE dotted-path fields of a template's {@code npc.json} in one
     * disk rewrite. Unlike {@link #setProperty}, this rebuilds the file from a
     * fresh disk read patched only with the given paths — which is safe here
     * because any in-memory edits are flushed first, and it lets us delete fields
     * too (an empty-string value {@code remove()}s the path, resetting it to its
     * code default). On success it hot-swaps JUST this NPC's definition via
     * {@link #reloadOne} — no full reload.
     *
     * @param values dotted path → value; {@code ""} deletes the field
     * @return true when the file was rewritten and the NPC re-parsed
     */
    public static boolean setProperties(String id, Map<String, Object> values) {
        if (values == null || values.isEmpty()) return false;
        // Pending in-memory edits are flushed first because the file is re-read from disk below.
        // Without the flush, the rewrite would discard them.
        flushPending(id); // fold any pending cursor writes in before patching
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return false;
        }
        if (root == null) root = new JsonObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String[] parts = entry.getKey().split("\\.");
            JsonObject cursor = root;
            // Intermediate objects are created even for a removal. Example: clearing
            // "appearance.pose.head.x" when no head exists leaves an empty head, which
            // pruneEmptyObjects removes below.
            for (int i = 0; i < parts.length - 1; i++) {
                JsonElement child = cursor.get(parts[i]);
                if (child != null && child.isJsonObject()) {
                    cursor = child.getAsJsonObject();
                } else {
                    JsonObject created = new JsonObject();
                    cursor.add(parts[i], created);
                    cursor = created;
                }
            }
            Object value = entry.getValue();
            // Only an actual empty String removes the path. A null value goes through toJson and
            // is stored as "".
            if (value instanceof String s && s.isEmpty()) {
                cursor.remove(parts[parts.length - 1]); // "" = reset to default
            } else {
                cursor.add(parts[parts.length - 1], toJson(value));
            }
        }
        // Pruning covers only appearance.pose. Example: removing the last field of pose.head
        // leaves head as {}; head is dropped, and pose too if that empties it. Empty objects
        // elsewhere stay in the file.
        pruneEmptyObjects(root); // drop emptied pose part containers
        // A tree whose text would no longer load, such as 12.5 in a whole-number field, is not written.
        String text = PRETTY.toJson(root);
        try {
            GSON.fromJson(text, NpcDefinition.class);
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.error("Could not apply npc.json changes for {}", id, e);
            return false;
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
            return false;
        }
        reloadOne(id); // hot-swap just this one template -- no full reload
        return true;
    }

    /**
     * The NPC's raw {@code npc.json} text. A pending in-memory working copy is
     * returned as is; otherwise the file on disk ("{}" when none).
     */
    public static String rawNpcJson(String id) {
        JsonObject pending = PENDING.get(id);
        // A pending copy is re-serialised with PRETTY, so the text can differ in layout from what
        // is on disk.
        if (pending != null) return PRETTY.toJson(pending);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return "{}";
        try {
            return Files.readString(file);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return "{}";
        }
    }

    /** The NPC's raw {@code dialogs.json} text ("" when none). */
    public static String rawDialogsJson(String id) {
        // Pending position writes are flushed first so the text returned matches the editor's
        // latest drag.
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return "";
        try {
            return Files.readString(file);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return "";
        }
    }

    /** The NPC's raw {@code boards.json} text ("" when none). */
    public static String rawBoardsJson(String id) {
        Path file = npcsRoot().resolve(id).resolve("boards.json");
        if (!Files.isRegularFile(file)) return "";
        try {
            return Files.readString(file);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not read boards.json for {}", id, e);
            return "";
        }
    }

    /** Overwrites the folder's boards.json with the given text, verified, then reloads this NPC. */
    public static boolean writeBoardsJson(String id, String json) {
        Path folder = npcsRoot().resolve(id);
        if (!Files.isDirectory(folder)) return false;
        // Empty text parses to null and is refused below, so a blank save never truncates the
        // file.
        JsonObject parsed; // verified: a bad save leaves the disk file untouched
        try {
            // The text must be a single JSON object; an array or a bare value fails here and
            // leaves the disk file as it was.
            parsed = GSON.fromJson(json, JsonObject.class);
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.warn("Bad boards json for {}: {}", id, e.getMessage());
            return false;
        }
        if (parsed == null) return false;
        try (Writer writer = Files.newBufferedWriter(folder.resolve("boards.json"))) {
            PRETTY.toJson(parsed, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write boards.json for {}", id, e);
            return false;
        }
        reloadOne(id);
        return true;
    }

    /**
     * Creates a starter {@code dialogs.json} for a template that has none, then
     * hot-reloads the pool. The file starts with a single "greeting" screen
     * holding a single {@code /leave} answer, which closes the dialog, and a
     * start entry opening that screen. Returns true when created; false when
     * the file already exists or can't be written.
     */
    public static boolean createDialogs(String id) {
        Path folder = npcsRoot().resolve(id);
        Path file = folder.resolve("dialogs.json");
        // Any existing path counts as taken, so an existing dialogs.json is never overwritten.
        if (Files.exists(file)) return false;

        JsonObject greeting = new JsonObject();
        greeting.addProperty("text", "Hello, traveler!");
        JsonArray answers = new JsonArray();
        JsonObject bye = new JsonObject();
        bye.addProperty("text", "Goodbye. /leave");
        answers.add(bye);
        greeting.add("answers", answers);

        JsonObject dialogs = new JsonObject();
        dialogs.add("greeting", greeting);
        // start is the ordered entry list: the greeting screen opens first.
        JsonArray start = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("screen", "greeting");
        start.add(entry);
        JsonObject root = new JsonObject();
        root.add("start", start);
        root.add("dialogs", dialogs);

        try {
            Files.createDirectories(folder);
            try (Writer writer = Files.newBufferedWriter(file)) {
                PRETTY.toJson(root, writer);
            }
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not create dialogs.json for {}", id, e);
            return false;
        }
        // A full reload is used rather than reloadOne, so the whole pool and the global registries
        // are rebuilt.
        reload();
        return true;
    }

    /**
     * Forgets every screen's saved {@code editor_pos} from {@code dialogs.json}:
     * with no saved position anywhere, the editor lays the web out fresh on the
     * next open.
     *
     * @return true when {@code dialogs.json} was rewritten
     */
    public static boolean clearDialogEditorPos(String id) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        // Screens that are not objects are skipped; the file is still rewritten, even when no
        // editor_pos was present.
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("dialogs").entrySet()) {
            if (entry.getValue().isJsonObject()) {
                entry.getValue().getAsJsonObject().remove("editor_pos");
            }
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        // No reload happens here: editor_pos is only read by the editor, so the live dialogs need
        // no refresh.
        return true;
    }

    /**
     * Renames the screen key {@code oldId} in {@code dialogs.json} to
     * {@code newId} (lower-cased, other characters than a-z, 0-9, _ and -
     * replaced by _) and retargets everything that opened it: answer
     * {@code open} / {@code do} / {@code else} open-actions and {@code start}
     * entry references - so no link is left dangling.
     *
     * @return true when {@code dialogs.json} was rewritten
     */
    public static boolean renameDialogScreen(String id, String oldId, String newId) {
        if (newId == null || newId.isBlank() || oldId.equals(newId)) return false;
        // Locale.ROOT keeps lower-casing independent of the server's locale. Example: "Shop
        // Keeper!" becomes "shop_keeper_".
        String clean = newId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        // The collision check uses the cleaned id, because that is the key that would be written.
        if (!dialogs.has(oldId) || dialogs.has(clean)) return false; // never overwrite an existing screen

        // rebuild dialogs with the key renamed, in place
        JsonObject rebuilt = new JsonObject();
        // JsonObject keeps insertion order, so copying into a new object keeps the renamed screen
        // at its old position in the file.
        for (Map.Entry<String, JsonElement> entry : dialogs.entrySet()) {
            rebuilt.add(entry.getKey().equals(oldId) ? clean : entry.getKey(), entry.getValue());
        }
        root.add("dialogs", rebuilt);
        // retarget every reference to the old id
        for (Map.Entry<String, JsonElement> entry : rebuilt.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject screen = entry.getValue().getAsJsonObject();
            if (!screen.has("answers") || !screen.get("answers").isJsonArray()) continue;
            for (JsonElement ae : screen.getAsJsonArray("answers")) {
                if (!ae.isJsonObject()) continue;
                JsonObject answer = ae.getAsJsonObject();
                if (answer.has("open") && oldId.equals(answer.get("open").getAsString())) {
                    answer.addProperty("open", clean);
                }
                if (answer.has("do")) retargetOpen(answer.get("do"), oldId, clean);
                if (answer.has("else")) retargetOpen(answer.get("else"), oldId, clean);
            }
        }
        if (root.has("start") && root.get("start").isJsonArray()) {
            for (JsonElement se : root.getAsJsonArray("start")) {
                if (!se.isJsonObject()) continue;
                JsonObject entry = se.getAsJsonObject();
                if (entry.has("screen") && oldId.equals(entry.get("screen").getAsString())) {
                    entry.addProperty("screen", clean);
                }
            }
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /** Rewrites every open-action reference to {@code oldId} (recursing into do / else). */
    private static void retargetOpen(JsonElement element, String oldId, String newId) {
        if (element == null) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) retargetOpen(e, oldId, newId);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        // Nested do and else lists are followed below, so an open buried inside a conditional
        // branch is retargeted too.
        if (obj.has("screen") && oldId.equals(obj.get("screen").getAsString())) {
            obj.addProperty("screen", newId);
        }
        // open_random's `screens` holds the same ids in one of three shapes: a
        // list of strings (["a","b"]), a list of {screen,weight} objects
        // ([{"screen":"a","weight":2}]), or a comma-separated string ("a, b").
        if (obj.has("screens")) {
            obj.add("screens", retargetScreens(obj.get("screens"), oldId, newId));
        }
        if (obj.has("do")) retargetOpen(obj.get("do"), oldId, newId);
        if (obj.has("else")) retargetOpen(obj.get("else"), oldId, newId);
    }

    /** Rewrites an open_random `screens` value's references to {@code oldId}. */
    private static JsonElement retargetScreens(JsonElement screens, String oldId, String newId) {
        if (screens == null) return null;
        if (screens.isJsonPrimitive()) { // comma-separated, weight-free
            // Empty names are dropped and the separators normalised. Example: "a,,b" with oldId a
            // becomes "<newId>, b".
            String[] parts = screens.getAsString().split(",");
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                String name = part.trim();
                if (name.isEmpty()) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(name.equals(oldId) ? newId : name);
            }
            return new JsonPrimitive(sb.toString());
        }
        if (!screens.isJsonArray()) return screens;
        JsonArray out = new JsonArray();
        for (JsonElement e : screens.getAsJsonArray()) {
            if (e.isJsonPrimitive() && oldId.equals(e.getAsString())) {
                out.add(newId);
            } else if (e.isJsonObject() && e.getAsJsonObject().has("screen")
                    && oldId.equals(e.getAsJsonObject().get("screen").getAsString())) {
                // The object element is updated in place, so its weight and any other fields stay
                // with the renamed screen.
                JsonObject copy = e.getAsJsonObject();
                copy.addProperty("screen", newId);
                out.add(copy);
            } else {
                out.add(e);
            }
        }
        return out;
    }

    /** Strips {@code screenId} off an open_random's `screens` value; true when emptied. */
    private static boolean stripScreen(JsonObject act, String screenId) {
        if (!act.has("screens")) return false;
        JsonElement screens = act.get("screens");
        if (screens.isJsonPrimitive()) {
            StringBuilder kept = new StringBuilder();
            for (String part : screens.getAsString().split(",")) {
                String name = part.trim();
                if (name.isEmpty() || name.equals(screenId)) continue;
                if (kept.length() > 0) kept.append(", ");
                kept.append(name);
            }
            act.addProperty("screens", kept.toString());
            // Example: "a, b" without a becomes "b" and returns false, while "a" becomes "" and
            // returns true. The string is rewritten with ", " separators either way.
            return kept.length() == 0;
        }
        if (!screens.isJsonArray()) return false;
        JsonArray kept = new JsonArray();
        for (JsonElement e : screens.getAsJsonArray()) {
            if (e.isJsonPrimitive() && screenId.equals(e.getAsString())) continue;
            if (e.isJsonObject() && e.getAsJsonObject().has("screen")
                    && screenId.equals(e.getAsJsonObject().get("screen").getAsString())) continue;
            kept.add(e);
        }
        act.add("screens", kept);
        return kept.isEmpty();
    }

    /**
     * Appends a fresh empty screen (no answers) under key {@code screenId} in
     * {@code dialogs.json}, laid out at {@code (x, y)} in the dialog editor's flow
     * graph. Returns false when {@code dialogs.json} is missing/unreadable or the
     * key already exists.
     */
    public static boolean addDialogScreen(String id, String screenId, int x, int y) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        // The key is stored as given, without the cleaning that renameDialogScreen applies.
        if (dialogs.has(screenId)) return false;
        JsonObject screen = new JsonObject();
        screen.addProperty("text", "New dialog");
        screen.add("answers", new JsonArray());
        // Where the screen was placed in the editor's flow graph.
        JsonArray pos = new JsonArray();
        pos.add(x);
        pos.add(y);
        screen.add("editor_pos", pos);
        dialogs.add(screenId, screen);
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /**
     * Deep-copies {@code sourceId}'s screen (text, answers, …) as a new key
     * {@code <sourceId>N} (the first free suffix from 1) laid out at
     * {@code (x, y)}. Returns the new screen id, or null when the source is
     * missing or the file can't be read or written.
     */
    public static String copyDialogScreen(String id, String sourceId, int x, int y) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return null;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return null;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return null;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        if (!dialogs.has(sourceId) || !dialogs.get(sourceId).isJsonObject()) return null;
        // Numbering starts at 1. Example: copying "shop" while shop1 and shop2 exist yields shop3.
        String newId = sourceId + "1";
        int n = 2;
        while (dialogs.has(newId)) {
            newId = sourceId + n;
            n++;
        }
        // deepCopy keeps the new screen's answers separate from the source, so later edits to one
        // don't change the other. The copy gets no start entry.
        JsonObject copy = dialogs.getAsJsonObject(sourceId).deepCopy();
        JsonArray pos = new JsonArray();
        pos.add(x);
        pos.add(y);
        copy.add("editor_pos", pos);
        dialogs.add(newId, copy);
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return null;
        }
        reload();
        return newId;
    }

    /**
     * Walks (creating as needed) the JSON object a trigger-list edit lands in
     * for a dotted path of non-final segments — mixed containers: a non-final
     * segment is an object key (`trigger`) or an array index (`actions.0`),
     * with the next segment deciding which kind a fresh placeholder becomes.
     * Returns the owner of the final segment: the caller adds or removes that
     * key on it.
     */
    public static JsonObject walkTriggerPath(JsonObject triggers, String[] parts) {
        JsonElement cur = triggers;
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];
            // The next segment decides what a fresh or mismatched child becomes: an array when it
            // is all digits, otherwise an object. A child of the wrong kind is replaced, and its
            // old content is lost.
            boolean nextIsIndex = parts[i + 1].matches("\\d+");
            JsonElement child;
            if (cur.isJsonArray()) {
                JsonArray arr = cur.getAsJsonArray();
                int idx = Integer.parseInt(part);
                while (arr.size() <= idx) arr.add(new JsonObject());
                child = arr.get(idx);
                if (nextIsIndex ? !child.isJsonArray() : !child.isJsonObject()) {
                    child = nextIsIndex ? new JsonArray() : new JsonObject();
                    arr.set(idx, child);
                }
            } else {
                JsonObject obj = cur.getAsJsonObject();
                child = obj.get(part);
                if (child == null || (nextIsIndex ? !child.isJsonArray() : !child.isJsonObject())) {
                    child = nextIsIndex ? new JsonArray() : new JsonObject();
                    obj.add(part, child);
                }
            }
            cur = child;
        }
        // With a single segment such as "sneak", the loop does not run and the triggers object
        // itself is returned. Example: "death.falls_on_head" returns the death object, and the
        // caller sets falls_on_head on it.
        return cur.getAsJsonObject();
    }

    /**
     * Rewrites (or drops, for an empty action array) one trigger's action list in
     * the template's {@code npc.json} and hot-swaps the template in. The dotted
     * {@code trigger} path crosses mixed containers — `sneak`,
     * `death.falls_on_head`, `targeted_by.actions.0.do` — and the trigger block is
     * created on demand. A path whose last segment is an array index names no key
     * and is refused.
     */
    public static boolean setTriggerActions(String id, String trigger, String actionsJson) {
        flushPending(id);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return false;
        }
        if (root == null) return false;
        JsonArray actions;
        try {
            actions = GSON.fromJson(actionsJson, JsonArray.class);
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.warn("Bad trigger json for {} / {}: {}", id, trigger, e.getMessage());
            return false;
        }
        // Gson returns null for null or empty text, so either one clears the trigger, the same as
        // an empty array.
        if (actions == null) actions = new JsonArray();
        JsonObject triggers = root.has("triggers") && root.get("triggers").isJsonObject()
                ? root.getAsJsonObject("triggers") : new JsonObject();
        String[] parts = trigger.split("\\.");
        if (parts[parts.length - 1].matches("\\d+")) return false;
        JsonObject owner = walkTriggerPath(triggers, parts);
        String leaf = parts[parts.length - 1];
        if (actions.isEmpty()) {
            owner.remove(leaf); // no ghost empty trigger
        } else {
            owner.add(leaf, actions);
        }
        // A triggers object created on demand is attached only when it holds something, so
        // clearing a trigger on a template without triggers leaves no empty block behind.
        if (triggers.entrySet().isEmpty()) {
            root.remove("triggers");
        } else {
            root.add("triggers", triggers);
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
            return false;
        }
        reloadOne(id);
        return true;
    }

    /**
     * Reads the template's {@code routines} array straight from {@code npc.json},
     * with its real weights / conditions / action lists. Empty when none.
     */
    public static JsonArray routinesArray(String id) {
        flushPending(id);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return new JsonArray();
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            // Read and parse failures are not logged here. The caller just sees an empty array,
            // the same as a template without routines.
            return new JsonArray();
        }
        if (root != null && root.has("routines") && root.get("routines").isJsonArray()) {
            return root.getAsJsonArray("routines");
        }
        return new JsonArray();
    }

    /**
     * Sets (or drops, when null/empty) the template's {@code routines} array and
     * hot-swaps just this NPC in, so a whole weighted set is saved at once.
     */
    public static boolean setRoutines(String id, JsonArray routines) {
        flushPending(id);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return false;
        }
        if (root == null) return false;
        // A null or empty array removes the key, so the file never holds "routines": [].
        if (routines == null || routines.isEmpty()) {
            root.remove("routines");
        } else {
            root.add("routines", routines);
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
            return false;
        }
        reloadOne(id);
        return true;
    }

    /**
     * Writes a top-level ARRAY under {@code key} straight from JSON text.
     * Parsed before anything is written; drops the key for an empty array.
     */
    public static boolean setTopLevelArray(String id, String key, String arrayJson) {
        flushPending(id);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return false;
        }
        if (root == null) return false;
        JsonArray array;
        try {
            // Empty text parses to null and is treated like an empty array: the key is removed.
            array = GSON.fromJson(arrayJson, JsonArray.class); // parse-first: bad saves never reach disk
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.warn("Bad {} json for {}: {}", key, id, e.getMessage());
            return false;
        }
        if (array == null || array.isEmpty()) {
            root.remove(key);
        } else {
            root.add(key, array);
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
            return false;
        }
        reloadOne(id);
        return true;
    }

    /**
     * Null or empty text parses to null and clears the routines; invalid text is refused before
     * the file is read.
     */
    public static boolean setRoutines(String id, String routinesJson) {
        JsonArray routines;
        try {
            routines = GSON.fromJson(routinesJson, JsonArray.class);
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.warn("Bad routines json for {}: {}", id, e.getMessage());
            return false;
        }
        return setRoutines(id, routines);
    }

    /**
     * Sets (or clears, for an empty array) the template's availability
     * {@code hidden_if} conditions — dotted writes can't index into the
     * conditions array, so this rewrites the whole list like the other array
     * setters.
     */
    public static boolean setHiddenIf(String id, String conditionsJson) {
        flushPending(id);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return false;
        }
        if (root == null) return false;
        JsonArray conditions;
        try {
            conditions = GSON.fromJson(conditionsJson, JsonArray.class);
        } catch (JsonParseException e) {
            LegendaryNPC.LOG.warn("Bad hidden_if json for {}: {}", id, e.getMessage());
            return false;
        }
        if (conditions == null) conditions = new JsonArray();
        // The attributes object is always written back, so a template without one gains an empty
        // "attributes" block even when the conditions are cleared.
        JsonObject attributes = root.has("attributes") && root.get("attributes").isJsonObject()
                ? root.getAsJsonObject("attributes") : new JsonObject();
        if (conditions.isEmpty()) {
            attributes.remove("hidden_if");
        } else {
            attributes.add("hidden_if", conditions);
        }
        root.add("attributes", attributes);
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
            return false;
        }
        reloadOne(id);
        return true;
    }

    /**
     * Sets (or clears, when blank) one gear slot in the template's
     * {@code appearance}. Armor slots only accept an equipable item that fits
     * that slot.
     */
    public static boolean setAppearanceItem(String id, String key, String itemId) {
        // Only these six keys are accepted; any other appearance field goes through setProperty or
        // setProperties.
        if (!Set.of("helmet", "chestplate", "leggings", "boots", "main_hand", "off_hand").contains(key)) {
            return false;
        }
        flushPending(id);
        Path file = npcsRoot().resolve(id).resolve("npc.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read npc.json for {}", id, e);
            return false;
        }
        if (root == null) return false;
        if (!root.has("appearance") || !root.get("appearance").isJsonObject()) {
            root.add("appearance", new JsonObject());
        }
        JsonObject appearance = root.getAsJsonObject("appearance");
        if (itemId == null || itemId.isEmpty()) {
            appearance.remove(key);
        } else {
            // The slot must fit the item: armor slots only take equipable items
            // for that slot, which keeps unknown ids and off-slot gear out of
            // npc.json.
            EquipmentSlot required = switch (key) {
                case "helmet" -> EquipmentSlot.HEAD;
                case "chestplate" -> EquipmentSlot.CHEST;
                case "leggings" -> EquipmentSlot.LEGS;
                case "boots" -> EquipmentSlot.FEET;
                default -> null; // main_hand / off_hand: not validated
            };
            if (required != null) {
                Item item;
                try {
                    // An id that a resource location rejects, such as one with upper case or
                    // spaces, throws here and refuses the save.
                    item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
                } catch (Exception e) {
                    return false; // malformed resource location
                }
                // The item must be Equipable, and m_40402_ must return exactly the slot this key
                // maps to. A chestplate offered for the boots slot is refused.
                if (!(item instanceof Equipable equipable) || equipable.m_40402_() != required) {
                    return false;
                }
            }
            appearance.addProperty(key, itemId);
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write npc.json for {}", id, e);
            return false;
        }
        // A full reload() runs here instead of reloadOne(id), so the global registries are rebuilt
        // as well.
        reload();
        return true;
    }

    /**
     * Reorders the {@code start} entry array by the given screen-id order
     * (the order IS the priority). Entries naming screens not in the list
     * trail in their original relative order. Returns false when dialogs.json
     * or its start array is missing/unreadable.
     */
    public static boolean reorderStartEntries(String id, List<String> orderedScreenIds) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("start") || !root.get("start").isJsonArray()) return false;
        JsonArray start = root.getAsJsonArray("start");
        JsonArray reordered = new JsonArray();
        Set<Integer> used = new HashSet<>();
        // claim entries screen-by-screen in the requested order
        for (String screenId : orderedScreenIds) {
            for (int i = 0; i < start.size(); i++) {
                if (used.contains(i) || !start.get(i).isJsonObject()) continue;
                JsonObject entry = start.get(i).getAsJsonObject();
                String target = entry.has("screen") && entry.get("screen").isJsonPrimitive()
                        ? entry.get("screen").getAsString() : null;
                if (screenId.equals(target)) {
                    reordered.add(entry);
                    used.add(i);
                }
            }
        }
        // leftovers (unknown / unparsable): keep, original order
        for (int i = 0; i < start.size(); i++) {
            if (!used.contains(i)) reordered.add(start.get(i));
        }
        // JsonArray equality compares elements, so an unchanged order returns true without
        // rewriting the file or reloading.
        if (reordered.equals(start)) return true; // no change, no save
        root.add("start", reordered);
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /**
     * Writes one screen's {@code on_open} array (raw JSON text) in dialogs.json,
     * parse-validated before anything is written.
     */
    public static boolean setScreenOnOpen(String id, String screenId, String onOpenJson) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        if (!dialogs.has(screenId) || !dialogs.get(screenId).isJsonObject()) return false;
        JsonArray actions;
        try {
            actions = GSON.fromJson(onOpenJson, JsonArray.class);
        } catch (JsonParseException e) {
            // Invalid text returns false with nothing logged and the file unchanged. Null or empty
            // text removes on_open.
            return false;
        }
        JsonObject screen = dialogs.getAsJsonObject(screenId);
        // Null, from empty text, is treated like an empty array, so the screen keeps no on_open
        // key.
        if (actions == null || actions.size() == 0) screen.remove("on_open");
        else screen.add("on_open", actions);
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /**
     * Sets (or clears, for an empty array) the conditions on one start entry,
     * located by its screen id. JSON text is parsed first so a bad save can't
     * write a broken file. The legacy {@code conditions} key is dropped on write
     * (the UI edits canonical {@code if} only).
     */
    public static boolean setEntryConditions(String id, String screenId, String conditionJson) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("start") || !root.get("start").isJsonArray()) return false;
        JsonArray conds;
        try { // parse-first: bad saves never reach disk
            conds = GSON.fromJson(conditionJson, JsonArray.class);
        } catch (JsonParseException e) {
            // Invalid text returns false before any entry is touched. Null or empty text clears
            // the entry's conditions.
            return false;
        }
        boolean changed = false;
        for (JsonElement se : root.getAsJsonArray("start")) {
            if (!se.isJsonObject()) continue;
            JsonObject entry = se.getAsJsonObject();
            String target = entry.has("screen") && entry.get("screen").isJsonPrimitive()
                    ? entry.get("screen").getAsString() : null;
            // Only the first start entry naming the screen is changed. Later entries for the same
            // screen keep their conditions.
            if (!screenId.equals(target)) continue;
            // The legacy key is dropped even when conditions are being cleared, so after a save
            // only if remains.
            entry.remove("conditions"); // migrate away from the legacy key on save
            if (conds == null || conds.size() == 0) entry.remove("if");
            else entry.add("if", conds);
            changed = true;
            break;
        }
        // False when no start entry names the screen; the file is not written.
        if (!changed) return false;
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /**
     * Removes a screen from {@code dialogs.json}: deletes its key when present;
     * when the key is absent, scrubs the references to it instead (answer
     * {@code open} keys, direct open actions and emptied open_random lists).
     * Its start entries are removed either way. Returns false when
     * dialogs.json is missing, unreadable or can't be written.
     */
    public static boolean removeDialogScreen(String id, String screenId) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        JsonObject dialogs = root.getAsJsonObject("dialogs");

        // When the key exists, only the key and its start entries go. Answers on other screens
        // that still open it are left as they are.
        if (dialogs.has(screenId)) {
            dialogs.remove(screenId);
        } else {
            // Not under its own key: scrub every reference to it instead.
            for (String key : dialogs.keySet()) {
                if (!dialogs.get(key).isJsonObject()) continue;
                JsonObject screen = dialogs.getAsJsonObject(key);
                if (!screen.has("answers") || !screen.get("answers").isJsonArray()) continue;
                for (JsonElement ae : screen.getAsJsonArray("answers")) {
                    if (!ae.isJsonObject()) continue;
                    JsonObject answer = ae.getAsJsonObject();
                    if (answer.has("open") && answer.get("open").isJsonPrimitive()
                            && screenId.equals(answer.get("open").getAsString())) {
                        answer.remove("open");
                    }
                    // Action lists under `do` and `else` — strip direct open and any
                    // open_random list left empty without the screen.
                    for (String actKey : new String[] { "do", "else" }) {
                        if (!answer.has(actKey) || !answer.get(actKey).isJsonArray()) continue;
                        JsonArray keptActs = new JsonArray();
                        for (JsonElement de : answer.getAsJsonArray(actKey)) {
                            if (de.isJsonObject()) {
                                JsonObject act = de.getAsJsonObject();
                                String actType = act.has("type") && act.get("type").isJsonPrimitive()
                                        ? act.get("type").getAsString() : "";
                                boolean targets = act.has("screen") && act.get("screen").isJsonPrimitive()
                                        && screenId.equals(act.get("screen").getAsString());
                                // Only an open action aimed at this screen is dropped. Other
                                // action types, and open actions aimed elsewhere, are kept.
                                if (actType.equals("open") && targets) continue;
                                // stripScreen has already shortened the list in place. An
                                // open_random is dropped only when no screen is left, and
                                // otherwise stays with the rest.
                                if (actType.equals("open_random") && stripScreen(act, screenId)) continue;
                            }
                            // Entries that are not objects are kept as they are.
                            keptActs.add(de);
                        }
                        answer.add(actKey, keptActs);
                    }
                }
            }
        }
        // Remove its start entry.
        if (root.has("start") && root.get("start").isJsonArray()) {
            JsonArray kept = new JsonArray();
            for (JsonElement se : root.getAsJsonArray("start")) {
                String target = null;
                if (se.isJsonObject() && se.getAsJsonObject().has("screen")
                        && se.getAsJsonObject().get("screen").isJsonPrimitive()) {
                    target = se.getAsJsonObject().get("screen").getAsString();
                }
                if (!screenId.equals(target)) kept.add(se);
            }
            root.add("start", kept);
        }

        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /**
     * Toggles a screen's {@code silent} flag in {@code dialogs.json}.
     *
     * @return true when {@code dialogs.json} was rewritten
     */
    public static boolean toggleDialogSilent(String id, String screenId) {
        // Fold any pending position writes in first: the whole file is re-read
        // and rewritten, so a pending position would otherwise be lost.
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) {
            return false;
        }
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) {
            return false;
        }
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        if (!dialogs.has(screenId) || !dialogs.get(screenId).isJsonObject()) {
            return false;
        }
        JsonObject screen = dialogs.getAsJsonObject(screenId);
        // Only a JSON primitive can count as set; any other value is treated as not silent, and
        // the toggle sets it to true.
        boolean wasSilent = screen.has("silent") && screen.get("silent").isJsonPrimitive()
                && screen.get("silent").getAsBoolean();
        if (wasSilent) {
            screen.remove("silent"); // silent false = the default -> keep the JSON lean
        } else {
            screen.addProperty("silent", true);
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload(); // so the next interaction sees the new flag
        return true;
    }

    /**
     * Adds / removes {@code screenId} in the {@code start} entry array.
     * Removing drops every entry naming it.
     *
     * @return true when {@code dialogs.json} was rewritten
     */
    public static boolean toggleDialogEntry(String id, String screenId) {
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) {
            return false;
        }
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) {
            return false;
        }
        if (!root.getAsJsonObject("dialogs").has(screenId)) {
            return false; // only real screens can be toggled in/out
        }
        JsonArray start = root.has("start") && root.get("start").isJsonArray()
                ? root.getAsJsonArray("start") : new JsonArray();

        // Remove ALL entries naming this screen; if there were none, add one.
        JsonArray kept = new JsonArray();
        boolean wasEntry = false;
        for (JsonElement se : start) {
            String target = null;
            if (se.isJsonObject() && se.getAsJsonObject().has("screen")
                    && se.getAsJsonObject().get("screen").isJsonPrimitive()) {
                target = se.getAsJsonObject().get("screen").getAsString();
            }
            // Every entry naming the screen is removed at once, duplicates included. A second
            // toggle then adds a single entry back.
            if (screenId.equals(target)) {
                wasEntry = true; // dropped
            } else {
                kept.add(se);
            }
        }
        // A new entry goes to the end of start, the lowest priority in the order
        // reorderStartEntries maintains.
        if (!wasEntry) {
            JsonObject entry = new JsonObject();
            entry.addProperty("screen", screenId);
            kept.add(entry);
        }
        root.add("start", kept);

        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /**
     * Persists a screen's position in the dialog editor's flow graph as
     * {@code editor_pos: [x, y]} in {@code dialogs.json} (debounced), so a drag
     * survives the editor closing. Returns false when {@code dialogs.json} is
     * missing/unreadable or the screen key isn't in it.
     */
    public static boolean setDialogEditorPos(String id, String screenId, int x, int y) {
        // The edit lands on the pending copy when one exists. Otherwise the disk file is read, and
        // that tree becomes the pending copy.
        JsonObject root = workingDialogs(id);
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        // A missing screen returns before anything is queued, so a stray drag never creates a
        // pending write.
        if (!dialogs.has(screenId) || !dialogs.get(screenId).isJsonObject()) return false;
        JsonArray pos = new JsonArray();
        pos.add(x);
        pos.add(y);
        // The existing position array is replaced whole, never merged.
        dialogs.getAsJsonObject(screenId).add("editor_pos", pos);
        // Mid-drag firehose: defer the disk write (same debounce as cursors).
        PENDING_DIALOGS.put(id, root);
        PENDING_DIALOGS_AGE.put(id, 0);
        return true;
    }

    /**
     * Seeds missing {@code editor_pos} values ([x, y]) in {@code dialogs.json}
     * for many screens at once (debounced write). Screens that already carry a
     * position are never overwritten.
     *
     * @return how many screens received a position
     */
    public static int fillDialogEditorPositions(String id, List<String> screenIds, List<Integer> xs, List<Integer> ys) {
        if (screenIds.isEmpty()) return 0;
        JsonObject root = workingDialogs(id);
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return 0;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        int written = 0;
        // Only indexes present in all three lists are used. Example: three ids with two xs seed at
        // most the first two screens.
        for (int i = 0; i < screenIds.size() && i < xs.size() && i < ys.size(); i++) {
            String screenId = screenIds.get(i);
            if (!dialogs.has(screenId) || !dialogs.get(screenId).isJsonObject()) continue;
            JsonObject screen = dialogs.getAsJsonObject(screenId);
            if (screen.has("editor_pos")) continue;
            JsonArray pos = new JsonArray();
            pos.add(xs.get(i));
            pos.add(ys.get(i));
            screen.add("editor_pos", pos);
            written++;
        }
        // With nothing seeded, nothing is queued, so existing positions never trigger a write.
        if (written == 0) return 0;
        PENDING_DIALOGS.put(id, root);
        PENDING_DIALOGS_AGE.put(id, 0);
        return written;
    }

    /** The editable copy of a dialogs.json: the pending working copy, else the file on disk. */
    private static JsonObject workingDialogs(String id) {
        JsonObject pending = PENDING_DIALOGS.get(id);
        if (pending != null) return pending;
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file)) {
            // An empty file parses to null here, and the callers treat that as missing.
            return GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return null;
        }
    }

    /** Debounce for dialog writes: latest working copy + ticks since last touch. */
    private static final Map<String, JsonObject> PENDING_DIALOGS = new HashMap<>();
    /**
     * Its keys always mirror PENDING_DIALOGS: every put and remove happens on both maps together.
     */
    private static final Map<String, Integer> PENDING_DIALOGS_AGE = new HashMap<>();

    /** Writes one NPC's pending dialogs.json working copy to disk now (no-op when nothing is pending). */
    public static void flushPendingDialogs(String id) {
        // The entry is removed before the file check, so a pending copy for a deleted dialogs.json
        // is dropped without a write.
        JsonObject root = PENDING_DIALOGS.remove(id);
        PENDING_DIALOGS_AGE.remove(id);
        if (root == null) return;
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return;
        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
        }
    }

    /**
     * This mirrors tickPendingWrites: due ids are collected first because flushPendingDialogs
     * removes from PENDING_DIALOGS_AGE.
     */
    private static void tickPendingDialogWrites() {
        if (PENDING_DIALOGS.isEmpty()) return;
        List<String> due = null;
        for (Map.Entry<String, Integer> entry : PENDING_DIALOGS_AGE.entrySet()) {
            int age = entry.getValue() + 1;
            entry.setValue(age);
            if (age < FLUSH_DELAY_TICKS) continue;
            if (due == null) due = new ArrayList<>();
            due.add(entry.getKey());
        }
        if (due == null) return;
        for (String id : due) {
            flushPendingDialogs(id);
        }
    }

    /** Writes every pending dialogs.json working copy — called before any full reload. */
    public static void flushAllPendingDialogs() {
        // The loop iterates a copy of the keys because flushPendingDialogs removes each key from
        // PENDING_DIALOGS.
        for (String id : new ArrayList<>(PENDING_DIALOGS.keySet())) {
            flushPendingDialogs(id);
        }
    }

    /**
     * Rewrites one dialog screen (text + answers) in {@code dialogs.json}, so the
     * in-game dialog editor can save changes back. Answer actions are NOT touched —
     * existing answers keep theirs, new answers get none.
     *
     * @param origIndexes per final answer, the ORIGINAL answer index it came from
     *                    ({@code -1} for a brand-new answer with no actions)
     * @return true when {@code dialogs.json} was rewritten
     */
    public static boolean setDialogScreen(String id, String screenId, String text,
                                          List<Integer> origIndexes, List<String> answers) {
        return setDialogScreen(id, screenId, text, origIndexes, answers, Collections.emptyList());
    }

    /** {@link #setDialogScreen} plus each final answer's actions as JSON (parallel to {@code answers}). */
    public static boolean setDialogScreen(String id, String screenId, String text,
                                          List<Integer> origIndexes, List<String> answers,
                                          List<String> actionJson) {
        return setDialogScreen(id, screenId, text, origIndexes, answers, actionJson, Collections.emptyList());
    }

    /** {@link #setDialogScreen} plus each final answer's display conditions as JSON (parallel to {@code answers}). */
    public static boolean setDialogScreen(String id, String screenId, String text,
                                          List<Integer> origIndexes, List<String> answers,
                                          List<String> actionJson, List<String> conditionJson) {
        return setDialogScreen(id, screenId, text, origIndexes, answers, actionJson, conditionJson,
                Collections.emptyList());
    }

    /** {@link #setDialogScreen} plus each final answer's editor {@code quest_marker} ("quest[@stage]"; "" = none, parallel to {@code answers}). */
    public static boolean setDialogScreen(String id, String screenId, String text,
                                          List<Integer> origIndexes, List<String> answers,
                                          List<String> actionJson, List<String> conditionJson,
                                          List<String> markers) {
        return setDialogScreen(id, screenId, text, origIndexes, answers, actionJson, conditionJson, markers,
                Collections.emptyList());
    }

    /**
     * {@link #setDialogScreen} plus each final answer's editor {@code else} —
     * the denied-branch actions run when the answer's {@code if} conditions
     * fail (parallel to {@code answers}; empty arrays clear the else).
     */
    public static boolean setDialogScreen(String id, String screenId, String text,
                                          List<Integer> origIndexes, List<String> answers,
                                          List<String> actionJson, List<String> conditionJson,
                                          List<String> markers, List<String> elseJson) {
        // Fold any pending drag/nudge write in first (we re-read and rewrite the file).
        flushPendingDialogs(id);
        Path file = npcsRoot().resolve(id).resolve("dialogs.json");
        if (!Files.isRegularFile(file)) return false;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            LegendaryNPC.LOG.error("Could not read dialogs.json for {}", id, e);
            return false;
        }
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) return false;
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        if (!dialogs.has(screenId) || !dialogs.get(screenId).isJsonObject()) return false;

        JsonObject screen = dialogs.getAsJsonObject(screenId);
        screen.addProperty("text", text);
        // Every other field of the screen and of kept answers is carried
        // forward, so saving never wipes data the editor doesn't touch.
        JsonArray oldArray = screen.has("answers") && screen.get("answers").isJsonArray()
                ? screen.getAsJsonArray("answers") : new JsonArray();
        JsonArray newArray = new JsonArray();
        for (int i = 0; i < answers.size(); i++) {
            // origIndexes must have at least as many entries as answers. Example: old answers [A,
            // B, C] with origIndexes [2, -1, 0] give [C, new, A], and B is dropped.
            int orig = origIndexes.get(i);
            JsonObject obj;
            if (orig >= 0 && orig < oldArray.size() && oldArray.get(orig).isJsonObject()) {
                // The old answer object itself is reused, so its fields that are not set below
                // (else, quest_marker, custom keys) carry over unless their list supplies a value.
                obj = oldArray.get(orig).getAsJsonObject(); // keeps the answer's other fields
            } else {
                obj = new JsonObject();
            }
            obj.addProperty("text", answers.get(i));
            // A list shorter than answers leaves the remaining answers' field untouched. The
            // overloads pass empty lists for exactly this, so an older caller never clears
            // actions, conditions, markers or else branches.
            if (i < actionJson.size()) {
                try {
                    // The editor is the single editable source - if it authored
                    // actions, REPLACE the old ones (including a kept legacy
                    // `open`, so it can't override/duplicate the editor's
                    // navigation); no actions = no navigation.
                    JsonArray acts = GSON.fromJson(actionJson.get(i), JsonArray.class);
                    // When the editor sends actions for an answer, the legacy open key is removed
                    // even if the new action list is empty. After an editor save, navigation comes
                    // only from do.
                    obj.remove("open"); // an editor save owns navigation; no dead legacy key
                    if (acts == null || acts.size() == 0) obj.remove("do");
                    else obj.add("do", acts);
                } catch (JsonParseException e) {
                    LegendaryNPC.LOG.error("Invalid action json for {} answer {}", screenId, i, e);
                }
            }
            if (i < conditionJson.size()) {
                try {
                    // Canonical key is `if`; the editor's edit is the single
                    // source, so drop the legacy `conditions` key too.
                    JsonArray conds = GSON.fromJson(conditionJson.get(i), JsonArray.class);
                    if (conds == null || conds.size() == 0) {
                        obj.remove("if");
                        obj.remove("conditions");
                    } else {
                        obj.remove("conditions");
                        obj.add("if", conds);
                    }
                } catch (JsonParseException e) {
                    LegendaryNPC.LOG.error("Invalid condition json for {} answer {}", screenId, i, e);
                }
            }
            if (i < elseJson.size()) {
                try {
                    JsonArray elses = GSON.fromJson(elseJson.get(i), JsonArray.class);
                    if (elses == null || elses.size() == 0) obj.remove("else");
                    else obj.add("else", elses);
                } catch (JsonParseException e) {
                    LegendaryNPC.LOG.error("Invalid else json for {} answer {}", screenId, i, e);
                }
            }
            if (i < markers.size()) {
                String marker = markers.get(i);
                // A null or blank marker removes the key instead of storing an empty string.
                if (marker == null || marker.isBlank()) obj.remove("quest_marker");
                else obj.addProperty("quest_marker", marker);
            }
            newArray.add(obj);
        }
        screen.add("answers", newArray);

        try (Writer writer = Files.newBufferedWriter(file)) {
            PRETTY.toJson(root, writer);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not write dialogs.json for {}", id, e);
            return false;
        }
        // Hot-reload so the next interact sees the new text.
        reload();
        return true;
    }

    /**
     * Creates a minimal starter {@code npc.json} for a template folder that has
     * none, then hot-reloads the pool. Returns true when created; false when the
     * file already exists or can't be written.
     */
    public static boolean createTemplate(String id) {
        Path folder = npcsRoot().resolve(id);
        Path file = folder.resolve("npc.json");
        // Files.exists refuses the path even when npc.json is a directory, so nothing existing is
        // ever overwritten.
        if (Files.exists(file)) {
            return false; // never clobber an existing template
        }

        JsonObject root = new JsonObject();
        // The first character is upper-cased for the display name. Example: "blacksmith" becomes
        // "Blacksmith".
        root.addProperty("name", id.substring(0, 1).toUpperCase() + id.substring(1)); // capitalized id

        JsonObject appearance = new JsonObject();
        appearance.addProperty("model", "minecraft:player");
        appearance.addProperty("animation", "idle");
        appearance.addProperty("animation_controller", "controller");
        root.add("appearance", appearance);

        JsonObject attributes = new JsonObject();
        attributes.addProperty("max_health", 20);
        attributes.addProperty("vulnerable", false);    // invulnerable by default
        attributes.addProperty("looks_at_player", true);
        attributes.addProperty("movable", false);
        attributes.addProperty("gravity", true);
        attributes.addProperty("invisible", false);
        attributes.addProperty("untargetable", false);
        root.add("attributes", attributes);

        try {
            Files.createDirectories(folder);
            try (Writer writer = Files.newBufferedWriter(file)) {
                PRETTY.toJson(root, writer);
            }
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not create template {}", id, e);
            return false;
        }
        reload();
        return true;
    }

    /** Converts a Java scalar into the matching JSON primitive (bool / whole number / decimal / string). */
    private static JsonElement toJson(Object value) {
        if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (value instanceof Number n) {
            double d = n.doubleValue();
            // Keep whole numbers as integers so slots/seeds/counts stay clean in the file.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return new JsonPrimitive((long) d);
            }
            return new JsonPrimitive(n);
        }
        // A null value becomes an empty string primitive, and any other object becomes its
        // toString() text.
        return new JsonPrimitive(value == null ? "" : value.toString());
    }

    /** Every loaded board of every template: definition id -> (board id -> definition). */
    public static Map<String, Map<String, BoardDefinition>> allBoards() {
        // This returns the currently published map itself. A caller holding it keeps that snapshot
        // after a later reload.
        return BOARDS;
    }

    /** One board definition, by template + board id. */
    public static BoardDefinition getBoard(String definitionId, String boardId) {
        Map<String, BoardDefinition> m = BOARDS.get(definitionId);
        // An unknown template and an unknown board id both give null.
        return m == null ? null : m.get(boardId);
    }

    /** Loaded template ids (NPC lookup / command suggestions). */
    public static Set<String> ids() {
        // The view wraps the map current at call time. A later reload publishes a new map, and
        // this view does not follow it.
        return Collections.unmodifiableSet(DEFINITIONS.keySet());
    }

    /**
     * Re-reads just one template from disk and swaps its entries into the pool,
     * leaving every other template untouched. It flushes that template's pending
     * writes first, re-copies the current maps (lock-free reads elsewhere keep
     * their consistent snapshot), and bumps VERSION once.
     *
     * <p>The global registries are NOT rebuilt here; the full {@link #reload()}
     * owns those.</p>
     *
     * @return true when the template was found and swapped in
     */
    public static boolean reloadOne(String id) {
        // Pending edits are flushed first, so the re-read sees the latest in-memory changes
        // instead of an older file.
        flushPending(id);
        flushPendingDialogs(id);
        Path folder = npcsRoot().resolve(id);
        if (!Files.isDirectory(folder)) return false;

        // Each map is copied and never changed in place, so readers holding the previous map keep
        // a consistent snapshot while this one is built.
        Map<String, NpcDefinition> newDefinitions = new TreeMap<>(DEFINITIONS);
        Map<String, DialogDefinition> newDialogs = new HashMap<>(DIALOGS);
        Set<String> newMarkerDialogs = new HashSet<>(MARKER_DIALOGS);
        Set<String> newPolledMarkers = new HashSet<>(POLLED_MARKERS);
        Map<String, Map<String, BoardDefinition>> newBoards = new HashMap<>(BOARDS);

        // Drop the old entries for this one template, then re-read them from disk.
        newDefinitions.remove(id);
        newDialogs.remove(id);
        newMarkerDialogs.remove(id);
        newPolledMarkers.remove(id);
        newBoards.remove(id);
        // loadFolder looks up the previous good definition in the live DEFINITIONS, which still
        // holds it at this point. So removing the id from newDefinitions above does not lose the
        // fallback for a broken npc.json. A dialogs.json or boards.json that fails to parse has no
        // such fallback, so this template's dialog or boards disappear until the file is fixed.
        loadFolder(folder, newDefinitions, newDialogs, newMarkerDialogs, newPolledMarkers, newBoards);

        // Single volatile writes publish the change for the lock-free readers.
        DEFINITIONS = newDefinitions;
        DIALOGS = newDialogs;
        MARKER_DIALOGS = newMarkerDialogs;
        POLLED_MARKERS = newPolledMarkers;
        BOARDS = newBoards;
        VERSION++;
        // False when the folder has no npc.json, or when its npc.json is broken and no earlier
        // definition existed; the template is then absent from the pool. A missing folder returns
        // earlier and leaves every old entry in place.
        return newDefinitions.containsKey(id);
    }

    /**
     * After a global registry reload, drops every cached ability and refreshes
     * the abilities of all online players. Without a running server only the
     * cache is cleared.
     */
    private static void refreshAbilitiesOnline() {
        // The cache is cleared even with no server running, so a later lookup cannot see abilities
        // from the old registries.
        PlayerAbilities.invalidateAll();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Each player from m_6846_().m_11314_() is refreshed with reason CHANGED, after the cache
        // was cleared.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PlayerAbilities.refresh(player, AbilitiesChangedEvent.Reason.CHANGED);
        }
    }

    /**
     * (Re)loads all templates from {@code config/legendarynpc/npcs/}.
     *
     * @return how many templates loaded successfully
     */
    public static int reload() {
        // Errors are cleared first, so after this call ConfigErrors holds only what this pass
        // recorded.
        ConfigErrors.clear();
        // Commit pending cursor/position writes to disk FIRST, so this reload
        // (which re-reads every npc.json) can't clobber a just-dragged NPC.
        flushAllPending();
        // Global registries before the per-NPC pool.
        ConfigLootManager.reload();
        QuestManager.reload();
        TutorialManager.reload();
        QuestItemManager.reload();
        refreshAbilitiesOnline();
        // Re-register the advancement triggers against the fresh registries.
        AdvancementTriggers.reload();
        writeGuide();
        Path root = npcsRoot();
        try {
            Files.createDirectories(root); // first-run scaffolding
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not create NPC config folder {}", root, e);
            // If the folder can't be created or listed, the old maps stay published and VERSION is
            // not bumped. The returned count is the old size.
            return DEFINITIONS.size();
        }

        Map<String, NpcDefinition> newDefinitions = new TreeMap<>();
        Map<String, DialogDefinition> newDialogs = new HashMap<>();
        Set<String> newMarkerDialogs = new HashSet<>();
        Set<String> newPolledMarkers = new HashSet<>();
        Map<String, Map<String, BoardDefinition>> newBoards = new HashMap<>();

        // Every folder under npcs/ is one template; folder name = template name.
        try (Stream<Path> folders = Files.list(root)) {
            // Folders without npc.json are skipped by loadFolder, so a template whose npc.json was
            // deleted drops out of the pool on a full reload.
            folders.filter(Files::isDirectory).forEach(folder ->
                    loadFolder(folder, newDefinitions, newDialogs, newMarkerDialogs, newPolledMarkers, newBoards));
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not list NPC config folder {}", root, e);
            return DEFINITIONS.size();
        }

        // Swap single volatile references at the end so lock-free reads see
        // either the old map or the new one, never a half-filled map.
        DEFINITIONS = newDefinitions;
        DIALOGS = newDialogs;
        MARKER_DIALOGS = newMarkerDialogs;
        POLLED_MARKERS = newPolledMarkers;
        BOARDS = newBoards;
        // VERSION changes once per reload, after all five maps are published, so a reader that
        // sees the new number also sees the new maps.
        VERSION++;

        LegendaryNPC.LOG.info("Loaded {} NPC definition(s): {}", newDefinitions.size(), newDefinitions.keySet());
        return newDefinitions.size();
    }

    /**
     * Writes the bundled modder guide to {@code config/legendarynpc/}, refreshing
     * it only when the bundled copy differs so the file's timestamp reflects the
     * last real change. Best-effort and can't fail a reload.
     */
    private static void writeGuide() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("legendarynpc");
        Path guide = dir.resolve("LEGENDARY_NPC_GUIDE.txt");
        try {
            Files.createDirectories(dir);
            try (InputStream in = NpcDefinitionManager.class.getResourceAsStream(
                    "/assets/legendarynpc/LEGENDARY_NPC_GUIDE.txt")) {
                if (in == null) {
                    return; // guide not bundled in this build - nothing to write
                }
                byte[] bundled = in.readAllBytes();
                // Files are compared byte for byte. An unchanged guide is not rewritten, so its
                // timestamp shows the last real change.
                if (Files.isRegularFile(guide) && Arrays.equals(bundled, Files.readAllBytes(guide))) {
                    return; // already current - leave the timestamp untouched
                }
                Files.write(guide, bundled);
            }
        } catch (IOException e) {
            // A failure is only logged as a warning, so the reload goes on without the guide.
            LegendaryNPC.LOG.warn("Could not write NPC guide: {}", e.getMessage());
        }
    }

    /** Parses one template folder into the target maps, skipping (with a log) on errors. */
    private static void loadFolder(Path folder, Map<String, NpcDefinition> targetDefinitions,
                                   Map<String, DialogDefinition> targetDialogs,
                                   Set<String> targetMarkerDialogs, Set<String> targetPolledMarkers,
                                   Map<String, Map<String, BoardDefinition>> targetBoards) {
        // The folder name is the template id used in every map and lookup.
        String id = folder.getFileName().toString();

        Path npcFile = folder.resolve("npc.json");
        if (!Files.isRegularFile(npcFile)) {
            LegendaryNPC.LOG.warn("NPC folder '{}' has no npc.json - skipping", id);
            return;
        }
        NpcDefinition def = parse(npcFile, NpcDefinition.class, id, "npc.json");
        // A broken npc.json keeps the template's PREVIOUS good definition
        // alive instead of dropping the template.
        if (def == null) {
            // DEFINITIONS is still the map from before this load, because reload() and reloadOne()
            // only swap it after every folder is read. That ordering is what lets a broken
            // npc.json fall back to the last good definition. Publishing the new map earlier would
            // drop the template instead.
            NpcDefinition previous = DEFINITIONS.get(id);
            if (previous != null) targetDefinitions.put(id, previous);
            return;
        }
        targetDefinitions.put(id, def);

        // Optional - a template without a dialogs.json simply has nothing to say.
        // A broken dialogs.json only loses dialog; the NPC itself loads fine.
        Path dialogFile = folder.resolve("dialogs.json");
        if (Files.isRegularFile(dialogFile)) {
            DialogDefinition dialog = parse(dialogFile, DialogDefinition.class, id, "dialogs.json");
            if (dialog != null) {
                targetDialogs.put(id, dialog);
                // Remember templates whose dialog can flip a quest marker, and the
                // ones that can only be caught by polling.
                if (DialogLogic.dialogHasMarker(dialog)) {
                    targetMarkerDialogs.add(id);
                    if (DialogLogic.markerNeedsPolling(dialog)) {
                        targetPolledMarkers.add(id);
                    }
                }
            }
        }
        // Optional - boards.json holds any number of boards keyed by id.
        Path boardsFile = folder.resolve("boards.json");
        if (Files.isRegularFile(boardsFile)) {
            Map<String, BoardDefinition> boards = parseBoards(boardsFile, id);
            // A boards.json yielding no boards leaves the template out of BOARDS, so getBoard
            // returns null for it.
            if (!boards.isEmpty()) targetBoards.put(id, boards);
        }
    }

    /**
     * Parses one boards.json into its boards; keys starting with "_" are
     * skipped. A bad file is recorded as a config error and yields whatever
     * boards parsed before the failure.
     */
    private static Map<String, BoardDefinition> parseBoards(Path file, String id) {
        Map<String, BoardDefinition> result = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) return result;
            for (String key : root.keySet()) {
                // Keys starting with "_" are skipped, e.g. "_comment", so notes can sit beside the
                // boards.
                if (key.startsWith("_")) continue;
                // A value that fails to parse as a BoardDefinition throws and ends the loop.
                // Boards read before it are kept in the result.
                BoardDefinition board = GSON.fromJson(root.get(key), BoardDefinition.class);
                if (board != null) result.put(key, board);
            }
        } catch (IOException | JsonParseException e) {
            ConfigErrors.record(id + "/boards.json", e);
        }
        return result;
    }

    /**
     * Reads and parses one JSON file, or {@code null} on any error. A broken or
     * unreadable file must never take down the NPC, dialog and quest systems —
     * the error is recorded and the caller simply doesn't get that data.
     */
    private static <T> T parse(Path file, Class<T> type, String id, String label) {
        try (Reader reader = Files.newBufferedReader(file)) {
            T parsed = GSON.fromJson(reader, type);
            if (parsed == null) {
                // An empty file is only logged and not recorded in ConfigErrors. The null return
                // still makes loadFolder keep the previous definition.
                LegendaryNPC.LOG.warn("{} for '{}' was empty - skipping", label, id);
            }
            return parsed;
        } catch (IOException | JsonParseException e) {
            ConfigErrors.record(id + "/" + label, e);
            return null;
        }
    }
}
