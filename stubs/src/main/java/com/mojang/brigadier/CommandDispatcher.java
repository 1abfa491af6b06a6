// Stand-in for the game's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    public CommandDispatcher() {}

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the child stored under the new node's name, which is the older node when the new
        // one was merged into it; Brigadier returns the freshly built node instead.
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the parsed command; an unparsed rest, a parse error or a node without a command throws. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().get(0);
            if (parse.getNode() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader.getString(), reader.getCursor());
            }
            throw new CommandSyntaxException("Incorrect argument for command", reader.getString(), reader.getCursor());
        }
        if (parse.getNode() == null || parse.getNode().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader.getString(), reader.getCursor());
        }
        return parse.getNode().getCommand().run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, null, command, source, new LinkedHashMap<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, CommandNode<S> reached, StringReader original, S source,
                                       Map<String, Object> args) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.relevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(cursor);
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.getCursor() + 1 < reader.getString().length()) {
                reader.skip();
                potentials.add(parseNodes(child, child, reader, source, childArgs));
            } else {
                potentials.add(new ParseResults<>(source, child, reader, childArgs, List.of()));
            }
        }
        if (!potentials.isEmpty()) {
            // When no candidate consumed the whole input without errors, the one whose reader got
            // furthest wins here; Brigadier only sorts finished and error-free results first and
            // takes the first, without comparing cursor positions.
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> p : potentials) {
                if (!p.getReader().canRead() && p.getExceptions().isEmpty()) return p;
                if (p.getReader().getCursor() > best.getReader().getCursor()) best = p;
            }
            return best;
        }
        return new ParseResults<>(source, reached, original, args, errors);
    }
}
