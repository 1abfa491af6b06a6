/*
 * Per-player route-editing state is kept in a static map keyed by player UUID. Control-packet ops
 * and block clicks become edits of one NPC definition's routines JSON array. Edits go from handle
 * or placeFromClick through addPoint or removePoint, which use the routine and points helpers. The
 * result is then persisted by save, reapplied to live NPCs by afterDefinitionChange, and pushed to
 * clients as RouteSyncPacket by sync. editIndex picks which routine is edited and selectedPoint
 * picks a point inside it; both are read and reset across these methods.
 */
package com.quadavik.legendarynpc.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.RouteSyncPacket;
import com.quadavik.legendarynpc.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side route editing for the player holding the Moving Tool:
 *   - right-click a block (route mode) -> append / insert a routine point
 *   - select a placed point (click it) then right-click a block -> move it
 *   - clear, switch edited routine
 * Every change writes the NPC's definition JSON and re-applies it to the live NPC,
 * then re-syncs the pathfinder state to the HUD.
 */
public final class NpcRouteEditing {

    /**
     * Mutable per-player editing state, created with route mode off, the first routine chosen and
     * no point selected.
     */
    private static final class State {
        boolean routeMode = false;
        /**
         * Not bounded by the routine count: routine() returns null for an out-of-range index
         * unless asked to create, and sync then reports no edited routine.
         */
        int editIndex = 0;
        /** Selected point to move, or -1. */
        int selectedPoint = -1;
    }

    /**
     * Entries are created lazily by state() and removed by forget.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private NpcRouteEditing() {
    }

    /**
     * Writers use this so they always get an entry; the read-only getters below use get() so a
     * query never creates state.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), k -> new State());
    }

    public static void forget(UUID player) {
        STATES.remove(player);
    }

    public static boolean inRouteMode(ServerPlayer player) {
        // A player with no entry counts as not in route mode.
        State s = STATES.get(player.m_20148_());
        return s != null && s.routeMode;
    }

    public static int editIndex(ServerPlayer player) {
        State s = STATES.get(player.m_20148_());
        // A player with no entry reports routine 0, the same as a fresh State.
        return s == null ? 0 : s.editIndex;
    }

    public static void onDeselect(ServerPlayer player) {
        State s = STATES.get(player.m_20148_());
        // Nothing to clear if the player never edited, and no entry is created here.
        if (s == null) {
            return;
        }
        s.selectedPoint = -1;
    }

    /** The NPC the player has selected, or null. */
    private static NpcEntity selectedNpc(ServerPlayer player) {
        UUID id = NpcMovingToolEvents.getSelected(player);
        if (id == null) {
            return null;
        }
        // Looks the UUID up only in the player's current level, so an NPC in another level, or any
        // non-NPC entity, yields null.
        Entity e = player.m_284548_().m_8791_(id);
        return e instanceof NpcEntity npc ? npc : null;
    }

    // ---- Control packet ----

