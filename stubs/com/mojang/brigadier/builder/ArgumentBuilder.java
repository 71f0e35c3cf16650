// Stand-in for Brigadier, the command library of the Minecraft server, which no registry here serves.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** A node of the command tree: in this stand-in the builders are the tree's nodes themselves. */
public abstract class ArgumentBuilder<S> {
    private final String name;
    private final Map<String, ArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected ArgumentBuilder(String name) {
        this.name = name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<ArgumentBuilder<S>> getArguments() {
        return children.values();
    }

    /**
     * Adds a child, merged by name into a child of the same name: that one keeps its type and
     * suggestions, takes the later command if there is one, and merges the later children.
     */
    public ArgumentBuilder<S> then(ArgumentBuilder<S> argument) {
        ArgumentBuilder<S> existing = children.putIfAbsent(argument.name, argument);
        if (existing != null) {
            if (argument.command != null) {
                existing.command = argument.command;
            }
            argument.children.values().forEach(existing::then);
        }
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Only a source that meets the requirement sees this node; merging keeps the first node's requirement. */
    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    protected String getName() {
        return name;
    }

    /** Reads this node's part of the input into the context, or refuses it. */
    public abstract void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;

    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;
}
