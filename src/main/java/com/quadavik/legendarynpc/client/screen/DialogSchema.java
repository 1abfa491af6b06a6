/*
 * Static lookup tables that tell the dialog editor which condition and action types exist, which
 * params each type takes, which params have fixed choices, and what help text to show for each
 * param. Every method is a pure switch on strings that builds a new array on each call, and no
 * state is shared. fieldHelp looks in teleportHelp first for teleport actions, then handles the
 * quest item special case, then uses its general switch, which hands the value param to valueHelp.
 * Callers must handle two kinds of "nothing": fieldOptions gives null for free text, while the two
 * param-list methods give an empty array for types they do not cover.
 */
package com.quadavik.legendarynpc.client.screen;

/**
 * Structural knowledge about the dialog JSON: which condition and action types exist,
 * which params each type owns, which values a param offers, and what the editor should
 * say about them.
 */
public final class DialogSchema {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private DialogSchema() {}

    // Condition and action types known to the editor.
    public static final String[] CONDITION_TYPES = {
            "flag", "held_item", "has_item", "has_quest_item", "advancement",
            "scoreboard", "xp_level", "season", "time_of_day", "weather",
            "dimension", "reskillable_level", "temperature",
            "any_of", "all_of", "not"
    };

    /**
     * Not every name here has a case in actionParams: close has none, so it falls through to the
     * empty default there.
     */
    public static final String[] ACTION_TYPES = {
            "set_flag", "add_flag", "clear_flag", "open", "open_random", "close",
            "deny", "open_board", "set_block", "set_entity", "transform",
            "give_item", "take_item", "give_quest_item", "take_quest_item", "give_loot",
            "command", "play_animation", "play_sound", "start_counter", "stop_counter",
            "map", "set_property", "timer", "teleport"
    };

    /** The condition types without nested conditions. */
    public static final String[] HIDDEN_IF_TYPES = {
            "flag", "held_item", "has_item", "has_quest_item", "advancement", "scoreboard",
            "xp_level", "season", "time_of_day", "weather", "dimension",
            "reskillable_level", "temperature"
    };

    /** Fixed choices for a param, or null when it takes free text. */
    public static String[] fieldOptions(String field, String type) {
        // The outer switch picks by param name, and type only matters for the is, reset and value
        // params. Every branch builds a new array, so a caller can change the result without
        // affecting later calls. For example, fieldOptions("compare", anything) always gives
        // at_least, at_most, exactly.
        return switch (field) {
            case "compare" -> new String[]{"at_least", "at_most", "exactly"};
            case "negate" -> new String[]{"false", "true"};
            // The is param only has fixed choices for weather and time_of_day. fieldOptions("is",
            // "weather") gives clear, rain, thunder, while fieldOptions("is", "flag") gives null,
            // so the editor treats it as free text.
            case "is" -> switch (type) {
                case "weather" -> new String[]{"clear", "rain", "thunder"};
                case "time_of_day" -> new String[]{"day", "night"};
                default -> null;
            };
            // The boolean-style params are offered as the strings "false" and "true", not as
            // booleans, so the editor stores them as text.
            case "no_repeat" -> new String[]{"false", "true"};
            // The operator strings match the list given in the op help text, and only temperature
            // lists op among its condition params.
            case "op" -> new String[]{">=", ">", "<=", "<", "=="};
            case "as" -> new String[]{"player", "npc"};
            case "count_type" -> new String[]{"kill", "block"};
            case "private" -> new String[]{"false", "true"};
            case "all" -> new String[]{"false", "true"};
            // skip_known puts true first, which matches its help text giving true as the default;
            // negate, private, all and relative put false first, which matches their help
            // defaults.
            case "skip_known" -> new String[]{"true", "false"};
            // These ten sound categories appear in the same order as the format line of the source
            // help.
            case "source" -> new String[]{"neutral", "master", "music", "record", "weather", "block",
                    "hostile", "player", "ambient", "voice"};
            // The default value comes first: false for transform, true elsewhere.
            case "reset" -> "transform".equals(type)
                    ? new String[]{"false", "true"} : new String[]{"true", "false"};
            // Only teleport lists target, and its help names player as the default, which is
            // listed first here.
            case "target" -> new String[]{"player", "npc"};
            case "relative" -> new String[]{"false", "true"};
            // Teleport's clear defaults to true in its help text, so true is listed first.
            case "clear" -> new String[]{"true", "false"};
            // The value choices depend on type. weather and time_of_day repeat the lists used for
            // is, and season offers the four seasons plus twelve early, mid and late sub-seasons,
            // sixteen entries in all. Any other type, such as flag or scoreboard, gives null, so
            // value stays free text there.
            case "value" -> switch (type) {
                case "weather" -> new String[]{"clear", "rain", "thunder"};
                case "time_of_day" -> new String[]{"day", "night"};
                case "season" -> new String[]{"spring", "summer", "autumn", "winter", "early_spring",
                        "mid_spring", "late_spring", "early_summer", "mid_summer", "late_summer",
                        "early_autumn", "mid_autumn", "late_autumn", "early_winter", "mid_winter",
                        "late_winter"};
                default -> null;
            };
            // Any param not named above, including unknown names, counts as free text.
            default -> null;
        };
    }