    public static void handle(ServerPlayer player, byte op, int index) {
        // The op is dropped silently unless one of these two player checks passes; the second is
        // asked with level 2.
        if (!player.m_7500_() && !player.m_20310_(2)) {
            return;
        }
        NpcEntity npc = selectedNpc(player);
        // State is fetched even when no NPC is selected, because ops 0 and 4 work without one.
        State s = state(player);
        switch (op) {
            case 0 -> {
                s.routeMode = !s.routeMode;
                // Any selection is dropped on a mode switch so a stale point is not moved later.
                s.selectedPoint = -1;
                player.m_5661_(Component.m_237113_(s.routeMode
                        ? "Route mode: right-click blocks to add points, V for the routine menu, Shift+V to leave"
                        : "Move mode").m_130940_(s.routeMode ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
                if (npc != null) {
                    sync(player, npc);
                }
            }
            case 1 -> {
                if (npc == null) {
                    return;
                }
                // Clicking the selected point again deselects it: with selectedPoint 2, index 2
                // gives -1 and index 3 gives 3. The index is not range-checked here; sync resets
                // it when it is past the end.
                s.selectedPoint = (s.selectedPoint == index) ? -1 : index;
                player.m_5661_(Component.m_237113_(s.selectedPoint < 0
                        ? "Point deselected"
                        : "Point " + (index + 1) + " selected. Right-click a block to move it.")
                        .m_130940_(ChatFormatting.YELLOW), true);
                sync(player, npc);
            }
            case 2 -> {
                if (npc == null) {
                    return;
                }
                removePoint(player, npc, index);
            }
            case 3 -> {
                if (npc == null) {
                    return;
                }
                JsonArray routines = NpcDefinitionManager.routinesArray(npc.getDefinitionId());
                // create is false, so clearing a routine that does not exist changes nothing and
                // saves nothing.
                JsonObject routine = routine(routines, s.editIndex, false);
                if (routine == null) {
                    return;
                }
                // Replaces the points with a fresh empty array rather than removing elements one
                // by one.
                routine.add("points", new JsonArray());
                s.selectedPoint = -1;
                save(player, npc, routines, "Route cleared");
            }
            case 4 -> {
                // Negative values become 0; larger values are kept, and addPoint later grows the
                // array up to that routine.
                s.editIndex = Math.max(0, index);
                s.selectedPoint = -1;
                if (npc != null) {
                    sync(player, npc);
                }
            }
            case 5 -> {
                if (npc == null) {
                    return;
                }
                // Adds a point at the player's own position, always appended because insert is
                // false.
                addPoint(player, npc, player.m_20185_(), player.m_20186_(), player.m_20189_(), false);
            }
            case 6 -> {
                // Deletes the point chosen earlier with op 1, if any.
                if (npc != null && s.selectedPoint >= 0) {
                    removePoint(player, npc, s.selectedPoint);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Right-click-a-block while in route mode. If a point is selected, moves it to
     * [hit]; otherwise appends a new point (or inserts after the selected point when
     * [insert] is true).
     */
    public static void placeFromClick(ServerPlayer player, NpcEntity npc, Vec3 hit, boolean insert) {
        State s = state(player);
        // Coordinates are kept to two decimals, for example 12.3456 becomes 12.35.
        double x = round(hit.f_82479_);
        double y = round(hit.f_82480_);
        double z = round(hit.f_82481_);
        // An insert with a selection falls through to addPoint, so only a plain click moves the
        // point.
        if (s.selectedPoint >= 0 && !insert) {
            JsonArray routines = NpcDefinitionManager.routinesArray(npc.getDefinitionId());
            JsonObject routine = routine(routines, s.editIndex, false);
            if (routine == null) {
                return;
            }
            JsonArray points = points(routine);
            // The selection can outlive a shrink of the list; it is dropped without saving.
            if (s.selectedPoint >= points.size()) {
                s.selectedPoint = -1;
                return;
            }
            // Gson throws if this element is not a JSON object.
            JsonObject p = points.get(s.selectedPoint).getAsJsonObject();
            p.addProperty("x", x);
            p.addProperty("y", y);
            p.addProperty("z", z);
            // The index is copied before the selection is cleared so the message still names the
            // point.
            int moved = s.selectedPoint;
            s.selectedPoint = -1;
            save(player, npc, routines, "Point " + (moved + 1) + " moved");
            return;
        }
        addPoint(player, npc, x, y, z, insert);
    }

    private static void addPoint(ServerPlayer player, NpcEntity npc, double x, double y, double z, boolean insert) {
        State s = state(player);
        JsonArray routines = NpcDefinitionManager.routinesArray(npc.getDefinitionId());
        // create is true so the first point can bring the routine, and any routines before it,
        // into being.
        JsonObject routine = routine(routines, s.editIndex, true);
        if (routine == null) {
            return;
        }
        JsonArray points = points(routine);
        JsonObject p = new JsonObject();
        p.addProperty("x", round(x));
        p.addProperty("y", round(y));
        p.addProperty("z", round(z));
        p.addProperty("wait", 0);
        // Appends by default; an insert goes right after a valid selection. Example: 4 points,
        // selected 1, so at is 2 and the message reads "Point 3 added (5 total)".
        int at = points.size();
        if (insert && s.selectedPoint >= 0 && s.selectedPoint < points.size()) {
            at = s.selectedPoint + 1;
        }
        // Copies the points into a new array, placing the new point before the element at index
        // at.
        JsonArray rebuilt = new JsonArray();
        for (int i = 0; i < points.size(); i++) {
            if (i == at) {
                rebuilt.add(p);
            }
            rebuilt.add(points.get(i));
        }
        // When at equals the old size no loop step matched, so the point goes on the end.
        if (at >= points.size()) {
            rebuilt.add(p);
        }
        routine.add("points", rebuilt);
        // After an insert the new point stays selected, so repeated inserts chain in order; after
        // an append nothing is selected.
        s.selectedPoint = insert ? at : -1;
        save(player, npc, routines, "Point " + (at + 1) + " added (" + rebuilt.size() + " total)");
    }

    private static void removePoint(ServerPlayer player, NpcEntity npc, int index) {
        State s = state(player);
        JsonArray routines = NpcDefinitionManager.routinesArray(npc.getDefinitionId());
        JsonObject routine = routine(routines, s.editIndex, false);
        if (routine == null) {
            return;
        }
        JsonArray points = points(routine);
        // Out-of-range indexes, including -1, are ignored without a message.
        if (index < 0 || index >= points.size()) {
            return;
        }
        points.remove(index);
        routine.add("points", points);
        s.selectedPoint = -1;
        save(player, npc, routines, "Point " + (index + 1) + " removed");
    }

    // ---- JSON helpers ----

    private static double round(double v) {
        // Math.round rounds half up, so -3.456 becomes -346 / 100 = -3.46.
        return Math.round(v * 100.0) / 100.0;
    }

    /** The routine at [index], growing the array when [create] (for the first point). */
    private static JsonObject routine(JsonArray routines, int index, boolean create) {
        // Appends default routines until index exists. For an empty array and index 2 it makes
        // "routine", "routine2" and "routine3"; without create it returns null at once.
        while (index >= routines.size()) {
            if (!create) {
                return null;
            }
            JsonObject r = new JsonObject();
            r.addProperty("name", routines.isEmpty() ? "routine" : "routine" + (routines.size() + 1));
            r.addProperty("enabled", true);
            r.addProperty("loop", "cycle");
            r.addProperty("speed", 1.0);
            r.add("points", new JsonArray());
            routines.add(r);
        }
        JsonElement e = routines.get(index);
        // A non-object entry is replaced in place by an empty object, whose points array is later
        // added by points().
        if (!e.isJsonObject()) {
            JsonObject r = new JsonObject();
            routines.set(index, r);
            return r;
        }
        return e.getAsJsonObject();
    }

    private static JsonArray points(JsonObject routine) {
        // A missing or non-array points value is replaced by a new empty array stored on the
        // routine, so callers always mutate the stored array.
        if (routine.has("points") && routine.get("points").isJsonArray()) {
            return routine.getAsJsonArray("points");
        }
        JsonArray points = new JsonArray();
        routine.add("points", points);
        return points;
    }

    // ---- Persist + re-apply + sync ----

    private static void save(ServerPlayer player, NpcEntity npc, JsonArray routines, String message) {
        // On failure only the red message is shown; the live NPCs are not touched, but selection
        // changes the caller already made stay.
        if (!NpcDefinitionManager.setRoutines(npc.getDefinitionId(), routines)) {
            player.m_5661_(Component.m_237113_("Could not save routines").m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Passes the current editIndex, so the sender keeps editing the same routine.
        afterDefinitionChange(player, npc.getDefinitionId(), state(player).editIndex);
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.GREEN), true);
    }

    /**
     * After any definition + routine persistence, every live NPC of that definition
     * re-applies the new data and every player's selection view re-syncs. The sender's
     * route edit index is set to [editIndex], or left unchanged when it is negative.
     */
    public static void afterDefinitionChange(ServerPlayer sender, String definitionId, int editIndex) {
        // A negative editIndex means the caller wants the sender's routine choice kept.
        if (editIndex >= 0) {
            state(sender).editIndex = editIndex;
        }
        // Every live NPC of this definition gets the new data.
        for (ServerLevel level : sender.m_20194_().m_129785_()) {
            for (NpcEntity npc : level.m_143280_(ModEntities.NPC.get(), e -> true)) {
                if (!definitionId.equals(npc.getDefinitionId())) {
                    continue;
                }
                // The definition is fetched fresh for each NPC; a null result leaves that NPC as
                // it was.
                NpcDefinition def = NpcDefinitionManager.get(npc.getDefinitionId());
                if (def != null) {
                    npc.applyDefinition(def);
                }
            }
        }
        // Every player's selection view and route HUD.
        NpcMovingToolEvents.refreshSelections(sender.m_20194_());
        // Every online player with a selected NPC is re-synced, each with their own editIndex, so
        // other editors see the change.
        for (ServerPlayer p : sender.m_20194_().m_6846_().m_11314_()) {
            NpcEntity selected = selectedNpc(p);
            if (selected != null) {
                sync(p, selected);
            }
        }
    }

    /** Pushes the edited routine's points and the pathfinder state to the player. */
    public static void sync(ServerPlayer player, NpcEntity npc) {
        State s = state(player);
        NpcDefinition def = npc.definition();
        // A missing definition or routine list is treated as no routines.
        List<NpcDefinition.Routine> routines = def != null && def.routines != null ? def.routines : List.of();
        NpcDefinition.Routine edited = s.editIndex >= 0 && s.editIndex < routines.size()
                ? routines.get(s.editIndex) : null;
        NpcDefinition.Routine active = npc.activeRoutine();
        // Compared by identity: the edited routine counts as active only when the NPC runs that
        // same object from its definition.
        boolean editedIsActive = edited != null && edited == active;

        List<RouteSyncPacket.Point> points = new ArrayList<>();
        if (edited != null && edited.points != null) {
            for (NpcDefinition.RoutinePoint p : edited.points) {
                points.add(new RouteSyncPacket.Point(p.x, p.y, p.z, p.wait));
            }
        }
        // The list may have shrunk since the point was selected, so the stored selection itself is
        // reset here.
        if (s.selectedPoint >= points.size()) {
            s.selectedPoint = -1;
        }

        List<BlockPos> pathNodes = new ArrayList<>();
        boolean reachable = true;
        int currentIndex = -1;
        // The path preview and the current point are sent only for the active routine. Otherwise
        // the player gets no nodes, reachable stays true and the index stays -1.
        if (editedIsActive) {
            currentIndex = npc.getRoutineIndex();
            Path path = npc.routinePreviewPath();
            if (path != null) {
                for (int i = 0; i < path.m_77398_(); i++) {
                    Node n = path.m_77375_(i);
                    pathNodes.add(n.m_77288_());
                }
                reachable = path.m_77403_();
            }
        }

        // Sent only to this player; with no edited routine the name is empty and the loop mode is
        // "cycle".
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new RouteSyncPacket(npc.m_19879_(), s.routeMode, clampName(edited == null ? "" : edited.name),
                        edited == null ? "cycle" : edited.loopMode(),
                        routines.size(), s.editIndex, editedIsActive, currentIndex, s.selectedPoint,
                        points, pathNodes, reachable));
    }

    /** Caps the routine name at 100 characters. */
    private static String clampName(String name) {
        if (name == null) {
            return "";
        }
        // Example: a 130-character name is cut to its first 100 characters.
        return name.length() > 100 ? name.substring(0, 100) : name;
    }

    /** Clears the player's route HUD. */
    public static void clear(ServerPlayer player) {
        // Entity id -1, empty lists and zero counts tell the client there is no route to show.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new RouteSyncPacket(-1, false, "", "cycle", 0, 0, false, -1, -1,
                        List.of(), List.of(), true));
    }
}
