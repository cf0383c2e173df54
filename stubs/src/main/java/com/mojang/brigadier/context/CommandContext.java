// Stand-in for Brigadier's command context: the source, the parsed arguments and the command to run.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = new HashMap<>(arguments);
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContext<S> with(String name, Object value, Command<S> command) {
        CommandContext<S> copy = new CommandContext<>(source, arguments, command);
        if (name != null) {
            copy.arguments.put(name, value);
        }
        return copy;
    }

    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A value of another type throws ClassCastException here, where Brigadier throws
        // IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
