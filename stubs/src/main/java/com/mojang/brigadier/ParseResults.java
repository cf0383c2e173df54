// Stand-in for Brigadier's parse result: the context built, the node whose children took the last token, and any error.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public record ParseResults<S>(String input, CommandContext<S> context, CommandNode<S> parent, int start,
                              CommandSyntaxException error) {
    public CommandContext<S> getContext() {
        return context;
    }
}