    /** Param names each condition type takes. */
    public static String[] conditionParams(String type) {
        // Only the thirteen types in HIDDEN_IF_TYPES have cases. any_of, all_of, not and any
        // unknown name get a zero-length array, never null, so a caller can loop over the result
        // without a null check.
        return switch (type) {
            case "flag" -> new String[]{"flag", "value", "compare", "scope", "negate"};
            case "held_item" -> new String[]{"item", "tag", "value", "negate"};
            case "has_item" -> new String[]{"item", "count", "compare", "tag", "value", "negate"};
            case "has_quest_item" -> new String[]{"item", "count", "compare", "negate"};
            case "advancement" -> new String[]{"id", "negate"};
            case "scoreboard" -> new String[]{"objective", "value", "compare", "negate"};
            case "xp_level" -> new String[]{"value", "compare", "negate"};
            case "season" -> new String[]{"value", "negate"};
            // time_of_day takes is along with a min and max window; the help for min and max gives
            // their range as 0 to 24000.
            case "time_of_day" -> new String[]{"is", "min", "max", "negate"};
            case "weather" -> new String[]{"is", "negate"};
            case "dimension" -> new String[]{"dimension", "negate"};
            case "reskillable_level" -> new String[]{"skill", "level", "compare", "negate"};
            case "temperature" -> new String[]{"op", "value", "negate"};
            default -> new String[0];
        };
    }

    /** Param names an action uses beyond its type field. */
    public static String[] actionParams(String type) {
        // Like conditionParams, this gives a zero-length array for types it does not list, for
        // example close, so the action is shown with only its type.
        return switch (type) {
            case "set_flag" -> new String[]{"flag", "value", "expires_in", "flag_description", "scope"};
            case "add_flag" -> new String[]{"flag", "value", "flag_description", "scope"};
            case "clear_flag" -> new String[]{"flag", "scope"};
            case "open" -> new String[]{"screen", "npc", "npc_range"};
            case "open_random" -> new String[]{"no_repeat"};
            case "deny" -> new String[]{"message"};
            case "open_board" -> new String[]{"board"};
            // give_item and take_item share one case, and give_quest_item gives the same pair in a
            // separate case; take_quest_item also adds all.
            case "give_item", "take_item" -> new String[]{"item", "count"};
            case "give_quest_item" -> new String[]{"item", "count"};
            case "take_quest_item" -> new String[]{"item", "count", "all"};
            case "give_loot" -> new String[]{"table"};
            case "command" -> new String[]{"command", "as"};
            case "play_animation" -> new String[]{"animation", "revert", "revert_after"};
            case "play_sound" -> new String[]{"sound", "volume", "chance", "source", "private"};
            // reset here takes its start_counter meaning; fieldOptions lists true first for it
            // because the type is not transform.
            case "start_counter" -> new String[]{"flag", "count_type", "filter", "reset"};
            case "stop_counter" -> new String[]{"flag"};
            case "map" -> new String[]{"map", "radius", "name", "skip_known"};
            case "set_entity" -> new String[]{"property", "value"};
            // transform takes fourteen params. Its reset choices put false first through the type
            // check in fieldOptions, and the reset help text covers both this meaning and the
            // start_counter one.
            case "transform" -> new String[]{"entity", "name", "health", "on_transform", "kill_flag",
                    "kill_radius", "reset", "reset_radius", "reset_delay", "reset_command", "music",
                    "music_radius", "kill_command", "scope"};
            case "set_property" -> new String[]{"property", "value"};
            case "timer" -> new String[]{"ticks"};
            case "set_block" -> new String[]{"block", "replace", "range", "height", "count"};
            // Each of these eleven teleport params has a case in teleportHelp, so none of them
            // reaches the general switch in fieldHelp.
            case "teleport" -> new String[]{"target", "x", "y", "z", "yaw", "pitch", "dimension", "relative",
                    "remember", "return", "clear"};
            default -> new String[0];
        };
    }

