package com.quadavik.legendarynpc.data;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-player index of the {@code __count:} counter flags driven by block breaks and kills.
 * A counter flag is named {@code __count:<type>:<filter>><target>}; each matching event
 * adds 1 to the target flag.
 *
 * <p>This index pre-splits the counters by which shape the event can match:
 * <ul>
 *   <li>exact id - a direct lookup,</li>
 *   <li>wildcard ({@code *}/{@code any}) - applying to everything of that type,</li>
 *   <li>tag ({@code #c:ores}) - the only ones still needing a dynamic tag check.</li>
 * </ul>
 * Applying a match still goes through {@link NpcProgress#addFlag}, so the counter's target
 * ends up in the persisted flag map.
 *
 * <p>The index is a DERIVED cache of the flag map, never persisted: it is built on first
 * use, and {@code NpcProgress} drops it whenever a {@code __count:} flag changes or the
 * player's progress is reset. A stale index would otherwise keep crediting counters a
 * reset had zeroed.
 */
public final class CounterIndex {

    /** One declared counter: which flag, and the filter it counts. */
    private record Entry(String definitionId, String target, String filter) {}

    /**
     * Keyed by player id. An index with no counters is cached too, so players without counters are
     * not rescanned on every event until invalidated.
     */
    private static final Map<UUID, CounterIndex> CACHE = new HashMap<>();

    /** type:id -> counters declared for that exact block/entity. */
    private final Map<String, List<Entry>> exact = new HashMap<>();
    /** type -> counters whose filter is a wildcard, applying to everything of that type. */
    private final Map<String, List<Entry>> wildcards = new HashMap<>();
    /** type -> counters whose filter is a {@code #tag} needing a dynamic membership check. */
    private final Map<String, List<Entry>> tagged = new HashMap<>();
    private boolean empty = true;

    private CounterIndex() {}

    /** Drop one player's index so the next event rebuilds it from fresh flags. */
    public static void invalidate(ServerPlayer player) {
        CACHE.remove(player.m_20148_());
    }

    /** Drop one player's index by id. */
    public static void forget(UUID player) {
        CACHE.remove(player);
    }

    /** Drop every index. */
    public static void invalidateAll() {
        CACHE.clear();
    }

    // ---- Award entry points ----

    public static void awardBlock(ServerPlayer player, String id, BlockState state) {
        // A null state never matches a tag filter, but exact and wildcard counters for the id
        // still count.
        award(player, "block", id,
                tagId -> state != null && state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId)));
    }

    public static void awardKill(ServerPlayer player, String id, EntityType<?> entityType) {
        award(player, "kill", id,
                tagId -> entityType != null && entityType.m_204039_(TagKey.m_203882_(Registries.f_256939_, tagId)));
    }

    private static void award(ServerPlayer player, String type, String id,
            Predicate<ResourceLocation> tagMatch) {
        // Built lazily from the current flags on the first event after an invalidation.
        CounterIndex index = CACHE.computeIfAbsent(player.m_20148_(), k -> build(player));
        if (index.empty) {
            return;
        }
        // The exact key is "<type>:<id>", e.g. "block:minecraft:stone", the same form add stores
        // exact filters under.
        List<Entry> direct = index.exact.get(type + ":" + id);
        if (direct != null) {
            for (Entry entry : direct) {
                bump(player, entry);
            }
        }
        List<Entry> any = index.wildcards.get(type);
        if (any != null) {
            for (Entry entry : any) {
                bump(player, entry);
            }
        }
        List<Entry> tags = index.tagged.get(type);
        if (tags != null) {
            for (Entry entry : tags) {
                try {
                    // Filter "#c:ores" drops the '#' and tests the tag "c:ores" against the block
                    // or entity.
                    if (tagMatch.test(new ResourceLocation(entry.filter().substring(1)))) {
                        bump(player, entry);
                    }
                } catch (Exception ignored) {
                    // Malformed tag id in the counter's filter: it can never match.
                }
            }
        }
    }

    private static void bump(ServerPlayer player, Entry entry) {
        NpcProgress.addFlag(player, entry.definitionId(), entry.target(), 1);
    }

    /**
     * Scans every known definition, so counters from all NPCs share one index.
     */
    private static CounterIndex build(ServerPlayer player) {
        CounterIndex index = new CounterIndex();
        for (String definitionId : NpcDefinitionManager.ids()) {
            for (Map.Entry<String, Integer> flag : NpcProgress.allFlags(player, definitionId).entrySet()) {
                if (flag.getValue() <= 0) {
                    continue; // only counters with a positive value are indexed
                }
                index.add(definitionId, flag.getKey());
            }
        }
        return index;
    }

    /**
     * Example: "__count:block:minecraft:stone>mined" splits at the first ':' and the last '>' into
     * type "block", filter "minecraft:stone" and target "mined".
     */
    private void add(String definitionId, String name) {
        if (!name.startsWith("__count:")) {
            return;
        }
        String rest = name.substring("__count:".length());
        int typeCut = rest.indexOf(':');
        if (typeCut < 0) {
            return;
        }
        // The LAST `>` separates filter from target.
        int targetCut = rest.lastIndexOf(">");
        // Also rejects names with no '>' at all, since lastIndexOf then gives -1.
        if (targetCut < typeCut) {
            return;
        }
        String type = rest.substring(0, typeCut);
        String filter = rest.substring(typeCut + 1, targetCut);
        String target = rest.substring(targetCut + ">".length());
        if (type.isEmpty() || filter.isEmpty() || target.isEmpty()) {
            return;
        }
        Entry entry = new Entry(definitionId, target, filter);
        if (filter.equals("*") || filter.equals("any")) {
            wildcards.computeIfAbsent(type, k -> new ArrayList<>()).add(entry);
        } else if (filter.startsWith("#")) {
            tagged.computeIfAbsent(type, k -> new ArrayList<>()).add(entry);
        } else {
            exact.computeIfAbsent(type + ":" + filter, k -> new ArrayList<>()).add(entry);
        }
        // Set only once a counter is stored, so malformed names alone leave the index empty.
        empty = false;
    }
}
