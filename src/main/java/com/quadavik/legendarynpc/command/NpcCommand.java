/*
 * Registers two Brigadier command trees: /legendarynpc for opening the quest journal, and the
 * admin-only /npc tree for swapping NPC definitions, reloading configs, opening dialogs and
 * boards, editing flags, quests, tutorials and the quest-item bag. Each handler reads its typed
 * arguments, resolves the executing player and often a target NPC, calls the config and progress
 * managers, and reports back in chat. Several handlers share findLookedAtNpc for aiming at an NPC,
 * findQuest for validating a def and quest pair, and scopeArg for turning the typed "def" into a
 * flag owner. The suggestion providers for later arguments read the already-parsed "def" argument,
 * so they only offer values once that slot is filled.
 */
package com.quadavik.legendarynpc.command;

import com.quadavik.legendarynpc.board.BoardManager;
import com.quadavik.legendarynpc.config.ConfigErrors;
import com.quadavik.legendarynpc.config.DialogDefinition;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.config.QuestItemDefinition;
import com.quadavik.legendarynpc.config.QuestItemManager;
import com.quadavik.legendarynpc.config.QuestManager;
import com.quadavik.legendarynpc.config.TutorialDefinition;
import com.quadavik.legendarynpc.config.TutorialManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.data.PlayerNpcProgress;
import com.quadavik.legendarynpc.dialog.DialogManager;
import com.quadavik.legendarynpc.dialog.FlagScope;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.NpcMovingToolEvents;
import com.quadavik.legendarynpc.network.ClientReloadPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenNpcFolderPacket;
import com.quadavik.legendarynpc.network.OpenQuestJournalPacket;
import com.quadavik.legendarynpc.network.RequestQuestLogPacket;
import com.quadavik.legendarynpc.quest.QuestAdmin;
import com.quadavik.legendarynpc.quest.QuestItems;
import com.quadavik.legendarynpc.registry.ModEntities;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds only static members and is never instantiated. Handlers return the Brigadier result count:
 * 0 after a reported failure, otherwise 1 or a count such as items listed or quests reset.
 */
public final class NpcCommand {

    /** Suggestion source shared by commands whose first arg is an NPC definition id. */
    private static final SuggestionProvider<CommandSourceStack> ID_SUGGESTIONS =
        (ctx, builder) -> SharedSuggestionProvider.m_82970_(NpcDefinitionManager.ids(), builder);

    /** Scope arg for the "def" slot: any definition id, plus the literal "player". */
    private static final SuggestionProvider<CommandSourceStack> SCOPE_SUGGESTIONS = (ctx, builder) -> {
        // A TreeSet sorts the options and removes duplicates, so a definition whose id is already
        // "player" appears only once.
        Set<String> options = new TreeSet<>(NpcDefinitionManager.ids());
        // "player" is offered as a plain word here. Whether a typed value counts as the player
        // scope is decided by FlagScope.isPlayerKeyword and FlagScope.owner, not by this literal.
        options.add("player");
        return SharedSuggestionProvider.m_82970_(options, builder);
    };

    /** Flag suggestions for the "flag" slot, scoped to the typed definition (or to the player). */
    private static final SuggestionProvider<CommandSourceStack> FLAG_SUGGESTIONS = (ctx, builder) -> {
        // Runs while the player is typing, so the "def" slot may not be parsed yet.
        String def;
        try {
            def = StringArgumentType.getString(ctx, "def");
        } catch (IllegalArgumentException e) {
            // getString throws IllegalArgumentException when "def" is absent from the context. An
            // empty suggestion future is returned instead of letting autocompletion fail.
            return builder.buildFuture();
        }
        Set<String> flags = new TreeSet<>();
        // In player scope, flags are gathered from every loaded definition's dialog, keeping only
        // those whose map carries a player-keyword "scope".
        if (FlagScope.isPlayerKeyword(def)) {
            for (String id : NpcDefinitionManager.ids()) {
                collectPlayerFlags(NpcDefinitionManager.getDialog(id), flags);
            }
        } else {
            // For an NPC scope, every "flag" value in this one dialog is collected whatever its
            // "scope" entry says, so player-scoped flags of that dialog are listed too. An unknown
            // def yields no suggestions.
            DialogDefinition dlg = NpcDefinitionManager.getDialog(def);
            if (dlg != null) {
                for (DialogDefinition.StartEntry entry : dlg.start) {
                    collectFlags(entry.conditions, flags);
                }
                for (DialogDefinition.Screen screen : dlg.dialogs.values()) {
                    for (DialogDefinition.Answer answer : screen.answers) {
                        collectFlags(answer.conditions, flags);
                        collectFlags(answer.doActions, flags);
                        collectFlags(answer.elseAction, flags);
                    }
                }
            }
        }
        // Suggestions come out sorted because flags is a TreeSet.
        return SharedSuggestionProvider.m_82970_(flags, builder);
    };

    /** Collects flags referenced by player-scoped actions/conditions ("player" scope). */
    private static void collectPlayerFlags(DialogDefinition dlg, Set<String> out) {
        // getDialog may return null for a definition without dialog data; that definition then
        // adds nothing.
        if (dlg == null) return;
        for (DialogDefinition.StartEntry entry : dlg.start) {
            collectScopedFlags(entry.conditions, out);
        }
        for (DialogDefinition.Screen screen : dlg.dialogs.values()) {
            for (DialogDefinition.Answer answer : screen.answers) {
                collectScopedFlags(answer.conditions, out);
                collectScopedFlags(answer.doActions, out);
                collectScopedFlags(answer.elseAction, out);
            }
        }
    }

