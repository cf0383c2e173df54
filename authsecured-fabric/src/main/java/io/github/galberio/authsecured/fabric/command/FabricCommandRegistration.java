/*
 * Registers, through Fabric's command registration callback, a Brigadier tree of player
 * authentication commands and an "authadmin" subtree, each bridging to the mod's container. Player
 * commands take the executing player, check that the mod is initialized, and forward credentials
 * as char arrays plus the player's address to the unified executor, returning 1 whatever the
 * executor does. Admin commands are gated by configurable permission levels and call asynchronous
 * AdminOperations or AuthService methods. Their replies are handed back through the executor
 * returned by the source's method_9211() once the futures finish. After the player commands are
 * built, the password command names and their aliases are passed to SecretRedactor.
 */
package io.github.galberio.authsecured.fabric.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.github.galberio.authsecured.bootstrap.AdminOperations;
import io.github.galberio.authsecured.domain.auth.TemporaryPasswordReset;
import io.github.galberio.authsecured.fabric.AuthSecuredFabricMod;
import io.github.galberio.authsecured.ports.UnifiedCommandExecutor;
import io.github.galberio.authsecured.util.SecretRedactor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class FabricCommandRegistration {
    private FabricCommandRegistration() {
    }

    /**
     * Registration runs inside the callback, so the tree is built each time the event fires. Mod
     * state such as initialization and the container is read through the captured mod reference
     * when a command runs, not when it is registered.
     */
    public static void register(AuthSecuredFabricMod mod) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            registerPlayerCommands(dispatcher, mod);
            registerAdminCommands(dispatcher, mod);
        });
    }

    private static void registerPlayerCommands(CommandDispatcher<class_2168> dispatcher, AuthSecuredFabricMod mod) {
        // Both password arguments use StringArgumentType.string(), so a password containing spaces
        // has to be quoted; each value is turned into a char array before it reaches the executor.
        dispatcher.register(class_2170.method_9247("register")
                .then(class_2170.method_9244("password", StringArgumentType.string())
                        .then(class_2170.method_9244("confirmPassword", StringArgumentType.string())
                                .executes(context -> {
                                    class_3222 player = context.getSource().method_9207();
                                    if (!ready(mod, player)) {
                                        return 0;
                                    }
                                    // method_5667() is the key used both for the executor and for
                                    // the address lookup, while method_5477().getString() supplies
                                    // the name string passed alongside it.
                                    executor(mod).executeRegister(player.method_5667(), player.method_5477().getString(),
                                            StringArgumentType.getString(context, "password").toCharArray(),
                                            StringArgumentType.getString(context, "confirmPassword").toCharArray(),
                                            mod.getPlayerAddress(player.method_5667()));
                                    return 1;
                                }))));
        // The alias looks up the node registered just above, so this line depends on coming after
        // that register call; the same ordering holds for "l" and "cp" below.
        dispatcher.register(class_2170.method_9247("reg").redirect(dispatcher.getRoot().getChild("register")));

        dispatcher.register(class_2170.method_9247("login")
                .then(class_2170.method_9244("password", StringArgumentType.string())
                        .executes(context -> {
                            class_3222 player = context.getSource().method_9207();
                            if (!ready(mod, player)) {
                                return 0;
                            }
                            executor(mod).executeLogin(player.method_5667(), player.method_5477().getString(),
                                    StringArgumentType.getString(context, "password").toCharArray(),
                                    mod.getPlayerAddress(player.method_5667()));
                            return 1;
                        })));
        dispatcher.register(class_2170.method_9247("l").redirect(dispatcher.getRoot().getChild("login")));

        dispatcher.register(class_2170.method_9247("changepassword")
                .then(class_2170.method_9244("oldPassword", StringArgumentType.string())
                        .then(class_2170.method_9244("newPassword", StringArgumentType.string())
                                .executes(context -> {
                                    class_3222 player = context.getSource().method_9207();
                                    if (!ready(mod, player)) {
                                        return 0;
                                    }
                                    // Unlike register and login, no name string is passed here;
                                    // only the player key, both passwords and the address go to
                                    // the executor.
                                    executor(mod).executeChangePassword(player.method_5667(),
                                            StringArgumentType.getString(context, "oldPassword").toCharArray(),
                                            StringArgumentType.getString(context, "newPassword").toCharArray(),
                                            mod.getPlayerAddress(player.method_5667()));
                                    return 1;
                                }))));
        dispatcher.register(class_2170.method_9247("cp").redirect(dispatcher.getRoot().getChild("changepassword")));

        // logout and authstatus take no arguments and still pass through ready(), returning 0 when
        // the mod is not initialized.
        dispatcher.register(class_2170.method_9247("logout").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            if (!ready(mod, player)) {
                return 0;
            }
            executor(mod).executeLogout(player.method_5667());
            return 1;
        }));
        dispatcher.register(class_2170.method_9247("authstatus").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            if (!ready(mod, player)) {
                return 0;
            }
            executor(mod).executeAuthStatus(player.method_5667());
            return 1;
        }));

        // Collect the password commands and every alias redirecting to them for the redactor
        Set<String> registeredPasswordNames = new HashSet<>();
        for (String canonical : List.of("login", "register", "changepassword")) {
            CommandNode<class_2168> node = dispatcher.getRoot().getChild(canonical);
            // A canonical command that is absent from the root is skipped, so neither it nor any
            // alias of it reaches the redactor.
            if (node == null) {
                continue;
            }
            registeredPasswordNames.add(canonical);
            // Aliases are matched by identity against the canonical node, and only direct root
            // children are scanned. For example, "l" is added because its redirect is the "login"
            // node; any other root command redirecting to one of these nodes would be added too.
            dispatcher.getRoot().getChildren().stream()
                    .filter(candidate -> candidate.getRedirect() == node)
                    .forEach(candidate -> registeredPasswordNames.add(candidate.getName()));
        }
        // When all three canonical nodes exist, the set holds at least login, l, register, reg,
        // changepassword and cp.
        SecretRedactor.registerPasswordAliases(registeredPasswordNames);
    }

    private static void registerAdminCommands(CommandDispatcher<class_2168> dispatcher, AuthSecuredFabricMod mod) {
        // The requires check is evaluated against each source as the tree is used. Until the mod
        // reports that it is initialized, the whole authadmin subtree is unavailable, and it
        // becomes available once initialization succeeds.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("authadmin")
                .requires(source -> mod.isInitialized());
        // Each subcommand looks up its level under admin.fabric-permission-levels using its own
        // literal name, falling back to the default given here; status defaults to 2, and most
        // others default to 3 or 4.
        root.then(class_2170.method_9247("status")
                .requires(source -> permitted(mod, source, "status", 2))
                .executes(context -> completeLines(mod, context.getSource(), operations(mod).status())));
        root.then(class_2170.method_9247("doctor")
                .requires(source -> permitted(mod, source, "doctor", 3))
                .executes(context -> completeLines(mod, context.getSource(), operations(mod).doctor())));
        root.then(class_2170.method_9247("reload")
                .requires(source -> permitted(mod, source, "reload", 3))
                .executes(context -> {
                    // The reload runs directly in the command call, and its boolean result only
                    // chooses which message key and fallback text are sent.
                    boolean reloaded = mod.getContainer().reloadConfig();
                    send(context.getSource(), message(mod, reloaded ? "messages.admin-reloaded"
                                    : "messages.admin-reload-failed",
                            reloaded ? "&aConfiguration and localization reloaded."
                                    : "&cReload rejected. The previous valid configuration is still active."));
                    return 1;
                }));
        root.then(class_2170.method_9247("session")
                .requires(source -> permitted(mod, source, "session", 3))
                .then(class_2170.method_9247("gettimeout").executes(context -> {
                    // The configured timeout is read from AdminOperations and inserted as the
                    // {seconds} placeholder.
                    send(context.getSource(), message(mod, "messages.admin-session-current",
                            "&aCurrent session timeout: &e{seconds} seconds.",
                            Map.of("seconds", Long.toString(operations(mod).getSessionTimeoutSeconds()))));
                    return 1;
                }))
                .then(class_2170.method_9247("settimeout")
                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 2_592_000))
                                .executes(context -> {
                                    int seconds = IntegerArgumentType.getInteger(context, "seconds");
                                    // The fallback text tells the admin to edit config.yml
                                    // themselves if the new value should survive a restart.
                                    operations(mod).setSessionTimeoutSeconds(seconds);
                                    send(context.getSource(), message(mod, "messages.admin-session-changed",
                                            "&aSession timeout changed immediately to &e{seconds} seconds&a. Update config.yml to keep it after restart.",
                                            Map.of("seconds", Integer.toString(seconds))));
                                    return 1;
                                }))));
        root.then(class_2170.method_9247("audit")
                .requires(source -> permitted(mod, source, "audit", 3))
                .executes(context -> completeLines(mod, context.getSource(), operations(mod).audit(10, null)))
                .then(class_2170.method_9244("limit", IntegerArgumentType.integer(1, 100))
                        .executes(context -> completeLines(mod, context.getSource(),
                                operations(mod).audit(IntegerArgumentType.getInteger(context, "limit"), null))))
                .then(class_2170.method_9247("player")
                        .then(playerArgument("player").executes(context -> completeLines(mod, context.getSource(),
                                operations(mod).audit(10, StringArgumentType.getString(context, "player"))))
                                .then(class_2170.method_9244("limit", IntegerArgumentType.integer(1, 100))
                                        .executes(context -> completeLines(mod, context.getSource(),
                                                operations(mod).audit(IntegerArgumentType.getInteger(context, "limit"),
                                                        StringArgumentType.getString(context, "player"))))))));
        // unlock defaults to level 3 and unregister to level 4. Both report through
        // playerBooleanCommand's shared success and failure messages.
        root.then(playerBooleanCommand(mod, "unlock", 3,
                player -> mod.getContainer().getAuthService().unlockAccount(player),
                "messages.admin-account-unlocked", "&aAccount unlocked."));
        root.then(playerBooleanCommand(mod, "unregister", 4,
                player -> mod.getContainer().getAuthService().unregister(player),
                "messages.admin-account-unregistered", "&aAccount unregistered."));
        root.then(class_2170.method_9247("resetpassword")
                .requires(source -> permitted(mod, source, "resetpassword", 4))
                .then(playerArgument("player").executes(context -> {
                    String player = StringArgumentType.getString(context, "player");
                    // The future is not awaited: the command returns 1 at once, and
                    // deliverTemporaryPassword runs later on the method_9211() executor with
                    // either the reset or the error.
                    operations(mod).issueTemporaryPassword(player)
                            .whenComplete((reset, error) -> context.getSource().method_9211().execute(() ->
                                    deliverTemporaryPassword(mod, context.getSource(), player, reset, error)));
                    return 1;
                })));
        dispatcher.register(root);
    }

    /**
     * Builds "<name> <player>", whose permission key is the literal name itself, for example
     * admin.fabric-permission-levels.unlock. Success requires no error and a result equal to
     * Boolean.TRUE; a null or false result and an exception all produce the same
     * not-found-or-failed message.
     */
    private static LiteralArgumentBuilder<class_2168> playerBooleanCommand(AuthSecuredFabricMod mod, String name,
                                                                           int defaultLevel,
                                                                           Function<String, CompletableFuture<Boolean>> operation,
                                                                           String successKey, String successFallback) {
        return class_2170.method_9247(name)
                .requires(source -> permitted(mod, source, name, defaultLevel))
                .then(playerArgument("player").executes(context -> {
                    operation.apply(StringArgumentType.getString(context, "player"))
                            .whenComplete((success, error) -> context.getSource().method_9211().execute(() -> send(context.getSource(),
                                    error == null && Boolean.TRUE.equals(success)
                                            ? message(mod, successKey, successFallback)
                                            : message(mod, "messages.admin-account-not-found-or-failed",
                                            "&cAccount not found or operation failed."))));
                    return 1;
                }));
    }

    /**
     * Uses word(), so a name is one unquoted token, and any name is accepted even if it is not
     * suggested. Suggestions come from method_3858() on the source's method_9211(), filtered by
     * case-insensitive prefix: typing "al" suggests "Alex".
     */
    private static RequiredArgumentBuilder<class_2168, String> playerArgument(String name) {
        return class_2170.method_9244(name, StringArgumentType.word())
                .suggests((context, builder) -> {
                    for (String playerName : context.getSource().method_9211().method_3858()) {
                        if (playerName.toLowerCase(Locale.ROOT)
                                .startsWith(builder.getRemainingLowerCase())) {
                            builder.suggest(playerName);
                        }
                    }
                    return builder.buildFuture();
                });
    }

    /**
     * Returns 1 immediately, independent of the future. On error a single generic failure line is
     * sent; otherwise each returned line is sent as its own message in list order.
     */
    private static int completeLines(AuthSecuredFabricMod mod, class_2168 source,
                                     CompletableFuture<List<String>> future) {
        future.whenComplete((lines, error) -> source.method_9211().execute(() -> {
            if (error != null) {
                send(source, message(mod, "messages.admin-operation-failed",
                        "&cOperation failed. Check the server log."));
            } else {
                lines.forEach(line -> send(source, line));
            }
        }));
        return 1;
    }

    private static void deliverTemporaryPassword(AuthSecuredFabricMod mod, class_2168 source, String player,
                                                 TemporaryPasswordReset reset, Throwable error) {
        // An error is checked first, so a failed future reports the failure message even though
        // reset is then null. A null reset without an error means no account was found.
        if (error != null) {
            send(source, message(mod, "messages.admin-reset-failed",
                    "&cTemporary password creation failed. Check the server log."));
            return;
        }
        if (reset == null) {
            send(source, message(mod, "messages.admin-account-not-found", "&cAccount not found."));
            return;
        }
        // The array obtained here is zeroed, and the reset destroyed, in the finally block, so
        // both happen even if building or sending a message throws.
        char[] password = reset.copyPassword();
        try {
            String prefix = message(mod, "messages.admin-temporary-password-prefix",
                    "&eTemporary password for &f{player}&e: ", Map.of("player", player));
            // The password is shown as the styled segment after the prefix, followed by a separate
            // line carrying the expiry time from getExpiresAt().
            sendCopyable(source, prefix, new String(password));
            send(source, message(mod, "messages.admin-temporary-password-expires",
                    "&7Expires at: {expires}. The player must use /changepassword <temporary> <new>.",
                    Map.of("expires", reset.getExpiresAt().toString())));
        } finally {
            Arrays.fill(password, '\0');
            reset.destroy();
        }
    }

    private static boolean permitted(AuthSecuredFabricMod mod, class_2168 source, String operation, int defaultLevel) {
        // The extra bounds 0 and 4 match the range that FabricPermissionChecker clamps to. If the
        // doctor key is not configured, the level comes from defaultLevel, which is 3.
        int level = mod.getContainer().getConfigManager()
                .getInt("admin.fabric-permission-levels." + operation, defaultLevel, 0, 4);
        return FabricPermissionChecker.hasPermission(source, level);
    }

    private static AdminOperations operations(AuthSecuredFabricMod mod) {
        // A new AdminOperations wraps the container on each call, so no instance is kept between
        // commands.
        return new AdminOperations(mod.getContainer());
    }

    private static UnifiedCommandExecutor executor(AuthSecuredFabricMod mod) {
        return mod.getContainer().getCommandExecutor();
    }

    /**
     * When the mod is not initialized, the player receives the initialization-failed message and
     * the calling command returns 0 instead of 1.
     */
    private static boolean ready(AuthSecuredFabricMod mod, class_3222 player) {
        if (mod.isInitialized()) {
            return true;
        }
        player.method_64398(class_2561.method_43470(
                mod.message("messages.initialization-failed", "§cAuthSecured is not initialized.")));
        return false;
    }

    /**
     * Every reply in this class goes through here, except the copyable password line.
     */
    private static void send(class_2168 source, String message) {
        source.method_45068(class_2561.method_43470(message));
    }

    private static void sendCopyable(class_2168 source, String prefix, String password) {
        source.method_45068(FabricClipboardText.create(prefix, password));
    }

    /**
     * Resolves the key against the container's current config manager with the given fallback
     * text, so it reflects a reloaded configuration.
     */
    private static String message(AuthSecuredFabricMod mod, String key, String fallback) {
        return mod.getContainer().getConfigManager().getMessage(key, fallback);
    }

    /**
     * Same as the two-argument version, but also substitutes placeholders such as {seconds},
     * {player} or {expires}.
     */
    private static String message(AuthSecuredFabricMod mod, String key, String fallback,
                                  Map<String, String> placeholders) {
        return mod.getContainer().getConfigManager().getMessage(key, fallback, placeholders);
    }
}
