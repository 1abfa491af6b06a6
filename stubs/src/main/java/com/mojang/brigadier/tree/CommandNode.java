// Stand-in for the game's CommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** One node: the root (no name), a literal word or a named argument. */
public class CommandNode<S> {
    private final String name;
    private final boolean literal;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;

    public CommandNode(String name, boolean literal, ArgumentType<?> type, Command<S> command,
                       Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.literal = literal;
        this.type = type;
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
        this.suggestions = suggestions;
    }

    /**
     * An empty literal serves as root here, so its parse throws unless the cursor is at a space or
     * the end; Brigadier's root parses nothing.
     */
    public static <S> CommandNode<S> root() { return new CommandNode<>("", true, null, null, null, null); }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String childName) { return children.get(childName); }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child; one with the same name is merged into the existing node. */
    public void addChild(CommandNode<S> node) {
        // A root node is accepted as a child here, whereas Brigadier throws
        // UnsupportedOperationException for it.
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) old.addChild(grandchild);
    }

    /** The literal child named by the next word if there is one, otherwise the argument children. */
    public List<CommandNode<S>> relevantNodes(StringReader reader) {
        int end = reader.getString().indexOf(' ', reader.getCursor());
        String word = reader.getString().substring(reader.getCursor(), end < 0 ? reader.getString().length() : end);
        CommandNode<S> lit = children.get(word);
        if (lit != null && lit.literal) return List.of(lit);
        List<CommandNode<S>> args = new ArrayList<>();
        for (CommandNode<S> c : children.values()) if (!c.literal) args.add(c);
        return args;
    }

    /** Reads this node from the reader, putting an argument's value into args. */
    public void parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (literal) {
            String s = reader.getString();
            int end = start + name.length();
            if (s.startsWith(name, start) && (end == s.length() || s.charAt(end) == ' ')) {
                reader.setCursor(end);
                return;
            }
            throw reader.error("Expected literal " + name);
        }
        Object value = type.parse(reader);
        args.put(name, value);
    }
}