    // ---- Field help ----

    /** Help text for a param: { description, format, example }. */
    public static String[] fieldHelp(String field, String type) {
        // Teleport is checked first so its own text for target, dimension and clear replaces the
        // general text. For example, fieldHelp("dimension", "teleport") gets the "Dimension to
        // send to" text, while fieldHelp("dimension", "dimension") falls through to the general
        // dimension case.
        if (type.equals("teleport")) {
            String[] h = teleportHelp(field);
            // A null from teleportHelp means it has no text for that param, so control goes on to
            // the checks below.
            if (h != null) return h;
        }
        // The quest item types use item for a quest item id rather than an item id.
        if (field.equals("item") && (type.equals("give_quest_item")
                || type.equals("take_quest_item") || type.equals("has_quest_item"))) {
            // Returning here means the general item case below is only reached for types other
            // than the three quest item ones, such as has_item or give_item.
            return new String[]{
                    "Quest item id, the folder name under config/legendarynpc/quest_items. "
                            + "Quest items live in the journal, not the player inventory.",
                    "Folder name, no namespace.", "empty_jar"};
        }
        // Each branch gives a three-element array of description, format and example, and so do
        // valueHelp, teleportHelp's non-null cases and the default below. Callers can rely on
        // indexes 0 to 2. A param shared by several types, such as count or property, gets one
        // text that covers all of them.
        return switch (field) {
            case "entity" -> new String[]{
                    "Mob that replaces this NPC. The NPC is removed.",
                    "Entity id.", "minecraft:zombie"};
            case "kill_flag" -> new String[]{
                    "Flag set to 1 when that mob dies. Leave empty for none.",
                    "Flag name, uses the scope below.", "guardian_defeated"};
            case "health" -> new String[]{
                    "Max health for the spawned mob. Leave empty or 0 to keep whatever "
                            + "the mob normally has.",
                    "Number, 20 is ten hearts.", "300"};
            case "block" -> new String[]{
                    "Block placed by set_block.",
                    "Block id.", "legendary_farming:mega_carrot_block"};
            case "replace" -> new String[]{
                    "Only blocks of this type are changed. Leave empty to fill air instead.",
                    "Block id.", "minecraft:carrots"};
            case "range" -> new String[]{
                    "How far around the NPC to look, in blocks.",
                    "Whole number, defaults to 4, max 32.", "4"};
            case "height" -> new String[]{
                    "How far up and down to look, in blocks.",
                    "Whole number, defaults to 1, max 32.", "2"};
            case "on_transform" -> new String[]{
                    "Command run the moment the mob appears, from its own position at "
                            + "permission level 2. Leave empty for none.",
                    "No leading slash needed.",
                    "playsound minecraft:entity.wither.spawn master @a"};
            case "kill_command" -> new String[]{
                    "Command run when the mob dies, from the mob's own position at "
                            + "permission level 2. Leave empty for none.",
                    "No leading slash needed.", "summon lightning_bolt ~ ~ ~"};
            // When the value is 0, only the player who started the fight gets kill_flag.
            case "kill_radius" -> new String[]{
                    "Also give the flag to every player within this many blocks of the mob "
                            + "when it dies. 0 means only the player who started it.",
                    "Whole number of blocks.", "30"};
            // An empty reset_radius falls back to kill_radius, so the two can be set once when
            // they are equal.
            case "reset_radius" -> new String[]{
                    "Radius checked for players before resetting. Empty uses kill_radius.",
                    "Whole number of blocks.", "40"};
            case "reset_delay" -> new String[]{
                    "How long the area must stay empty before the reset, in ticks.",
                    "Ticks, 20 per second.", "100"};
            case "music" -> new String[]{
                    "Boss music played to every player near the mob, looping, replacing "
                            + "the background music. Stops with a fade when the mob dies "
                            + "or resets, the player dies, or leaves the radius.",
                    "Sound event id from a sounds.json, best with \"stream\": true.",
                    "legendary_additions:music.ibemol"};
            // The stop distance is 1.25 times this value, so the example of 48 starts the music at
            // 48 blocks and stops it at 60.
            case "music_radius" -> new String[]{
                    "Distance from the mob at which the music starts. It stops at 1.25 times that.",
                    "Blocks, default 48.", "48"};
            case "reset_command" -> new String[]{
                    "Command run when the fight resets, with the restored NPC as @s. No leading slash.",
                    "Any server command.", "setblock ~ ~-1 ~ minecraft:bell"};
            // count is shared by the item actions and set_block, so one text describes both
            // meanings.
            case "count" -> new String[]{
                    "How many items, or how many blocks for set_block.",
                    "Whole number, defaults to 1.", "5"};
            case "table" -> new String[]{
                    "Loot table from config/legendarynpc/loot.",
                    "File name without .json", "test_rewards"};
            case "screen" -> new String[]{
                    "Id of the dialog screen to open. In a trigger, leave empty to open "
                            + "the dialog normally, picking the first matching entry of "
                            + "the start list.",
                    "Must match a screen in this file, or empty.", "quest_accepted"};
            case "screens" -> new String[]{
                    "Screens to pick between, one is opened at random.",
                    "One dialog id per row.", "croak_1"};
            case "npc" -> new String[]{
                    "Leave empty to open a screen of this NPC. Set another profile id and "
                            + "this dialog closes, then that screen opens on the closest "
                            + "loaded NPC with that profile.",
                    "Folder name in config/legendarynpc/npcs, or empty.", "croak_-_bartender"};
            case "npc_range" -> new String[]{
                    "How far to look for the other NPC. Ignored when npc is empty.",
                    "Blocks, defaults to 16.", "16"};
            case "board" -> new String[]{
                    "Id of the trading board to open. Suggestions come from this NPC's "
                            + "boards.json.",
                    "Board id from the Boards tab.", "wares1"};
            case "command" -> new String[]{
                    "Command run as the player, without the leading slash.",
                    "Runs with permission level 2.", "give @s minecraft:bread 3"};
            case "as" -> new String[]{
                    "Who runs the command.",
                    "Leave empty for the player, or npc.", "npc"};
            case "animation" -> new String[]{
                    "GeckoLib animation name to play on the NPC.",
                    "Must exist in the model's animation file.", "animation.blacksmith.wave"};
            case "map" -> new String[]{
                    "Structure id or #tag to locate for the map.",
                    "namespace:structure, or #namespace:tag", "minecraft:village_plains"};
            case "skip_known" -> new String[]{
                    "Skip structures the player already found.",
                    "true or false, default true.", "true"};
            case "radius" -> new String[]{
                    "Search radius in chunks.",
                    "Large values can freeze the server.", "100"};
            case "name" -> new String[]{
                    "Custom name given to the map item.",
                    "Any text.", "Road to the village"};
            // set_property and set_entity both list property but read it differently, so the text
            // explains both in one string: a dotted path for one, a bare name for the other.
            case "property" -> new String[]{
                    "For set_property, a dotted path inside npc.json, written for every "
                            + "copy of this NPC. For set_entity, a plain attribute name "
                            + "changed on this one NPC only, until its chunk reloads.",
                    "set_property uses dots. set_entity takes a bare name like roam.",
                    "attributes.max_health"};
            case "ticks" -> new String[]{
                    "Delay before the nested actions run.",
                    "20 ticks = 1 second.", "600"};
            // Help for value depends on the type, so it is handed to valueHelp instead of having
            // one fixed text here.
            case "value" -> valueHelp(type);
            case "message" -> new String[]{
                    "Text shown when the answer is refused.",
                    "Any text.", "You are not ready yet."};
            case "advancement" -> new String[]{
                    "Advancement the player must have.",
                    "namespace:path", "minecraft:end/kill_dragon"};
            case "id" -> new String[]{
                    "Advancement to check, with namespace.",
                    "Full advancement id.", "minecraft:story/enter_the_nether"};
            case "objective" -> new String[]{
                    "Scoreboard objective name.",
                    "Must already exist.", "kills"};
            case "skill" -> new String[]{
                    "Reskillable skill name.",
                    "Requires the Reskillable mod.", "mining"};
            case "level" -> new String[]{
                    "Required skill level.",
                    "Whole number.", "15"};
            case "op" -> new String[]{
                    "Comparison operator.",
                    "<, <=, >, >= or ==", ">="};
            case "min" -> new String[]{
                    "Start of the day time window.",
                    "0 to 24000", "0"};
            case "max" -> new String[]{
                    "End of the day time window.",
                    "0 to 24000", "12000"};
            case "item" -> new String[]{
                    "Item id, or #tag for a tag.",
                    "namespace:item", "minecraft:emerald"};
            case "tag" -> new String[]{
                    "NBT path inside the item to read, dots for nested keys. "
                            + "Leave empty to ignore NBT.",
                    "Path of string or number keys.",
                    "BlockEntityTag.MobHolder.EntityData.id"};
            case "dimension" -> new String[]{
                    "Dimension the player must be in.",
                    "Dimension id, minecraft: is assumed when no namespace is given.", "the_nether"};
            case "flag" -> new String[]{
                    "Name of the flag stored for the player.",
                    "Any lowercase id you choose.", "quest_stage"};
            // scope is used by the flag condition, the flag actions, and transform's kill_flag,
            // and is described once for all of them.
            case "scope" -> new String[]{
                    "Who owns this flag. npc keeps it private to this NPC, player shares "
                            + "it with every NPC, or type another NPC id to read that NPC's flag. "
                            + "Always stored per player either way.",
                    "npc, player, or an npc id. Default npc.", "gaelius"};
            case "expires_in" -> new String[]{
                    "Clear the flag by itself after this long. Measured in world time, so "
                            + "it survives logging out and restarting. 0 means never.",
                    "Ticks, 20 per second.", "1200"};
            case "flag_description" -> new String[]{
                    "Editor-only note explaining what this flag means.",
                    "Shown in the flag tooltip, ignored in game.", "Player accepted the quest"};
            case "compare" -> new String[]{
                    "How the value is compared.",
                    "at_least, at_most or exactly", "at_least"};
            case "count_type" -> new String[]{
                    "What kind of event to count.",
                    "kill counts entity deaths, block counts blocks broken.", "block"};
            case "filter" -> new String[]{
                    "What to count.",
                    "Entity or block id, #tag (blocks only), or * for anything.", "minecraft:zombie"};
            // This text covers two meanings of reset. The defaults it names, true for
            // start_counter and false for transform, are the ones fieldOptions lists first for
            // each type.
            case "reset" -> new String[]{
                    "start_counter: set the counter flag back to 0 when starting. transform: "
                            + "true turns the mob back into the NPC, as it was and where it stood, "
                            + "once no living player has been within reset_radius for "
                            + "reset_delay ticks.",
                    "true or false. Default true for start_counter, false for transform.", "true"};
            case "sound" -> new String[]{
                    "Sound event to play at the NPC's position.",
                    "Full sound id with namespace.", "legendary_additions:captain_react"};
            case "volume" -> new String[]{
                    "Sound volume.",
                    "Decimal, 1.0 is normal.", "1.0"};
            case "chance" -> new String[]{
                    "Probability the sound plays, rolled each time.",
                    "Decimal between 0.0 and 1.0, default 1.0 (always).", "0.2"};
            case "source" -> new String[]{
                    "Volume slider the sound is mixed under.",
                    "neutral, master, music, record, weather, block, hostile, player, "
                            + "ambient or voice.", "neutral"};
            case "private" -> new String[]{
                    "Play only for the player in the dialog.",
                    "true or false, default false (audible to everyone nearby).", "true"};
            case "delay" -> new String[]{
                    "Wait this long before running this action.",
                    "Ticks, 20 per second. Empty or 0 runs it immediately.", "10"};
            case "revert" -> new String[]{
                    "Animation to fall back to after this one.",
                    "Animation name on the same controller, empty for none.", "idle"};
            case "revert_after" -> new String[]{
                    "Delay before the revert animation plays.",
                    "Ticks, 20 per second.", "30"};
            case "negate" -> new String[]{
                    "Flip the result. true means the condition passes when it would "
                            + "normally fail.",
                    "true or false, default false.", "true"};
            case "all" -> new String[]{
                    "Remove every copy of the quest item instead of count.",
                    "true or false, default false.", "true"};
            case "weight" -> new String[]{
                    "How often this one comes up next to the others. A weight of 3 is "
                            + "picked three times as often as a weight of 1.",
                    "Whole number, default 1.", "3"};
            case "no_repeat" -> new String[]{
                    "Never pick the same screen twice in a row.",
                    "true or false, default false.", "true"};
            // An unknown param still gets a generic description with an empty format and example,
            // never null, so help lookups cannot come back empty.
            default -> new String[]{"Value for " + field + ".", "", ""};
        };
    }

