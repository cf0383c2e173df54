// Stand-in for Brigadier's command tree node: a literal, or an argument when it has a type.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class CommandNode<S> {
    private final String name;
    private final CommandNode<S> redirect;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    public final ArgumentType<?> type;
    public final Command<S> command;
    public final Predicate<S> requirement;
    public final SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public void addChild(CommandNode<S> node) {
        // Brigadier merges a second child of the same name into the first, keeping its children;
        // here the new node replaces it.
        children.put(node.getName(), node);
    }
}
