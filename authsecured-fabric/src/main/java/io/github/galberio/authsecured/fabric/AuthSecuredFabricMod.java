package io.github.galberio.authsecured.fabric;

import io.github.galberio.authsecured.bootstrap.DependencyContainer;
import io.github.galberio.authsecured.domain.security.SecurityEventType;
import io.github.galberio.authsecured.fabric.adapter.FabricAuthPlatform;
import io.github.galberio.authsecured.fabric.adapter.FabricLogger;
import io.github.galberio.authsecured.fabric.adapter.FabricPlayerRestrictionAdapter;
import io.github.galberio.authsecured.fabric.command.FabricCommandRegistration;
import io.github.galberio.authsecured.infrastructure.config.ConfigManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric mod entry point for AuthSecured.
 *
 * <p>Registers Fabric lifecycle, connection, message, and protection events.
 * Operational dependencies are created during server startup.</p>
 */
public final class AuthSecuredFabricMod implements DedicatedServerModInitializer {

    /**
     * Fixed logger name, so this class logs under the same name on every server.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("AuthSecured");
    /**
     * Volatile because the static accessor can be read from threads other than the one that loaded
     * the entrypoint.
     */
    private static volatile AuthSecuredFabricMod instance;

    private final FabricPlayerRestrictionAdapter restrictionAdapter = new FabricPlayerRestrictionAdapter();
    /**
     * Concurrent maps because async session and registration callbacks read them off the main
     * thread. Both are keyed by player UUID and emptied on disconnect and shutdown.
     */
    private final Map<UUID, String> playerAddresses = new ConcurrentHashMap<>();
    /**
     * Holds the id of the latest join per player. Async callbacks compare against it so that a
     * reply meant for an earlier connection is dropped.
     */
    private final Map<UUID, UUID> connectionIds = new ConcurrentHashMap<>();

    private FabricAuthPlatform platform;
    private DependencyContainer container;
    private volatile boolean initialized;
    /**
     * Only the end-of-tick callback touches this counter, so it needs no synchronization.
     */
    private int timeoutTickCounter;

    /**
     * Registers all Fabric entry-specific callbacks.
     */
    @Override
    public void onInitializeServer() {
        // Set before any callback is registered, so command and event code never sees a null
        // instance once the server runs.
        instance = this;
        this.platform = new FabricAuthPlatform(new FabricLogger(LOGGER), restrictionAdapter);

        FabricCommandRegistration.register(this);
        registerLifecycleEvents();
        registerConnectionEvents();
        registerRestrictionEvents();
        registerAuthenticationTimeout();

        LOGGER.info("AuthSecured Fabric adapter registered; core initialization will run during server startup.");
    }