    /** Help for a teleport param, or null to fall through to the common cases. */
    private static String[] teleportHelp(String field) {
        // Only teleport params have cases here. Any other name gives null, which fieldHelp takes
        // as a signal to keep looking.
        return switch (field) {
            case "target" -> new String[]{
                    "Who gets teleported.",
                    "player (default) or npc.", "player"};
            // x, y and z share one case and put the param name into the text. The example is 64
            // for y and 100.5 for x and z, which shows that decimals are allowed.
            case "x", "y", "z" -> new String[]{
                    "Destination " + field + ". Leave empty to keep the current value.",
                    "Block coordinate, decimals allowed.", field.equals("y") ? "64" : "100.5"};
            // The yaw format gives the compass meaning of the four main angles, so an example of
            // 90 faces west.
            case "yaw" -> new String[]{
                    "Facing after the jump. Leave empty to keep it.",
                    "Degrees: 0 south, 90 west, 180 north, -90 east.", "90"};
            case "pitch" -> new String[]{
                    "Look up or down after the jump. Leave empty to keep it.",
                    "Degrees, -90 up to 90 down.", "0"};
            case "dimension" -> new String[]{
                    "Dimension to send to. Leave empty for the current one.",
                    "Full dimension id.", "legendary_additions:mushroom_kingdom"};
            case "relative" -> new String[]{
                    "Add x y z to the current position instead of using them as absolute "
                            + "coordinates.",
                    "true or false, default false.", "true"};
            case "remember" -> new String[]{
                    "Save where the player stood BEFORE this jump under this slot name, so "
                            + "a later teleport with return can send them back. Persistent, per "
                            + "player.",
                    "Any slot name.", "mushroom_return"};
            // When return is set, the saved slot takes priority, so x, y, z and dimension are
            // ignored for that jump.
            case "return" -> new String[]{
                    "Send the player back to the spot saved under this slot. When set, x y z "
                            + "and dimension are ignored. Does nothing if the slot is empty.",
                    "Slot name used in remember.", "mushroom_return"};
            case "clear" -> new String[]{
                    "Forget the slot after returning.",
                    "true or false, default true.", "true"};
            default -> null;
        };
    }

    /** Help for the value param depends on what kind of value the type takes. */
    private static String[] valueHelp(String type) {
        // Help for value depends on its kind. Here, season, time_of_day and weather get
        // word-valued text that matches their fieldOptions lists, and every other type, for
        // example flag, xp_level or set_entity, gets the numeric text in the default case.
        return switch (type) {
            case "season" -> new String[]{
                    "Season or sub-season to match.",
                    "spring, summer, autumn, winter, early_winter...", "winter"};
            case "time_of_day" -> new String[]{
                    "Time period to match.",
                    "day or night", "night"};
            case "weather" -> new String[]{
                    "Weather to match.",
                    "clear, rain or thunder", "rain"};
            default -> new String[]{
                    "Number compared against the flag or level.",
                    "Whole number.", "1"};
        };
    }
}
