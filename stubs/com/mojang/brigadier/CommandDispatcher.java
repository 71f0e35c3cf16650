// Stand-in for Brigadier, the command library of the Minecraft server, which no registry here serves.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

/** Holds the command tree, runs typed commands through it and lists completions. */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Merges the command into the tree by node name, as ArgumentBuilder.then does. */
    public ArgumentBuilder<S> register(ArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /** Parses the input (without its slash) and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        ArgumentBuilder<S> node = parse(root, reader, context);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return node.getCommand().run(context);
    }

    /** The completions for the last word of the input, offered by the node that the words before it reach. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S> node = parse(root, new StringReader(input.substring(0, Math.max(0, start - 1))), context);
        List<String> completions = new ArrayList<>();
        for (ArgumentBuilder<S> child : node.getArguments()) {
            if (!child.canUse(source)) {
                continue;
            }
            completions.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().list());
        }
        return completions;
    }

    // Each word goes to the first child that the source may use and that accepts it; the error of
    // the first child that refused it is given when none accepts it.
    private ArgumentBuilder<S> parse(ArgumentBuilder<S> node, StringReader reader, CommandContext<S> context)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S> child : node.getArguments()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(
                            "Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                error = error == null ? e : error;
                reader.setCursor(start);
                continue;
            }
            return parse(child, reader, context);
        }
        throw error != null ? error : new CommandSyntaxException("Incorrect argument for command", reader.getString(), start);
    }
}