    /**
     * Creates operational dependencies once the server starts and closes them
     * during shutdown.
     */
    private void registerLifecycleEvents() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The server is bound before the container is built, so platform lookups work during
            // init().
            platform.setServer(server);
            try {
                this.container = new DependencyContainer(platform);
                this.container.init();
                this.initialized = true;
                LOGGER.info("AuthSecured initialized for Fabric at {}", platform.getDataFolder().getAbsolutePath());
            } catch (RuntimeException exception) {
                // On failure the join handler returns early, and restriction checks fall back to
                // their defaults. Every player stays restricted and no command is allowed.
                this.initialized = false;
                this.container = null;
                LOGGER.error("AuthSecured failed to initialize; players will remain restricted", exception);
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Cleared before closing, so the tick handler and the join handler stop using the
            // container before it goes away.
            initialized = false;
            if (container != null) {
                container.close();
                container = null;
            }
            playerAddresses.clear();
            connectionIds.clear();
            LOGGER.info("AuthSecured Fabric adapter stopped.");
        });
    }

    /**
     * Applies the join, reconnect, and session-restoration flow.
     */
    private void registerConnectionEvents() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            UUID uuid = player.method_5667();
            String address = extractAddress(handler.method_48107());
            // A fresh id for every join. A quick reconnect replaces it, which invalidates pending
            // async work from the previous connection.
            UUID connectionId = UUID.randomUUID();

            connectionIds.put(uuid, connectionId);
            if (address == null) {
                playerAddresses.remove(uuid);
            } else {
                playerAddresses.put(uuid, address);
            }
            // Every join starts unauthenticated, even when initialization failed.
            restrictionAdapter.setPlayerUnauthenticated(uuid, null);
            // The container may be null or unusable here, so nothing below may run.
            if (!initialized) {
                player.method_64398(class_2561.method_43470(message("messages.initialization-failed", "§cAuthSecured is not initialized.")));
                return;
            }

            ConfigManager config = container.getConfigManager();
            // The deadline starts before the bypass check. The bypass branch must clear it, or
            // online-mode players would be kicked.
            container.getAuthenticationTimeoutService().start(uuid);

            if (platform.isOnlineMode() && config.getBoolean("auth.online-mode.bypass-password", true)) {
                restrictionAdapter.setPlayerAuthenticated(uuid);
                container.getAuthenticationTimeoutService().clear(uuid);
                player.method_64398(class_2561.method_43470(config.getMessage(
                    "messages.auth-bypass", "§aOnline-mode active: automatically authenticated!"
                )));
                return;
            }

            byte[] ipHash = container.getIpHashService().hashIp(address);
            // This check completes asynchronously. Player-facing effects go through
            // runForCurrentConnection so they run on the main thread and only for this same
            // connection.
            container.getSessionService().isValidActiveSession(uuid, ipHash)
                .thenCompose(valid -> {
                    if (valid) {
                        runForCurrentConnection(uuid, connectionId, () -> {
                            restrictionAdapter.setPlayerAuthenticated(uuid);
                            container.getAuthenticationTimeoutService().clear(uuid);
                            platform.sendMessage(uuid, config.getMessage(
                                "messages.session-restored", "§aSession restored automatically!"
                            ));
                        });
                        return CompletableFuture.completedFuture(null);
                    }

                    return container.getAuthService().isRegistered(uuid).thenAccept(registered ->
                        runForCurrentConnection(uuid, connectionId, () -> platform.sendMessage(
                            uuid,
                            config.getMessage(
                                registered ? "messages.login-prompt" : "messages.register-prompt",
                                registered
                                    ? "§ePlease log in using /login <password>"
                                    : "§ePlease register using /register <password> <confirmPassword>"
                            )
                        ))
                    );
                })
                .exceptionally(throwable -> {
                    LOGGER.error("Failed to establish authentication state for {}", player.method_5477().getString(), throwable);
                    return null;
                });
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.method_32311().method_5667();
            // The container is null after shutdown, but local state is still cleared.
            if (container != null) {
                container.getAuthenticationTimeoutService().clear(uuid);
            }
            restrictionAdapter.removePlayer(uuid);
            playerAddresses.remove(uuid);
            connectionIds.remove(uuid);
        });
    }

    /**
     * Schedules authentication-expiry scanning once per second.
     */
    private void registerAuthenticationTimeout() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The counter only advances while initialized. The body runs every 20th tick, about
            // once per second at the normal 20 ticks per second.
            if (!initialized || ++timeoutTickCounter < 20) {
                return;
            }
            timeoutTickCounter = 0;
            container.getMaintenanceService().runIfDue(System.currentTimeMillis());

            // Restarts a deadline for any online player who is still unauthenticated and has none
            // running.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (!restrictionAdapter.isAuthenticated(player.method_5667())) {
                    container.getAuthenticationTimeoutService().ensureStarted(player.method_5667());
                }
            }

            for (UUID uuid : container.getAuthenticationTimeoutService().drainExpired(Instant.now())) {
                // Re-checked because the player may have authenticated or left after the deadline
                // was recorded.
                if (!restrictionAdapter.isAuthenticated(uuid) && platform.isPlayerOnline(uuid)) {
                    container.getSecurityService().logSecurityEvent(
                        server.method_3760().method_14602(uuid).method_5477().getString(),
                        SecurityEventType.AUTH_TIMEOUT,
                        null,
                        "authentication deadline expired"
                    );
                    platform.disconnectPlayer(uuid, container.getConfigManager().getMessage(
                        "messages.authentication-timeout-kick",
                        "§cAuthentication time expired. Reconnect and try again."
                    ));
                }
            }
        });
    }

    /**
     * Blocks chat and combat when the configured Fabric policy restricts unauthenticated players.
     */
    private void registerRestrictionEvents() {
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            if (!isRestricted(sender.method_5667(), "restrictions.block-chat", true)) {
                return true;
            }
            sender.method_64398(class_2561.method_43470(message("messages.must-auth", "§cYou must authenticate before doing this!")));
            return false;
        });

        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Returning false cancels the damage. This side blocks damage taken by a restricted
            // player.
            if (entity instanceof class_3222 damagedPlayer
                && isRestricted(damagedPlayer.method_5667(), "restrictions.block-damage-taken", true)) {
                return false;
            }

            // This side blocks damage dealt by a restricted player. Damage with no source entity,
            // or a non-player source, is allowed.
            return !(source.method_5529() instanceof class_3222 attacker)
                || !isRestricted(attacker.method_5667(), "restrictions.block-damage-dealt", true);
        });
    }

    /** Converts a JVM socket address into a textual IP. */
    private static String extractAddress(SocketAddress socketAddress) {
        if (socketAddress instanceof InetSocketAddress inetAddress) {
            // An unresolved socket address yields null, and the join handler then drops any stored
            // address.
            return inetAddress.getAddress() != null ? inetAddress.getAddress().getHostAddress() : null;
        }
        return null;
    }

    /**
     * Returns whether protected dependencies have been initialized successfully.
     *
     * @return {@code true} after the server reaches a healthy initialized state
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the initialized dependency container for internal adapter classes.
     *
     * @return the dependency container, or {@code null} while startup/shutdown is in progress
     */
    public DependencyContainer getContainer() {
        return container;
    }

    /**
     * Returns the platform restriction adapter used by Fabric event handlers.
     *
     * @return the shared restriction adapter instance
     */
    public FabricPlayerRestrictionAdapter getRestrictionAdapter() {
        return restrictionAdapter;
    }

    /**
     * Returns the most recent textual IP observed for a connected player.
     *
     * @param uuid player UUID to query
     * @return the connection address, or {@code null} when unavailable
     */
    public String getPlayerAddress(UUID uuid) {
        return playerAddresses.get(uuid);
    }

    /**
     * Evaluates a boolean restriction with a safe fallback before initialization.
     *
     * @param uuid player UUID to evaluate
     * @param configPath restriction configuration path
     * @param defaultValue value used before configuration is available
     * @return {@code true} when the player should be restricted
     */
    public boolean isRestricted(UUID uuid, String configPath, boolean defaultValue) {
        // Authenticated players are never restricted, whatever the configuration says.
        if (restrictionAdapter.isAuthenticated(uuid)) {
            return false;
        }

        // Read once so the null check and the config lookup use the same reference, even if
        // shutdown clears the field meanwhile.
        DependencyContainer currentContainer = container;
        // Before initialization the caller's default applies. The chat and damage checks pass
        // true, so they block.
        return !initialized || currentContainer == null
            ? defaultValue
            : currentContainer.getConfigManager().getBoolean(configPath, defaultValue);
    }

    /**
     * Determines whether an unauthenticated player may execute a whitelisted slash command.
     *
     * @param command raw slash or non-slash command string
     * @return {@code true} if the command is explicitly allowed before authentication
     */
    public boolean isAllowedCommand(String command) {
        // No command is allowed before initialization, not even login.
        if (!initialized) {
            return false;
        }

        // Only the first token is compared, lower-cased with a leading slash. For example, "LOGIN
        // secret" becomes "/login".
        String normalized = command.startsWith("/") ? command : "/" + command;
        normalized = normalized.strip().toLowerCase(Locale.ROOT).split("\\s+", 2)[0];

        List<String> defaults = List.of("/login", "/l", "/register", "/reg", "/changepassword", "/cp");
        // Configured entries are lower-cased but not prefixed. An entry without a leading slash
        // never matches.
        return container.getConfigManager().getStringList("restrictions.allowed-commands", defaults).stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .anyMatch(normalized::equals);
    }

    /**
     * Determines whether flight should be blocked for an unauthenticated player.
     *
     * @param uuid player UUID to evaluate
     * @return {@code true} when flight must be disabled
     */
    public boolean shouldBlockFlight(UUID uuid) {
        if (restrictionAdapter.isAuthenticated(uuid)) {
            return false;
        }

        DependencyContainer currentContainer = container;
        // Flight is blocked unless the config explicitly allows it. Before initialization it is
        // always blocked.
        return !initialized
            || currentContainer == null
            || !currentContainer.getConfigManager().getBoolean("restrictions.allow-flight", false);
    }

    /**
     * Looks up a configured message, using the fallback text before configuration initialization.
     *
     * @param key message configuration key
     * @param fallback text used if the configuration is unavailable or the key is missing
     * @return the player message
     */
    public String message(String key, String fallback) {
        DependencyContainer currentContainer = container;
        // The fallback text is returned whenever no container exists, such as before startup or
        // after shutdown.
        return currentContainer != null ? currentContainer.getConfigManager().getMessage(key, fallback) : fallback;
    }

    /** Dispatches a player-message task only if it still belongs to the current connection. */
    private void runForCurrentConnection(UUID uuid, UUID connectionId, Runnable task) {
        platform.runTaskOnMainThread(() -> {
            // Runs on the main thread. The task is skipped if the player left, or rejoined under a
            // newer connection id.
            if (platform.isPlayerOnline(uuid) && connectionId.equals(connectionIds.get(uuid))) {
                task.run();
            }
        });
    }

    /**
     * Returns the active Fabric mod instance once the entrypoint has been loaded.
     *
     * @return the registered adapter, or {@code null} before mod load
     */
    public static AuthSecuredFabricMod getInstance() {
        return instance;
    }
}
