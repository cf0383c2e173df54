// Stand-in for Brigadier's dispatcher: parses against the command tree, runs the command and suggests completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(root, new StringReader(command), new CommandContext<>(source, Map.of(), null));
    }

    /** The first child that takes the next token wins; a redirect continues at its target's children. */
    private ParseResults<S> parse(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        int start = reader.getCursor();
        CommandSyntaxException error = new CommandSyntaxException(UNKNOWN);
        // Brigadier instead picks a literal child whose name matches the input ahead of any
        // argument child and keeps the best of several parses, not registration order.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.requirement.test(context.getSource())) {
                continue;
            }
            reader.setCursor(start);
            CommandContext<S> next;
            try {
                if (child.type == null) {
                    if (!reader.getString().startsWith(child.getName(), start)) {
                        continue;
                    }
                    reader.setCursor(start + child.getName().length());
                    next = context.with(null, null, child.command);
                } else {
                    next = context.with(child.getName(), child.type.parse(reader), child.command);
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(child.type == null ? UNKNOWN
                            : "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException exception) {
                error = exception;
                continue;
            }
            if (!reader.canRead()) {
                return new ParseResults<>(reader.getString(), next, node, start, null);
            }
            reader.skip();
            CommandNode<S> target = child.getRedirect() != null ? child.getRedirect() : child;
            return reader.canRead() ? parse(target, reader, next)
                    : new ParseResults<>(reader.getString(), next, target, reader.getCursor(), new CommandSyntaxException(UNKNOWN));
        }
        return new ParseResults<>(reader.getString(), context, node, start, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) {
            throw parse.error();
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return command.run(parse.getContext());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<String> result = new ArrayList<>();
        SuggestionsBuilder literals = new SuggestionsBuilder(parse.input(), parse.start());
        for (CommandNode<S> child : parse.parent().getChildren()) {
            S source = parse.getContext().getSource();
            if (!child.requirement.test(source)) {
                continue;
            }
            if (child.type == null && child.getName().startsWith(literals.getRemainingLowerCase())) {
                result.add(child.getName());
            } else if (child.suggestions != null) {
                try {
                    result.addAll(child.suggestions.getSuggestions(parse.getContext(),
                            new SuggestionsBuilder(parse.input(), parse.start())).join().getList());
                } catch (CommandSyntaxException ignored) {
                    // A provider that fails adds nothing.
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(result));
    }
}
