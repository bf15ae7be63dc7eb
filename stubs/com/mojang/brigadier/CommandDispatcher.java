// Stand-in for Brigadier's CommandDispatcher: parses a typed line (no slash) along the tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private static final String INCORRECT = "Incorrect argument for command";
    private static final String TRAILING = "Expected whitespace to end one argument, but found trailing data";

    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new StringReader(line), source, new LinkedHashMap<>());
        if (parsed.node().getCommand() == null) {
            // Brigadier throws its own unknown-command error here; this text is the message
            // Minecraft shows the player for it.
            throw new CommandSyntaxException(UNKNOWN, line, line.length());
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, parsed.arguments()));
    }

    // Reads the word at the cursor with each usable child and follows the first path that reads to the end.
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
        throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        CommandSyntaxException deeper = null;
        // Stops at the first child whose path parses to the end, whereas Brigadier parses every
        // usable child and keeps the best result.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error(TRAILING);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (!reader.canRead()) {
                return new Parsed<>(child, childArguments);
            }
            reader.skip();
            try {
                return parse(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                deeper = deeper == null ? e : deeper;
            }
        }
        if (deeper != null) {
            throw deeper;
        }
        if (errors.size() == 1) {
            throw errors.get(0);
        }
        reader.setCursor(start);
        throw reader.error(node == root ? UNKNOWN : INCORRECT);
    }
}
