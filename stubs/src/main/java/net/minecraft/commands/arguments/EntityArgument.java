// Stand-in for the game's EntityArgument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A single player: a name, @s or @p. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    public static EntityArgument m_91466_() { return new EntityArgument(); }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (reader.canRead() && (reader.peek() == 's' || reader.peek() == 'p')) {
                char kind = reader.read();
                if (!reader.canRead() || reader.peek() == ' ') return new EntitySelector(null, kind);
            }
            reader.setCursor(start);
            // The game also parses @a, @e, @r, bracketed options and UUIDs, all of which fail here
            // with this error.
            throw reader.error("Unknown selector type '" + reader.getRemaining().split(" ")[0] + "'");
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(name, ' ');
    }
}
