// Stand-in for Brigadier's command tree: one literal (type null) or argument node with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /**
     * A child named like an existing one replaces it whole, unlike Brigadier, which merges the
     * newcomer's command and children into the existing node.
     */
    public void addChild(CommandNode<S> child) {
        children.put(child.name, child);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    // Reads this node's word: a literal answers whether it matches, an argument stores its value.
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) {
            return reader.readUnquotedString().equals(name);
        }
        arguments.put(name, type.parse(reader));
        return true;
    }
}