    /** Recursively adds flags under maps whose "scope" is a player keyword. */
    private static void collectScopedFlags(Object node, Set<String> out) {
        // Walks arbitrary parsed config data. A map is checked for its own flag and scope pair and
        // then each of its values is visited; a list has each element visited; strings, numbers
        // and other leaves stop the walk.
        if (node instanceof Map<?, ?> map) {
            Object flag = map.get("flag");
            Object scope = map.get("scope");
            // Both "flag" and "scope" must be strings on the same map. For example,
            // {"flag":"met","scope":"player"} adds "met" only if isPlayerKeyword("player") is
            // true.
            if (flag instanceof String s && scope instanceof String sc
                    && FlagScope.isPlayerKeyword(sc)) {
                out.add(s);
            }
            // Nested maps are visited even when this map matched, so conditions nested inside
            // actions are also found.
            for (Object v : map.values()) collectScopedFlags(v, out);
        } else if (node instanceof List<?> list) {
            for (Object v : list) collectScopedFlags(v, out);
        }
    }

    /** Reads the "def" command argument and resolves it to its flag owner. */
    private static String scopeArg(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "def");
        // Every flag command resolves its owner key through this one helper, so get, set, add and
        // reset agree on which progress bucket a typed name refers to. The raw text is passed as
        // both arguments of FlagScope.owner.
        return FlagScope.owner(raw, raw);
    }

    /** Recursively adds every "flag" value found in nested maps and lists. */
    private static void collectFlags(Object node, Set<String> out) {
        // Same walk as collectScopedFlags but without the scope test. Any map key named "flag"
        // with a string value is collected at any depth.
        if (node instanceof Map<?, ?> map) {
            Object flag = map.get("flag");
            if (flag instanceof String s) out.add(s);
            for (Object v : map.values()) collectFlags(v, out);
        } else if (node instanceof List<?> list) {
            for (Object v : list) collectFlags(v, out);
        }
    }

    /**
     * Prevents instantiation; the class is used only through its static register method.
     */
    private NpcCommand() {}

    /** Opens the board UI for the NPC being looked at. */
    private static int openBoard(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, for example the server
        // console, so Brigadier reports the error and the board is never opened.
        ServerPlayer player = ctx.getSource().m_81375_();
        String boardId = StringArgumentType.getString(ctx, "board");
        NpcEntity target = findLookedAtNpc(player);
        if (target == null) {
            // The 8-block figure matches the reach constant in findLookedAtNpc.
            ctx.getSource().m_81352_(Component.m_237113_("Look at an NPC within 8 blocks."));
            return 0;
        }
        // The board is keyed by the NPC's definition id plus this entity's id, so two NPCs sharing
        // a definition are told apart by the entity id.
        BoardManager.open(player, target.getDefinitionId(), target.m_19879_(), boardId);
        return 1;
    }

    /** {@code /npc board reset <board>} — resets a board's shop level + stock for the NPC you're looking at. */
    private static int resetBoardLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String boardId = StringArgumentType.getString(ctx, "board");
        NpcEntity target = findLookedAtNpc(player);
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Look at an NPC within 8 blocks."));
            return 0;
        }
        String defId = target.getDefinitionId();
        // Resets the merchant XP for this player, definition and board to 0. Per the method's own
        // summary, this XP drives the shop level.
        NpcProgress.setMerchantXp(player, defId, boardId, 0);
        PlayerNpcProgress.SellData sell = NpcProgress.sells(player, defId, boardId);
        sell.sold.clear();
        // Together with clearing sold, this wipes the per-player sell record. lastRotationDay
        // becomes -1, a value different from the day last stored.
        sell.lastRotationDay = -1L;
        // The sell data was changed directly on the returned object rather than through a setter,
        // so the player's progress is flagged as changed here.
        NpcProgress.markDirty(player);
        // Reopen the board so the reset shows immediately.
        BoardManager.open(player, defId, target.m_19879_(), boardId);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Reset shop level for '" + defId + "'."), false);
        return 1;
    }

    /** Registers {@code /legendarynpc} and the {@code /npc} command tree; {@code /npc} needs permission level 2. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /legendarynpc has no permission requirement. The bare "journal" opens the default tab
        // and "journal inventory" opens the inventory tab.
        dispatcher.register(Commands.m_82127_("legendarynpc")
                .then(Commands.m_82127_("journal")
                        .executes(ctx -> openJournal(ctx, false))
                        .then(Commands.m_82127_("inventory")
                                .executes(ctx -> openJournal(ctx, true)))));

        // Every /npc subcommand sits under this requires check, so a source without level 2 sees
        // and runs none of them. The literal "reset" under board needs a board id after it; any
        // other word after "board" is taken as the board id itself.
        dispatcher.register(Commands.m_82127_("npc")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("id", StringArgumentType.string())
                                .suggests(ID_SUGGESTIONS)
                                .executes(NpcCommand::setNpc)))
                // /npc reload — reload configs and reapply definitions.
                .then(Commands.m_82127_("reload")
                        .executes(NpcCommand::reload))
                // /npc dialog <player> <def> <screen> — open a screen for a player at the
                // nearest loaded NPC of that definition.
                .then(Commands.m_82127_("dialog")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(ID_SUGGESTIONS)
                                        .then(Commands.m_82129_("screen", StringArgumentType.string())
                                                .suggests(SCREEN_SUGGESTIONS)
                                                .executes(NpcCommand::openDialog)))))
                // /npc debug — state dump for the NPC you're looking at.
                .then(Commands.m_82127_("debug")
                        .executes(NpcCommand::debugNpc))
                // /npc flag <get|set|add|reset> <def|player> ... — inspect and edit
                // progression flags from chat.
                .then(Commands.m_82127_("flag")
                        .then(Commands.m_82127_("get")
                                // no flag arg = dump every flag; with flag = single flag
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(SCOPE_SUGGESTIONS)
                                        .executes(NpcCommand::flagGetAll)
                                        .then(Commands.m_82129_("flag", StringArgumentType.string())
                                                .suggests(FLAG_SUGGESTIONS)
                                                .executes(NpcCommand::flagGet))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(SCOPE_SUGGESTIONS)
                                        .then(Commands.m_82129_("flag", StringArgumentType.string())
                                                .suggests(FLAG_SUGGESTIONS)
                                                .then(Commands.m_82129_("value", IntegerArgumentType.integer())
                                                        .executes(NpcCommand::flagSet)))))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(SCOPE_SUGGESTIONS)
                                        .then(Commands.m_82129_("flag", StringArgumentType.string())
                                                .suggests(FLAG_SUGGESTIONS)
                                                .then(Commands.m_82129_("delta", IntegerArgumentType.integer())
                                                        .executes(NpcCommand::flagAdd)))))
                        // no definition = reset ALL definitions (destructive); optional def = that one only
                        .then(Commands.m_82127_("reset")
                                .executes(NpcCommand::flagResetAll)
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(SCOPE_SUGGESTIONS)
                                        .executes(NpcCommand::flagReset))))
                // /npc quest <list|start|next|complete|reset> ... — admin editing of quest
                // state from quests.json.
                .then(Commands.m_82127_("quest")
                        .then(Commands.m_82127_("list")
                                .executes(NpcCommand::questListAll)
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(QUEST_NPC_SUGGESTIONS)
                                        .executes(NpcCommand::questList)))
                        .then(Commands.m_82127_("start")
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(QUEST_NPC_SUGGESTIONS)
                                        .then(Commands.m_82129_("quest", StringArgumentType.string())
                                                .suggests(QUEST_ID_SUGGESTIONS)
                                                .executes(NpcCommand::questStart))))
                        .then(Commands.m_82127_("next")
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(QUEST_NPC_SUGGESTIONS)
                                        .then(Commands.m_82129_("quest", StringArgumentType.string())
                                                .suggests(QUEST_ID_SUGGESTIONS)
                                                .executes(NpcCommand::questNext))))
                        .then(Commands.m_82127_("complete")
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(QUEST_NPC_SUGGESTIONS)
                                        .then(Commands.m_82129_("quest", StringArgumentType.string())
                                                .suggests(QUEST_ID_SUGGESTIONS)
                                                .executes(NpcCommand::questComplete))))
                        // /npc quest reset — clears quest state + reward claims. Optional def =
                        // every quest for that NPC; optional quest = one quest (requires def).
                        // No args = every quest for this player.
                        .then(Commands.m_82127_("reset")
                                .executes(NpcCommand::questResetAll)
                                .then(Commands.m_82129_("def", StringArgumentType.string())
                                        .suggests(QUEST_NPC_SUGGESTIONS)
                                        .executes(NpcCommand::questResetDefinition)
                                        .then(Commands.m_82129_("quest", StringArgumentType.string())
                                                .suggests(QUEST_ID_SUGGESTIONS)
                                                .executes(NpcCommand::questReset)))))
                // /npc tutorial list | unlock <name> | lock <name>
                // Sets the tutorial unlock flag directly.
                .then(Commands.m_82127_("tutorial")
                        .then(Commands.m_82127_("list")
                                .executes(NpcCommand::tutorialList))
                        .then(Commands.m_82127_("unlock")
                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .suggests(TUTORIAL_SUGGESTIONS)
                                        .executes(ctx -> tutorialSet(ctx, 1))))
                        .then(Commands.m_82127_("lock")
                                .then(Commands.m_82129_("name", StringArgumentType.string())
                                        .suggests(TUTORIAL_SUGGESTIONS)
                                        .executes(ctx -> tutorialSet(ctx, 0)))))
                // /npc item <list|give|take|clear> — the quest-item bag.
                .then(Commands.m_82127_("item")
                        .then(Commands.m_82127_("list")
                                .executes(NpcCommand::itemList))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("item", StringArgumentType.string())
                                        .suggests(ITEM_SUGGESTIONS)
                                        .executes(ctx -> itemGive(ctx, 1))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                .executes(ctx -> itemGive(ctx, IntegerArgumentType.getInteger(ctx, "count"))))))
                        .then(Commands.m_82127_("take")
                                .then(Commands.m_82129_("item", StringArgumentType.string())
                                        .suggests(ITEM_SUGGESTIONS)
                                        .executes(ctx -> itemTake(ctx, -1))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                .executes(ctx -> itemTake(ctx, IntegerArgumentType.getInteger(ctx, "count"))))))
                        .then(Commands.m_82127_("clear")
                                .executes(NpcCommand::itemClear)))
                // /npc board <id> — open the board UI for the targeted NPC
                // /npc board reset <id> — reset a board's shop level + stock for the looked-at NPC
                .then(Commands.m_82127_("board")
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("board", StringArgumentType.string())
                                        .executes(NpcCommand::resetBoardLevel)))
                        .then(Commands.m_82129_("board", StringArgumentType.string())
                                .executes(NpcCommand::openBoard)))
                // asks the client to open the config folder
                .then(Commands.m_82127_("open_config")
                        .executes(NpcCommand::openConfig)));
    }

    /** Sends the player a packet that opens the quest journal, optionally on the inventory tab. */
    private static int openJournal(CommandContext<CommandSourceStack> ctx, boolean inventory) throws CommandSyntaxException {
        // The packet goes only to the executing player, through the PLAYER distributor. The client
        // decides which tab to show from the inventory boolean.
        ServerPlayer player = ctx.getSource().m_81375_();
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenQuestJournalPacket(inventory));
        return 1;
    }

    // --- /npc item ---------------------------------------------------------------

    /** Suggests the loaded quest-item ids. */
    private static final SuggestionProvider<CommandSourceStack> ITEM_SUGGESTIONS =
        (ctx, builder) -> SharedSuggestionProvider.m_82970_(
                new TreeSet<>(QuestItemManager.all().keySet()), builder);

    /**
     * Lists every loaded quest item with this player's current count. Owned items are shown in
     * green and unowned ones in grey, so a count of 0 still produces a line.
     */
    private static int itemList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Map<String, QuestItemDefinition> all = QuestItemManager.all();
        if (all.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No quest items loaded (config/legendarynpc/quest_items)"));
            return 0;
        }
        for (Map.Entry<String, QuestItemDefinition> entry : all.entrySet()) {
            int count = NpcProgress.getQuestItem(player, entry.getKey());
            ctx.getSource().m_288197_(() -> Component.m_237113_(entry.getKey() + " (" + entry.getValue().name
                    + ") x" + count).m_130940_(count > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        }
        // Returns the number of loaded item types, not the total item count. For example, three
        // loaded items with counts 5, 0 and 2 return 3.
        return all.size();
    }

    /**
     * count is at least 1: the optional argument is declared with a minimum of 1, and the form
     * without it passes 1.
     */
    private static int itemGive(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String item = StringArgumentType.getString(ctx, "item");
        // Rejects ids that QuestItemManager has not loaded before anything is given.
        if (QuestItemManager.get(item) == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown quest item: " + item));
            return 0;
        }
        // The two trailing nulls are passed straight to QuestItems.give; this command supplies no
        // further context for them.
        QuestItems.give(player, item, count, null, null);
        int now = NpcProgress.getQuestItem(player, item);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + "x " + item + " (now " + now + ")"), false);
        // The new total is read back from NpcProgress rather than computed. For example, giving 3
        // to a player holding 2 reports "Gave 3x item (now 5)" if give added all three.
        return count;
    }

    /**
     * Unlike itemGive, the id is not checked against QuestItemManager; an unknown or unowned item
     * leads to removed being 0 and the "do not have" message.
     */
    private static int itemTake(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String item = StringArgumentType.getString(ctx, "item");
        // With no count typed, -1 is passed, a value the count argument itself cannot produce
        // since it requires at least 1. The return value is used as the amount actually removed.
        int removed = QuestItems.take(player, item, count, null, null);
        // A result of 0 or less is reported as the player not having the item and returns 0.
        if (removed <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("You do not have " + item));
            return 0;
        }
        int now = NpcProgress.getQuestItem(player, item);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Took " + removed + "x " + item + " (now " + now + ")"), false);
        return removed;
    }

    /**
     * Empties the whole bag for the executing player, with no per-item confirmation.
     */
    private static int itemClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        NpcProgress.clearQuestItems(player);
        // After clearing, the client is sent fresh quest-log data through
        // RequestQuestLogPacket.sendTo.
        RequestQuestLogPacket.sendTo(player);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Cleared all quest items"), false);
        return 1;
    }

    // --- /npc tutorial -----------------------------------------------------------

    /** Suggests the loaded tutorial names. */
    private static final SuggestionProvider<CommandSourceStack> TUTORIAL_SUGGESTIONS =
        (ctx, builder) -> SharedSuggestionProvider.m_82970_(
                new TreeSet<>(TutorialManager.all().keySet()), builder);

    /**
     * Shows each tutorial's title, priority and whether this player has it unlocked, coloured
     * green or grey.
     */
    private static int tutorialList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Map<String, TutorialDefinition> all = TutorialManager.all();
        if (all.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No tutorials loaded"));
            return 0;
        }
        for (Map.Entry<String, TutorialDefinition> entry : all.entrySet()) {
            // The unlock state comes from TutorialManager.isUnlocked, which receives the
            // definition as well as its name.
            boolean unlocked = TutorialManager.isUnlocked(player, entry.getKey(), entry.getValue());
            ctx.getSource().m_288197_(() -> Component.m_237113_(entry.getKey() + " (" + entry.getValue().title
                    + ") priority " + entry.getValue().priority + " " + (unlocked ? "unlocked" : "locked"))
                    .m_130940_(unlocked ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        }
        return all.size();
    }

    /**
     * Called with 1 for "unlock" and 0 for "lock". Any value above 0 is reported as an unlock.
     */
    private static int tutorialSet(CommandContext<CommandSourceStack> ctx, int value) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "name");
        if (!TutorialManager.all().containsKey(name)) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown tutorial: " + name));
            return 0;
        }
        // The unlock state is a flag named "__tutorial:" plus the tutorial name, stored under the
        // owner key "*". Locking writes 0 to the same flag rather than removing it.
        NpcProgress.setFlag(player, "*", "__tutorial:" + name, value);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                (value > 0 ? "Unlocked tutorial " : "Locked tutorial ") + name), false);
        return 1;
    }

    /** Swaps the targeted NPC entirely to another NPC definition. */
    private static int setNpc(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String id = StringArgumentType.getString(ctx, "id");

        // The definition is checked before aiming, so an unknown id fails even when no NPC is
        // targeted.
        NpcDefinition def = NpcDefinitionManager.get(id);
        if (def == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No NPC definition '" + id + "'. Try /npc reload."));
            return 0;
        }

        NpcEntity target = findLookedAtNpc(player);
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Look at an NPC within 8 blocks."));
            return 0;
        }

        // The id is stored before the definition is applied. reload later looks up each NPC's
        // stored id to reapply its definition, so the swap survives a reload.
        target.setDefinitionId(id);
        target.applyDefinition(def);
        // This reply and the one in reload pass true as the second argument; all other replies in
        // this class pass false.
        ctx.getSource().m_288197_(() -> Component.m_237113_("Set NPC to '" + id + "' (" + def.name + ")"), true);
        return 1;
    }

    /** Dumps the looked-at NPC's name and debug lines to chat, one message per line. */
    private static int debugNpc(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only the NPC under the crosshair within 8 blocks is inspected.
        ServerPlayer player = ctx.getSource().m_81375_();
        NpcEntity target = findLookedAtNpc(player);
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Look at an NPC within 8 blocks."));
            return 0;
        }
        // The heading is the NPC's name in gold, followed by one grey message for each entry of
        // debugLines.
        ctx.getSource().m_288197_(() ->
            Component.m_237113_(target.m_7755_().getString()).m_130940_(ChatFormatting.GOLD), false);
        for (String line : target.debugLines()) {
            ctx.getSource().m_288197_(() ->
                Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Suggests loaded quest-owner npc ids (definitions with a quests.json). */
    private static final SuggestionProvider<CommandSourceStack> QUEST_NPC_SUGGESTIONS =
        (ctx, builder) -> SharedSuggestionProvider.m_82970_(
                new TreeSet<>(QuestManager.all().keySet()), builder);

    /**
     * Suggests the chosen definition's screen ids — the "screen" argument of {@code /npc dialog}.
     * Reads the already-parsed "def" argument from the context.
     */
    private static final SuggestionProvider<CommandSourceStack> SCREEN_SUGGESTIONS = (ctx, builder) -> {
        // Read inside a try block because, while the player is still typing, "def" may not have
        // been parsed yet.
        String def;
        try {
            def = StringArgumentType.getString(ctx, "def");
        } catch (IllegalArgumentException e) {
            // "def" hasn't been parsed yet: nothing to suggest.
            return builder.buildFuture();
        }
        // An unknown definition or one with no dialog data gives no screen suggestions.
        DialogDefinition dialog = NpcDefinitionManager.getDialog(def);
        if (dialog == null) {
            return builder.buildFuture();
        }
        // The keys of the dialogs map are the screen ids that openDialog accepts, so only valid
        // screens are suggested.
        return SharedSuggestionProvider.m_82970_(dialog.dialogs.keySet(), builder);
    };

    /**
     * Opens a screen for the target player at the nearest loaded NPC of that definition,
     * through {@code DialogManager.openAt}. Unknown ids are rejected up front with a message.
     */
    private static int openDialog(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The target player comes from the entity selector argument, not from the command source,
        // so a console or another admin can open a dialog for someone else.
        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
        String def = StringArgumentType.getString(ctx, "def");
        String screen = StringArgumentType.getString(ctx, "screen");

        DialogDefinition dialog = NpcDefinitionManager.getDialog(def);
        // One message covers both an unknown definition and an unknown screen in a known
        // definition.
        if (dialog == null || !dialog.dialogs.containsKey(screen)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No screen '" + screen + "' in '" + def + "'."));
            return 0;
        }

        // Pick the nearest loaded NPC of that definition within 16 blocks of the player.
        NpcEntity target = null;
        // Starts at the largest double so the first matching NPC always becomes the current best.
        double best = Double.MAX_VALUE;
        // Searches a box made by growing the target player's bounding box by 16 in every
        // direction. Only NPCs whose definition id equals the typed def pass the filter, so NPCs
        // of other definitions never compete.
        for (NpcEntity npc : player.m_284548_().m_6443_(NpcEntity.class,
                player.m_20191_().m_82400_(16.0), n -> def.equals(n.getDefinitionId()))) {
            // The squared distance is only compared with other squared distances, so the square
            // root is never needed. For example, NPCs at 3 and 5 blocks compare as 9 and 25, and
            // the first one wins.
            double d = npc.m_20280_(player);
            if (d < best) { best = d; target = npc; }
        }
        // The target stays null when no NPC of that definition lies in the box, including when
        // such NPCs exist only outside loaded chunks.
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No loaded '" + def + "' NPC within 16 blocks of " + player.m_7755_().getString() + "."));
            return 0;
        }

        // Only reached when both the screen and the NPC were found.
        DialogManager.openAt(player, target, screen);
        return 1;
    }

    /** Suggests the quest ids of the already-typed NPC (nothing if it has none). */
    private static final SuggestionProvider<CommandSourceStack> QUEST_ID_SUGGESTIONS =
        (ctx, builder) -> {
            // Falls back to no suggestions while "def" is still unparsed.
            String def;
            try {
                def = StringArgumentType.getString(ctx, "def");
            } catch (IllegalArgumentException e) {
                return builder.buildFuture();
            }
            // QuestManager.all() maps each owner def to its own quest map; a missing entry means
            // that NPC has no quests.
            Map<String, QuestDefinition> quests = QuestManager.all().get(def);
            if (quests == null) {
                return builder.buildFuture();
            }
            return SharedSuggestionProvider.m_82970_(new TreeSet<>(quests.keySet()), builder);
        };

    /**
     * Resolves the quest a {@code /npc quest} subcommand targets, reporting an error when
     * either the NPC or the quest id is unknown.
     */
    private static QuestDefinition findQuest(
            CommandContext<CommandSourceStack> ctx, String def, String questId) {
        // A null or empty quest map for the owner is treated as no quests.json and fails with the
        // sorted list of known owners.
        Map<String, QuestDefinition> quests = QuestManager.all().get(def);
        if (quests == null || quests.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No quests.json for '" + def + "'. Known: " + questOwners()));
            return null;
        }
        // Errors are sent here so callers only need to return 0 when the result is null.
        QuestDefinition quest = quests.get(questId);
        if (quest == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No quest '" + questId + "' for '" + def + "'. Known: "
                            + String.join(", ", new TreeSet<>(quests.keySet()))));
            return null;
        }
        return quest;
    }

    /**
     * Builds the sorted, comma-separated list of quest owners for error messages, or "none" when
     * nothing is loaded.
     */
    private static String questOwners() {
        Set<String> owners = new TreeSet<>(QuestManager.all().keySet());
        return owners.isEmpty() ? "none" : String.join(", ", owners);
    }

    /** The not-started / active n/m / complete state of one quest. */
    private static String questState(ServerPlayer player, String def,
                                     QuestDefinition quest) {
        // An empty flag name means the quest does not use that flag, so it can never count as set.
        // A flag counts as set when its value is above 0.
        boolean complete = !quest.completedFlag.isEmpty()
                && NpcProgress.getFlag(player, def, quest.completedFlag) > 0;
        boolean active = !quest.activeFlag.isEmpty()
                && NpcProgress.getFlag(player, def, quest.activeFlag) > 0;
        // Complete is tested first, so a quest whose active and completed flags are both set is
        // reported as "complete".
        if (complete) return "complete";
        if (!active) return "not started";
        // Objective progress is only counted for active quests, each objective judged by
        // QuestAdmin.isDone.
        int done = 0;
        for (QuestDefinition.Objective objective : quest.objectives) {
            if (QuestAdmin.isDone(player, def, objective)) done++;
        }
        // For example, an active quest with three objectives, two of them done, gives "active
        // 2/3".
        return "active " + done + "/" + quest.objectives.size();
    }

    /** {@code /npc quest list} — every quest, grouped by owner npc. */
    private static int questListAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Lists every owner NPC in gold, followed by each of its quests with this player's state.
        ServerPlayer player = ctx.getSource().m_81375_();
        Map<String, Map<String, QuestDefinition>> all = QuestManager.all();
        if (all.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No quests.json found in any NPC folder."));
            return 0;
        }
        for (Map.Entry<String, Map<String, QuestDefinition>> owner : all.entrySet()) {
            ctx.getSource().m_288197_(() ->
                    Component.m_237113_(owner.getKey()).m_130940_(ChatFormatting.GOLD), false);
            printQuests(ctx, player, owner.getKey(), owner.getValue());
        }
        // Returns 1 however many quests are listed; questListAll does not count lines.
        return 1;
    }

    /** {@code /npc quest list <def>} — the quests one npc offers. */
    private static int questList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The def is looked up directly, with the same null-or-empty test as findQuest.
        ServerPlayer player = ctx.getSource().m_81375_();
        String def = StringArgumentType.getString(ctx, "def");
        Map<String, QuestDefinition> quests = QuestManager.all().get(def);
        if (quests == null || quests.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "No quests.json for '" + def + "'. Known: " + questOwners()));
            return 0;
        }
        ctx.getSource().m_288197_(() ->
                Component.m_237113_(def).m_130940_(ChatFormatting.GOLD), false);
        printQuests(ctx, player, def, quests);
        return 1;
    }

    /**
     * Each line shows the quest id, its name and the state from questState.
     */
    private static void printQuests(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String def,
                                    Map<String, QuestDefinition> quests) {
        for (Map.Entry<String, QuestDefinition> entry : quests.entrySet()) {
            String state = questState(player, def, entry.getValue());
            String line = "  " + entry.getKey() + " - " + entry.getValue().name + " [" + state + "]";
            // The colour is chosen from the state text: "complete" is green, any text starting
            // with "active" is yellow, and "not started" is grey.
            ChatFormatting colour = state.equals("complete") ? ChatFormatting.GREEN
                    : state.startsWith("active") ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
            ctx.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(colour), false);
        }
    }

    /** {@code /npc quest start} — mark a quest active without talking to anyone. */
    private static int questStart(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only the active flag is set; objectives and the completed flag are left untouched.
        ServerPlayer player = ctx.getSource().m_81375_();
        String def = StringArgumentType.getString(ctx, "def");
        String questId = StringArgumentType.getString(ctx, "quest");
        QuestDefinition quest = findQuest(ctx, def, questId);
        if (quest == null) return 0;
        // Without an active flag there is nothing to set, so the command refuses rather than doing
        // nothing silently.
        if (quest.activeFlag.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Quest '" + questId + "' has no active_flag, so it cannot be started."));
            return 0;
        }
        // Writes 1 under the quest owner's definition, the same owner and flag that questState
        // reads.
        NpcProgress.setFlag(player, def, quest.activeFlag, 1);
        ctx.getSource().m_288197_(() ->
                Component.m_237113_("Started " + def + " / " + questId), false);
        return 1;
    }

    /** {@code /npc quest next} — advance a quest one step through {@code QuestAdmin.advance}. */
    private static int questNext(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // What one step means is decided by QuestAdmin.advance, which returns either a message to
        // show or null.
        ServerPlayer player = ctx.getSource().m_81375_();
        String def = StringArgumentType.getString(ctx, "def");
        String questId = StringArgumentType.getString(ctx, "quest");
        QuestDefinition quest = findQuest(ctx, def, questId);
        if (quest == null) return 0;
        // A null result means there was nothing left to advance and is reported as an error.
        String result = QuestAdmin.advance(player, def, quest, questId);
        if (result == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Nothing left to advance on " + def + " / " + questId + "."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(result), false);
        return 1;
    }

    /**
     * {@code /npc quest complete} — set the active flag, every objective and the completed flag.
     * Rewards are left unclaimed.
     */
    private static int questComplete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Forces a quest to its finished state without granting anything.
        ServerPlayer player = ctx.getSource().m_81375_();
        String def = StringArgumentType.getString(ctx, "def");
        String questId = StringArgumentType.getString(ctx, "quest");
        QuestDefinition quest = findQuest(ctx, def, questId);
        if (quest == null) return 0;
        // The steps run in order: active flag, every objective, then completed flag. Empty flag
        // names are skipped, so a quest without an active flag can still be completed.
        if (!quest.activeFlag.isEmpty()) {
            NpcProgress.setFlag(player, def, quest.activeFlag, 1);
        }
        // Each objective is marked done through QuestAdmin.setObjective with true. No "__claim:"
        // flags are written, which is why rewards remain claimable.
        for (QuestDefinition.Objective objective : quest.objectives) {
            QuestAdmin.setObjective(player, def, objective, true);
        }
        if (!quest.completedFlag.isEmpty()) {
            NpcProgress.setFlag(player, def, quest.completedFlag, 1);
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Completed " + def + " / " + questId + ". Rewards are still unclaimed."), false);
        return 1;
    }

    /**
     * Clears every piece of state for ONE quest on ONE npc: the active and completed flags,
     * each objective, the "__read:" flag, and every "__claim:" reward-claim flag of the quest.
     *
     * @return the number of reward-claim flags cleared
     */
    private static int resetSingleQuest(ServerPlayer player, String def, String questId,
                                        QuestDefinition quest) {
        // Undoes what questStart and questComplete write by setting the same flags to 0 rather
        // than removing them.
        if (!quest.activeFlag.isEmpty()) {
            NpcProgress.setFlag(player, def, quest.activeFlag, 0);
        }
        if (!quest.completedFlag.isEmpty()) {
            NpcProgress.setFlag(player, def, quest.completedFlag, 0);
        }
        for (QuestDefinition.Objective objective : quest.objectives) {
            QuestAdmin.setObjective(player, def, objective, false);
        }
        // Also clears the quest's "__read:" flag, so the quest counts as unread again.
        NpcProgress.setFlag(player, def, "__read:" + questId, 0);
        int cleared = 0;
        // The trailing colon makes the prefix match only this quest. For example, resetting "q1"
        // clears "__claim:q1:gold" but not "__claim:q10:gold".
        String prefix = "__claim:" + questId + ":";
        // Loops over a sorted copy of the flag names, so the loop does not depend on whether
        // setFlag changes the map returned by allFlags.
        for (String flag : new TreeSet<>(NpcProgress.allFlags(player, def).keySet())) {
            if (flag.startsWith(prefix)) {
                NpcProgress.setFlag(player, def, flag, 0);
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * Resets every quest one npc offers.
     *
     * @return the number of quests reset and the total reward-claim flags cleared
     */
    private static int[] resetDefinitionQuests(ServerPlayer player, String def) {
        // Returns {0, 0} when the owner has no quest map, which questResetAll relies on when
        // counting owners.
        Map<String, QuestDefinition> quests = QuestManager.all().get(def);
        // The first array slot is the number of quests reset and the second is the reward-claim
        // flags cleared. For example, two quests with 1 and 3 claims give {2, 4}.
        if (quests == null) return new int[] {0, 0};
        int count = 0;
        int claims = 0;
        for (Map.Entry<String, QuestDefinition> entry : quests.entrySet()) {
            claims += resetSingleQuest(player, def, entry.getKey(), entry.getValue());
            count++;
        }
        return new int[] {count, claims};
    }

    /**
     * Resets exactly one quest, first validated through findQuest.
     */
    private static int questReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String def = StringArgumentType.getString(ctx, "def");
        String questId = StringArgumentType.getString(ctx, "quest");
        QuestDefinition quest = findQuest(ctx, def, questId);
        if (quest == null) return 0;
        int claims = resetSingleQuest(player, def, questId, quest);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Reset " + def + " / " + questId + " (" + claims + " reward claim(s) cleared)"), false);
        return 1;
    }

    /**
     * Resets every quest of one owner for the executing player.
     */
    private static int questResetDefinition(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String def = StringArgumentType.getString(ctx, "def");
        // Only a missing owner is rejected. An owner with an empty quest map passes and reports
        // "Reset 0 quest(s)".
        if (QuestManager.all().get(def) == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No quests found for " + def));
            return 0;
        }
        int[] result = resetDefinitionQuests(player, def);
        int count = result[0];
        int claims = result[1];
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Reset " + count + " quest(s) for " + def + " (" + claims + " reward claim(s) cleared)"), false);
        // Returns the number of quests reset, so a run that reset nothing returns 0.
        return count;
    }

    /** {@code /npc quest reset} with no arguments: clears every quest of every npc for this player. */
    private static int questResetAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Resets every quest of every owner for the executing player.
        ServerPlayer player = ctx.getSource().m_81375_();
        int count = 0;
        int claims = 0;
        int owners = 0;
        // Works on a sorted copy of the owner ids, so owners are processed in alphabetical order.
        for (String def : new TreeSet<>(QuestManager.all().keySet())) {
            int[] result = resetDefinitionQuests(player, def);
            // Only owners that actually had at least one quest are counted in the "npc(s)" total.
            if (result[0] > 0) owners++;
            count += result[0];
            claims += result[1];
        }
        // Copied into final locals because the message lambda below may only capture effectively
        // final variables, and count, claims and owners were changed in the loop.
        int totalQuests = count;
        int totalClaims = claims;
        int totalOwners = owners;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Reset " + totalQuests + " quest(s) across " + totalOwners + " npc(s) ("
                        + totalClaims + " reward claim(s) cleared)"), false);
        return totalQuests;
    }

    /** Reports the files the last load skipped, listing at most {@code ConfigErrors.reported()} of them. */
    private static void reportConfigErrors(CommandContext<CommandSourceStack> ctx) {
        // Prints nothing when the last load recorded no errors.
        if (ConfigErrors.isEmpty()) return;
        int total = ConfigErrors.count();
        ctx.getSource().m_81352_(Component.m_237113_(
                total + " file(s) failed to load and were skipped:"));
        int shown = 0;
        // At most this many error lines are printed, followed by a count of the rest. For example,
        // 12 errors with a limit of 5 show five lines and then "... and 7 more, see the log".
        int limit = ConfigErrors.reported();
        for (String error : ConfigErrors.errors()) {
            // Stops once the limit is reached, even if more errors remain.
            if (shown >= limit) break;
            ctx.getSource().m_81352_(Component.m_237113_("  " + error));
            shown++;
        }
        // The overflow line appears only when total exceeds the limit.
        if (total > limit) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "  ... and " + (total - limit) + " more, see the log"));
        }
    }

    /** Reloads configs and reapplies definitions to every loaded NPC. */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Reloads the definitions first and keeps the loaded count for the summary message.
        int loaded = NpcDefinitionManager.reload();
        int reapplied = 0;
        // Walks every server level, so NPCs in all loaded dimensions are updated.
        for (ServerLevel level : ctx.getSource().m_81377_().m_129785_()) {
            for (NpcEntity npc : level.m_143280_(ModEntities.NPC.get(), e -> true)) {
                // An NPC whose stored id has no definition after the reload is skipped and keeps
                // its current state.
                NpcDefinition def = NpcDefinitionManager.get(npc.getDefinitionId());
                if (def != null) {
                    npc.applyDefinition(def);
                    reapplied++;
                }
            }
        }
        // Tell every client to reload its side.
        ModNetwork.CHANNEL.send(
                PacketDistributor.ALL.noArg(),
                new ClientReloadPacket());
        // Refresh the moving tool's saved selections.
        NpcMovingToolEvents.refreshSelections(ctx.getSource().m_81377_());
        // reapplied was changed in the loop, so it is copied into a final local that the message
        // lambda can capture.
        int r = reapplied;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "Loaded " + loaded + " definition(s), reapplied to " + r + " NPC(s)."), true);
        // Config errors are reported after the success line, so the admin sees both how many
        // definitions loaded and which files were skipped.
        reportConfigErrors(ctx);
        return 1;
    }

    // --- /npc flag --------------------------------------------------------

    /** Dumps every saved flag for the scoped NPC (or player) to chat. */
    private static int flagGetAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when run from a non-player source, since flags are stored
        // per player.
        ServerPlayer player = ctx.getSource().m_81375_();
        // owner is the storage key and def is a display label made from it by FlagScope.label;
        // every flag command keeps the two apart this way.
        String owner = scopeArg(ctx);
        String def = FlagScope.label(owner);
        Map<String, Integer> flags = NpcProgress.allFlags(player, owner);
        // Having no flags is reported as normal feedback, not as an error, but the command still
        // returns 0.
        if (flags.isEmpty()) {
            ctx.getSource().m_288197_(() ->
                    Component.m_237113_(def + ": no flags set"), false);
            return 0;
        }
        ctx.getSource().m_288197_(() ->
                Component.m_237113_(def + " flags (" + flags.size() + "):")
                        .m_130940_(ChatFormatting.GOLD), false);
        // Flags print in the map's own iteration order, one message each.
        flags.forEach((k, v) -> ctx.getSource().m_288197_(() ->
                Component.m_237113_("  " + k + " = " + v), false));
        // Returns the number of flags shown.
        return flags.size();
    }

    /** Prints a single flag's current value. */
    private static int flagGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reads one flag for this player and owner.
        ServerPlayer player = ctx.getSource().m_81375_();
        String owner = scopeArg(ctx);
        String def = FlagScope.label(owner);
        String flag = StringArgumentType.getString(ctx, "flag");
        int value = NpcProgress.getFlag(player, owner, flag);
        ctx.getSource().m_288197_(() ->
                Component.m_237113_(def + " / " + flag + " = " + value), false);
        // Returns the flag's value as the command result, so a flag at 0 returns 0 and a negative
        // value returns that negative number.
        return value;
    }

    /** Sets a flag to an absolute value. */
    private static int flagSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The value argument accepts any integer, negative values included.
        ServerPlayer player = ctx.getSource().m_81375_();
        String owner = scopeArg(ctx);
        String def = FlagScope.label(owner);
        String flag = StringArgumentType.getString(ctx, "flag");
        int value = IntegerArgumentType.getInteger(ctx, "value");
        NpcProgress.setFlag(player, owner, flag, value);
        ctx.getSource().m_288197_(() ->
                Component.m_237113_("Set " + def + " / " + flag + " = " + value), false);
        // Returns the value that was just written.
        return value;
    }

    /** Increases (or decreases, with a negative delta) a flag and reports the new value. */
    private static int flagAdd(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The delta argument accepts any integer, so a negative delta lowers the flag.
        ServerPlayer player = ctx.getSource().m_81375_();
        String owner = scopeArg(ctx);
        String def = FlagScope.label(owner);
        String flag = StringArgumentType.getString(ctx, "flag");
        int delta = IntegerArgumentType.getInteger(ctx, "delta");
        // The new value is read back after the change instead of being computed here. For example,
        // a flag at 2 with a delta of -3 reports whatever NpcProgress now stores.
        NpcProgress.addFlag(player, owner, flag, delta);
        int now = NpcProgress.getFlag(player, owner, flag);
        ctx.getSource().m_288197_(() ->
                Component.m_237113_(def + " / " + flag + " -> " + now), false);
        return now;
    }

    /**
     * Takes no definition argument and wipes all progress for the executing player through
     * resetAllProgress.
     */
    private static int flagResetAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // Per the registration comment this is the destructive path: every definition's progress
        // is reset, not just flags.
        NpcProgress.resetAllProgress(player);
        ctx.getSource().m_288197_(() ->
                Component.m_237113_("Reset all flags and progression for every NPC."), false);
        return 1;
    }

    /**
     * Resets the progress of one owner resolved by scopeArg, so the player keyword resets the
     * player-scoped bucket.
     */
    private static int flagReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String owner = scopeArg(ctx);
        String def = FlagScope.label(owner);
        // The reply describes this as clearing flags and seen state for that owner.
        NpcProgress.resetProgress(player, owner);
        ctx.getSource().m_288197_(() ->
                Component.m_237113_("Reset all progression (flags + seen) for '" + def + "'."), false);
        return 1;
    }

    /** Sends the player a packet that opens the NPC config folder on the client. */
    private static int openConfig(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The folder is opened on the executing player's client; the server only sends the
        // request.
        ServerPlayer player = ctx.getSource().m_81375_();
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenNpcFolderPacket());
        return 1;
    }

    /**
     * Finds the NPC the player is looking at within reach, along their view ray.
     * The AABB query along the look vector is only a broad pre-filter; each candidate's
     * (slightly inflated) box must also be intersected by the eye->reach segment, with the
     * nearest real hit winning.
     */
    private static NpcEntity findLookedAtNpc(ServerPlayer player) {
        // The ray starts at the player's eye position and follows the look vector taken with a
        // partial tick of 1.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        double reach = 8.0;
        // end is the point reach blocks along the look vector, so the segment from eye to end is 8
        // blocks long.
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        // The player's box is stretched along the look vector and then grown by 1, so any entity
        // near the ray's path is a candidate for the exact test below.
        AABB searchBox = player.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0);

        NpcEntity best = null;
        // Starting at reach squared (64) caps hits at 8 blocks: a hit must be closer than that to
        // be accepted.
        double bestDistSqr = reach * reach;
        for (NpcEntity npc : player.m_9236_().m_45976_(NpcEntity.class, searchBox)) {
            // Check that the view ray actually enters the NPC's box.
            Optional<Vec3> hit = npc.m_20191_().m_82400_(0.3).m_82371_(eye, end);
            if (hit.isPresent()) {
                // Squared distance from the eye to the entry point. For example, a hit 5 blocks
                // away gives 25, which beats the cap of 64 and any later hit further away.
                double distSqr = eye.m_82557_(hit.get());
                if (distSqr < bestDistSqr) {
                    bestDistSqr = distSqr;
                    best = npc;
                }
            }
        }
        // Null when no NPC box is crossed by the segment; the callers turn that into the "Look at
        // an NPC within 8 blocks" message.
        return best;
    }
}
