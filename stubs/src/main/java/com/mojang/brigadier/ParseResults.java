// Stand-in for the game's ParseResults.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** How far a command string parsed: the last node matched (null if none), the arguments and any errors. */
public class ParseResults<S> {
    private final S source;
    private final CommandNode<S> node;
    private final StringReader reader;
    private final Map<String, Object> arguments;
    private final List<CommandSyntaxException> exceptions;

    public ParseResults(S source, CommandNode<S> node, StringReader reader, Map<String, Object> arguments,
                        List<CommandSyntaxException> exceptions) {
        this.source = source;
        this.node = node;
        this.reader = reader;
        this.arguments = arguments;
        this.exceptions = exceptions;
    }

    public S getSource() { return source; }
    public CommandNode<S> getNode() { return node; }
    public StringReader getReader() { return reader; }
    public List<CommandSyntaxException> getExceptions() { return exceptions; }

    /**
     * Builds a finished CommandContext on each call; Brigadier's ParseResults returns a
     * CommandContextBuilder instead.
     */
    public CommandContext<S> getContext() {
        return new CommandContext<>(source, reader.getString(), arguments);
    }
}
