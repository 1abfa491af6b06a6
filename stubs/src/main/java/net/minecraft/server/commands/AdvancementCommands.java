// Stand-in for the game's AdvancementCommands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The vanilla `/advancement grant <player> only <advancement>`: how a player earns an advancement here. */
public class AdvancementCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("advancement").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("only")
                                        .then(Commands.m_82129_("advancement", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    // A single player here; the game's targets argument
                                                    // accepts several.
                                                    ServerPlayer p = EntityArgument.m_91474_(c, "targets");
                                                    // Takes any text and fails only on bad characters;
                                                    // the game parses a resource location and rejects
                                                    // unknown advancements.
                                                    ResourceLocation id = new ResourceLocation(StringArgumentType.getString(c, "advancement").trim());
                                                    Advancement adv = c.getSource().m_81377_().m_129889_().m_136041_(id);
                                                    if (!p.m_8960_().award(adv)) {
                                                        c.getSource().m_81352_(Component.m_237113_("Couldn't grant advancement " + id
                                                                + " to " + p.m_7755_().getString() + " as they already have it"));
                                                        return 0;
                                                    }
                                                    c.getSource().m_288197_(() -> Component.m_237113_("Granted the advancement "
                                                            + id + " to " + p.m_7755_().getString()), true);
                                                    return 1;
                                                }))))));
    }
}
