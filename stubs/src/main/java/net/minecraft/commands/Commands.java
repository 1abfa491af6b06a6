// Stand-in for the game's Commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.AdvancementCommands;

/** The server's command tree and how a command line is run against it. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands (only /advancement here), before the mods add theirs. */
    public Commands() {
        AdvancementCommands.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (a leading '/' is dropped); errors go to the source as failures. Returns the result, 0 on error. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawText()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                // Up to ten characters before the error, the rest of the input, then the marker.
                String in = e.getInput();
                int c = Math.min(in.length(), e.getCursor());
                // The game styles this line, with grey context, the rest red and underlined, and a
                // click that suggests the command again; here it is plain text.
                source.m_81352_(Component.m_237113_((c > 10 ? "..." : "") + in.substring(Math.max(0, c - 10), c)
                        + in.substring(c) + "<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }
}
