// Stand-in for the game's LootTable.
package net.minecraft.world.level.storage.loot;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Pools of weighted entries. Read: rolls (number or {min,max}), entries of type item / empty with
 * weight, quality and functions set_count (number or {min,max}); random_chance conditions on pools and
 * entries. Other conditions and functions are accepted and have no effect.
 */
public class LootTable {
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public List<ItemStack> m_287195_(LootParams params) {
        RandomSource random = params.m_287182_().m_213780_();
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) {
            if (!passes(pool.conditions, random)) continue;
            int rolls = pool.rolls.roll(random) + (int) Math.floor(pool.bonusRolls * params.m_287214_());
            for (int r = 0; r < rolls; r++) {
                List<Entry> live = new ArrayList<>();
                int total = 0;
                for (Entry e : pool.entries) {
                    if (!passes(e.conditions, random)) continue;
                    int w = Math.max(0, (int) Math.floor(e.weight + e.quality * params.m_287214_()));
                    if (w > 0) {
                        live.add(e);
                        total += w;
                    }
                }
                if (total == 0) continue;
                int pick = random.m_188503_(total);
                for (Entry e : live) {
                    pick -= Math.max(0, (int) Math.floor(e.weight + e.quality * params.m_287214_()));
                    if (pick < 0) {
                        if (e.item != null) {
                            int count = e.count == null ? 1 : e.count.roll(random);
                            while (count > 0) {
                                int n = Math.min(count, e.item.m_41459_());
                                out.add(new ItemStack(e.item, n));
                                count -= n;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static boolean passes(List<JsonObject> conditions, RandomSource random) {
        for (JsonObject c : conditions) {
            String type = c.has("condition") ? c.get("condition").getAsString() : "";
            if (type.endsWith("random_chance") && random.m_188501_() >= c.get("chance").getAsFloat()) return false;
        }
        return true;
    }

    private record Range(float min, float max) {
        int roll(RandomSource random) {
            if (max <= min) return (int) Math.floor(min);
            return (int) Math.floor(min + random.m_188501_() * (max - min + 1));
        }

        static Range of(JsonElement json) {
            // A missing value gives 1 here, while the game rejects a pool without rolls and a
            // set_count without count.
            if (json == null) return new Range(1, 1);
            if (json.isJsonPrimitive()) return new Range(json.getAsFloat(), json.getAsFloat());
            JsonObject o = json.getAsJsonObject();
            // Any object with n is read as the constant n here, whatever its type; the game makes
            // a binomial draw for type binomial. An object that has neither n nor min throws here,
            // while the game reads a constant's value.
            if (o.has("n")) return new Range(o.get("n").getAsFloat(), o.get("n").getAsFloat());
            return new Range(o.get("min").getAsFloat(), o.get("max").getAsFloat());
        }
    }

    private record Entry(Item item, int weight, int quality, Range count, List<JsonObject> conditions) {
    }

    private record Pool(Range rolls, float bonusRolls, List<Entry> entries, List<JsonObject> conditions) {
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (parent.has(key)) for (JsonElement e : parent.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    public static class Serializer implements JsonDeserializer<LootTable> {
        @Override
        public LootTable deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
            JsonObject root = json.getAsJsonObject();
            List<Pool> pools = new ArrayList<>();
            JsonArray poolArray = root.has("pools") ? root.getAsJsonArray("pools") : new JsonArray();
            for (JsonElement pe : poolArray) {
                JsonObject p = pe.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonObject e : objects(p, "entries")) {
                    String entryType = e.has("type") ? e.get("type").getAsString() : "minecraft:item";
                    Item item = null;
                    // Any type not ending in item drops nothing when picked here, including tag
                    // and loot_table entries, which the game expands into items.
                    if (entryType.endsWith("item")) {
                        ResourceLocation id = new ResourceLocation(e.get("name").getAsString());
                        item = ForgeRegistries.ITEMS.getValue(id);
                        if (item == null) throw new JsonParseException("Unknown item " + id);
                    }
                    Range count = null;
                    for (JsonObject f : objects(e, "functions")) {
                        if (f.get("function").getAsString().endsWith("set_count")) count = Range.of(f.get("count"));
                    }
                    entries.add(new Entry(item, e.has("weight") ? e.get("weight").getAsInt() : 1,
                        e.has("quality") ? e.get("quality").getAsInt() : 0, count, objects(e, "conditions")));
                }
                pools.add(new Pool(Range.of(p.get("rolls")), p.has("bonus_rolls") ? p.get("bonus_rolls").getAsFloat() : 0F,
                    entries, objects(p, "conditions")));
            }
            return new LootTable(pools);
        }
    }
}
