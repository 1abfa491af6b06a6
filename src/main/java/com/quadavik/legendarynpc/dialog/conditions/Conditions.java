/*
 * Evaluates dialog conditions given as argument maps against a DialogContext. A static registry
 * maps each "type" string to a Cond and is filled in the class's static initializer. testOne looks
 * up the type, runs it and applies the optional "negate" flag, while testAll requires every entry
 * to pass. Most built-in conditions read their arguments through DialogArgs and finish with
 * DialogArgs.compare. The all_of, any_of and not types recurse through testOne, so nested entries
 * get the same lookup and negation, and the season and temperature checks fail when their
 * reflective bridges return null.
 */
package com.quadavik.legendarynpc.dialog.conditions;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.DialogArgs;
import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.FlagScope;
import com.quadavik.legendarynpc.dialog.ItemMatcher;
import com.quadavik.legendarynpc.dialog.NbtPaths;
import com.quadavik.legendarynpc.dialog.compat.BackpackScanner;
import com.quadavik.legendarynpc.dialog.compat.ReskillableBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public final class Conditions {

    @FunctionalInterface
    public interface Cond {
        boolean test(Map<String, Object> args, DialogContext ctx);
    }

    /**
     * Filled by the static initializer below; calling register with a type that is already present
     * replaces the earlier entry.
     */
    private static final Map<String, Cond> REGISTRY = new HashMap<>();

    private Conditions() {}

    public static void register(String type, Cond cond) {
        REGISTRY.put(type, cond);
    }

    /**
     * A null or empty list passes, and evaluation stops at the first failing entry, so later
     * conditions are not run.
     */
    public static boolean testAll(List<Map<String, Object>> conditions, DialogContext ctx) {
        if (conditions == null) return true;
        for (Map<String, Object> c : conditions) if (!testOne(c, ctx)) return false;
        return true;
    }

    public static boolean testOne(Map<String, Object> c, DialogContext ctx) {
        String type = DialogArgs.str(c, "type", "");
        Cond cond = REGISTRY.get(type);
        // An unknown type fails without looking at "negate", so a negated unknown condition is
        // still false.
        if (cond == null) {
            LegendaryNPC.LOG.warn("Unknown dialog condition type '{}'", type);
            return false;
        }
        boolean result = cond.test(c, ctx);
        // Works as exclusive-or: with negate true a passing check becomes false and a failing one
        // becomes true.
        return DialogArgs.bool(c, "negate", false) != result;
    }

    static {
        register("flag", (a, ctx) -> {
            // FlagScope.owner picks, from the arguments and context, which NPC's flag store is
            // read.
            String npc = FlagScope.owner(a, ctx);
            int v = NpcProgress.getFlag(ctx.player, npc, DialogArgs.str(a, "flag", ""));
            // With the defaults, a bare flag condition passes when the flag's value is at least 1.
            return DialogArgs.compare(DialogArgs.str(a, "compare", "at_least"), v,
                    DialogArgs.integer(a, "value", 1));
        });

        register("held_item", (a, ctx) -> {
            ItemStack held = ctx.player.m_21205_();
            // When m_41619_ reports true for the stack from m_21205_, the condition fails before
            // any item or tag check.
            if (held.m_41619_()) return false;
            String itemId = DialogArgs.str(a, "item", "");
            // An empty "item" skips the id check, so the condition can test only the tag; a
            // non-empty id that ItemMatcher cannot resolve fails.
            if (!itemId.isEmpty()) {
                Predicate<ItemStack> m = ItemMatcher.forId(itemId);
                if (m == null || !m.test(held)) return false;
            }
            String tag = DialogArgs.str(a, "tag", "");
            if (!tag.isEmpty()) {
                CompoundTag t = held.m_41783_();
                String cur = NbtPaths.read(t, tag);
                Object values = a.get("values");
                // List entries are compared as strings, so a numeric 2 in the list matches a tag
                // read as "2".
                if (values instanceof List<?> list) {
                    boolean ok = false;
                    for (Object o : list) if (cur.equals(String.valueOf(o))) { ok = true; break; }
                    if (!ok) return false;
                } else {
                    String want = DialogArgs.str(a, "value", "");
                    // With a tag but no "values" list and an empty "value", any tag value passes.
                    if (!want.isEmpty() && !cur.equals(want)) return false;
                }
            }
            return true;
        });

        register("has_item", (a, ctx) -> {
            // A null matcher fails the condition before any scanning is done.
            Predicate<ItemStack> m = ItemMatcher.forId(DialogArgs.str(a, "item", ""));
            if (m == null) return false;
            String tag = DialogArgs.str(a, "tag", "");
            boolean sameItem = DialogArgs.bool(a, "same_item", false);
            int total;
            if (tag.isEmpty()) {
                // same_item selects BackpackScanner.countSameItem instead of countMatching; both
                // get the same predicate, and the total is what gets compared.
                total = sameItem ? BackpackScanner.countSameItem(ctx.player, m)
                        : BackpackScanner.countMatching(ctx.player, m);
            } else {
                List<String> vals = new ArrayList<>();
                Object values = a.get("values");
                // A "values" list takes priority over a single "value"; entries become strings so
                // they can match the string read from the NBT path.
                if (values instanceof List<?> list) {
                    for (Object o : list) vals.add(String.valueOf(o));
                } else if (!DialogArgs.str(a, "value", "").isEmpty()) {
                    vals.add(DialogArgs.str(a, "value", ""));
                }
                final String fTag = tag;
                // Without values or a value, any non-empty tag value counts as a match
                Predicate<ItemStack> withTag = st -> {
                    if (!m.test(st)) return false;
                    String cur = NbtPaths.read(st.m_41783_(), fTag);
                    // The tag filter runs after the item matcher, so a stack is counted only when
                    // both the id and the tag value match.
                    return vals.isEmpty() ? !cur.isEmpty() : vals.contains(cur);
                };
                total = sameItem ? BackpackScanner.countSameItem(ctx.player, withTag)
                        : BackpackScanner.countMatching(ctx.player, withTag);
            }
            // For example, count 3 with the default at_least passes when the scan totals 3 or
            // more.
            return DialogArgs.compare(DialogArgs.str(a, "compare", "at_least"), total,
                    DialogArgs.integer(a, "count", 1));
        });

        register("has_quest_item", (a, ctx) -> {
            String item = DialogArgs.str(a, "item", "");
            // Reads the stored quest item count from NpcProgress instead of scanning the
            // inventory; "count" defaults to 1.
            return DialogArgs.compare(DialogArgs.str(a, "compare", "at_least"),
                    NpcProgress.getQuestItem(ctx.player, item),
                    DialogArgs.integer(a, "count", 1));
        });

        register("advancement", (a, ctx) -> {
            ResourceLocation id = new ResourceLocation(DialogArgs.str(a, "id", ""));
            Advancement adv = ctx.player.f_8924_.m_129889_().m_136041_(id);
            // An advancement id that does not resolve counts as not completed.
            boolean has = adv != null && ctx.player.m_8960_().m_135996_(adv).m_8193_();
            // With "has": false the check passes when the advancement is not completed or not
            // found.
            return has == DialogArgs.bool(a, "has", true);
        });

        register("scoreboard", (a, ctx) -> {
            Scoreboard sb = ctx.player.m_36329_();
            String objName = DialogArgs.str(a, "objective", "");
            Objective obj = sb.m_83477_(objName);
            // A missing objective reads as 0, so the default at_least 1 fails while a check such
            // as at_most 0 passes.
            int val = obj == null ? 0 : sb.m_83471_(ctx.player.m_6302_(), obj).m_83400_();
            return DialogArgs.compare(DialogArgs.str(a, "compare", "at_least"), val,
                    DialogArgs.integer(a, "value", 1));
        });

        register("xp_level", (a, ctx) -> DialogArgs.compare(
                DialogArgs.str(a, "compare", DialogArgs.str(a, "op", "at_least")),
                ctx.player.f_36078_, DialogArgs.integer(a, "value", 1)));

        register("season", (a, ctx) -> {
            String[] s = SereneSeasonsBridge.getSeasons(ctx.player.m_9236_());
            // A null from the bridge means the season data could not be read, and the condition
            // fails.
            if (s == null) return false;
            // The match ignores case and accepts either the season (s[0]) or the sub-season
            // (s[1]); "value" is read first and "season" is the fallback key.
            String want = DialogArgs.str(a, "value", DialogArgs.str(a, "season", ""));
            return want.equalsIgnoreCase(s[0]) || want.equalsIgnoreCase(s[1]);
        });

        register("time_of_day", (a, ctx) -> {
            Level lvl = ctx.player.m_9236_();
            if (a.containsKey("min") || a.containsKey("max")) {
                // Taking the value modulo 24000 turns, for example, 30000 into 6000. The range is
                // inclusive and does not wrap, so min 23000 with max 1000 never passes.
                long time = lvl.m_46468_() % 24000L;
                return time >= DialogArgs.integer(a, "min", 0) && time <= DialogArgs.integer(a, "max", 24000);
            }
            boolean day = lvl.m_46461_();
            // Any value other than "day", compared without case, passes only when m_46461_ is
            // false.
            String want = DialogArgs.str(a, "is", DialogArgs.str(a, "value", "day"));
            return want.equalsIgnoreCase("day") == day;
        });

        register("weather", (a, ctx) -> {
            Level lvl = ctx.player.m_9236_();
            // Lowercased, so "Rain" and "THUNDER" select the same cases; an unrecognised value
            // falls to the default branch and behaves like "clear".
            String v = DialogArgs.str(a, "is", DialogArgs.str(a, "value", "clear")).toLowerCase();
            return switch (v) {
                // "rain" excludes the state checked by m_46470_, so the rain and thunder
                // conditions never both pass at once.
                case "rain" -> lvl.m_46471_() && !lvl.m_46470_();
                case "thunder" -> lvl.m_46470_();
                default -> !lvl.m_46471_();
            };
        });

        register("dimension", (a, ctx) -> {
            String want = DialogArgs.str(a, "dimension", DialogArgs.str(a, "value", "")).trim();
            if (want.isEmpty()) return false;
            // A bare path gets the minecraft namespace, so "the_nether" is compared as
            // "minecraft:the_nether".
            if (!want.contains(":")) want = "minecraft:" + want;
            return ctx.player.m_9236_().m_46472_().m_135782_().toString().equals(want);
        });

        register("reskillable_level", (a, ctx) -> {
            int lvl = ReskillableBridge.getLevel(ctx.player, DialogArgs.str(a, "skill", ""));
            // A negative level from the bridge means the skill could not be read, and the
            // condition fails instead of comparing.
            if (lvl < 0) return false;
            return DialogArgs.compare(DialogArgs.str(a, "compare", "at_least"), lvl,
                    DialogArgs.integer(a, "level", 1));
        });

        register("temperature", (a, ctx) -> {
            Float temp = SurvivalOverhaulBridge.getWorldTemperature(ctx.player.m_9236_(), ctx.player.m_20183_());
            if (temp == null) return false;
            double threshold = 0.0;
            Object v = a.get("value");
            // A numeric value is used directly and a string is parsed; a missing or unparseable
            // value leaves the threshold at 0.0.
            if (v instanceof Number n) threshold = n.doubleValue();
            else if (v != null) { try { threshold = Double.parseDouble(v.toString()); } catch (NumberFormatException ignored) {} }
            // "op" is read before "compare". Both symbol and word forms are accepted, and any
            // other operator falls back to >=.
            String op = DialogArgs.str(a, "op", DialogArgs.str(a, "compare", ">="));
            return switch (op) {
                case "<=", "at_most" -> temp <= threshold;
                case "<", "less_than" -> temp < threshold;
                case ">", "greater_than" -> temp > threshold;
                // Equality uses a tolerance of 0.001, so a temperature of 20.0005 counts as
                // exactly 20.
                case "==", "exactly" -> Math.abs(temp - threshold) < 0.001;
                default -> temp >= threshold;
            };
        });

        register("all_of", (a, ctx) -> {
            Object list = a.get("conditions");
            if (list instanceof List<?> l) {
                // Entries that are not maps are skipped, and a missing or non-list "conditions"
                // passes like an empty list.
                for (Object o : l) if (o instanceof Map<?, ?> m && !testOne((Map<String, Object>) m, ctx)) return false;
            }
            return true;
        });
        register("not", (a, ctx) -> {
            Object inner = a.get("condition");
            if (inner == null) inner = a.get("conditions");
            // A single map under "condition" is inverted; a list under either key passes only when
            // none of its entries passes.
            if (inner instanceof Map<?, ?> m) return !testOne((Map<String, Object>) m, ctx);
            if (inner instanceof List<?> l) {
                for (Object o : l) if (o instanceof Map<?, ?> m && testOne((Map<String, Object>) m, ctx)) return false;
                return true;
            }
            // Anything that is neither a map nor a list fails, including a missing argument.
            return false;
        });
        register("any_of", (a, ctx) -> {
            Object list = a.get("conditions");
            if (list instanceof List<?> l) {
                // Returns true on the first passing entry; a missing list, or one with no passing
                // map, fails.
                for (Object o : l) if (o instanceof Map<?, ?> m && testOne((Map<String, Object>) m, ctx)) return true;
            }
            return false;
        });
    }
}
