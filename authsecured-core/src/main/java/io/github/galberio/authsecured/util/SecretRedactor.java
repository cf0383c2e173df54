package io.github.galberio.authsecured.util;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Masks the arguments of password commands before the server handles or logs the command string. */
public final class SecretRedactor {
    private static final String MASK = "********";
    private static volatile Set<String> passwordCommands = Set.of();

    private SecretRedactor() {
    }

    public static void registerPasswordAliases(Set<String> names) {
        passwordCommands = names.stream().map(name -> name.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }

    /** "/login secret" becomes "/login ********"; other commands pass unchanged. */
    public static String redactCommand(String command) {
        if (command == null) {
            return null;
        }
        String[] words = command.strip().split("\\s+");
        String name = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        if (words.length < 2 || !passwordCommands.contains(name.toLowerCase(Locale.ROOT))) {
            return command;
        }
        return words[0] + (" " + MASK).repeat(words.length - 1);
    }
}
