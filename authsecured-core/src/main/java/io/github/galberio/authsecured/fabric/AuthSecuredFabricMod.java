/*
 * Connects the Fabric dedicated-server loader to the shared core. It builds the dependency
 * container when the server starts and closes it when the server stops. Until initialization
 * succeeds, players stay restricted and no commands are allowed. Each join marks the player
 * unauthenticated and starts a timeout, then ends in one of three ways: online-mode bypass, a
 * restored session, or a login or register prompt. Results from async work are applied on the main
 * thread, and only if the same connection is still active. A tick hook runs once every 20 ticks:
 * it triggers maintenance, re-arms timeouts and kicks players whose deadline has passed, while
 * chat and damage hooks use the same restriction checks.
 */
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin Fabric adapter around the shared core. It owns only loader integration and delegates authentication behavior to the
 * core services.
 */
public final class AuthSecuredFabricMod implements DedicatedServerModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("AuthSecured");

    /**
     * Set when the mod initializes and returned by getInstance, so other code such as command
     * handlers can reach this adapter.
     */
    private static volatile AuthSecuredFabricMod instance;

    private final FabricPlayerRestrictionAdapter restrictionAdapter = new FabricPlayerRestrictionAdapter();
    /**
     * Holds the last remote IP string for each player and has no entry when the address could not
     * be resolved.
     */
    private final Map<UUID, String> playerAddresses = new ConcurrentHashMap<>();
    /**
     * A fresh random id is stored on each join. Async callbacks compare against it so that results
     * from an earlier connection with the same UUID are dropped.
     */
    private final Map<UUID, UUID> connectionIds = new ConcurrentHashMap<>();

    private FabricAuthPlatform platform;
    private DependencyContainer container;
    /**
     * True only between a successful container init and server stop. Every path that uses the
     * container checks it first.
     */
    private volatile boolean initialized;
    /**
     * Touched only by the tick callback. It counts up to 20 ticks, then resets.
     */
    private int timeoutTickCounter;

    @Override
    public void onInitializeServer() {
        instance = this;
        // The platform is created now because the event handlers use it. The container is deferred
        // to server start, when a server instance exists.
        this.platform = new FabricAuthPlatform(new FabricLogger(LOGGER), restrictionAdapter);

        FabricCommandRegistration.register(this);
        registerLifecycleEvents();
        registerConnectionEvents();
        registerRestrictionEvents();
        registerAuthenticationTimeout();

        LOGGER.info("AuthSecured Fabric adapter registered; core initialization will run during server startup.");
    }

    private void registerLifecycleEvents() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The platform receives the server before the container is built from it.
            platform.setServer(server);
            try {
                container = new DependencyContainer(platform);
                container.init();
                initialized = true;
                LOGGER.info("AuthSecured initialized for Fabric at {}", platform.getDataFolder().getAbsolutePath());
            } catch (RuntimeException exception) {
                // After a failed init, joins receive the initialization-failed message, commands
                // are refused, and restrictions fall back to their default values.
                initialized = false;
                LOGGER.error("AuthSecured failed to initialize; players will remain restricted", exception);
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The flag is cleared before the container is closed, so helpers that check it stop
            // using the container first.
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

    private void registerConnectionEvents() {
        ServerPlayConnectionEvents.JOIN.register((handler, packetSender, server) -> {
            ServerPlayer player = handler.getPlayer();
            UUID uuid = player.getUUID();
            String address = extractAddress(handler.getRemoteAddress());
            UUID connectionId = UUID.randomUUID();
            connectionIds.put(uuid, connectionId);
            if (address == null) {
                playerAddresses.remove(uuid);
            } else {
                playerAddresses.put(uuid, address);
            }

            // Every join starts unauthenticated, even when init failed, so the player stays
            // restricted.
            restrictionAdapter.setPlayerUnauthenticated(uuid, null);
            if (!initialized) {
                player.sendSystemMessage(Component.literal(message("messages.initialization-failed", "§cAuthSecured is not initialized.")));
                return;
            }

            ConfigManager config = container.getConfigManager();
            // The timeout starts before the bypass check, and the bypass branch clears it again
            // right away.
            container.getAuthenticationTimeoutService().start(uuid);
            // Bypass applies when the key is missing, because its default is true.
            if (platform.isOnlineMode() && config.getBoolean("auth.online-mode.bypass-password", true)) {
                restrictionAdapter.setPlayerAuthenticated(uuid);
                container.getAuthenticationTimeoutService().clear(uuid);
                player.sendSystemMessage(Component.literal(config.getMessage(
                    "messages.auth-bypass", "§aOnline-mode active: automatically authenticated!")));
                return;
            }

            byte[] ipHash = container.getIpHashService().hashIp(address);
            // A valid session authenticates the player. Otherwise the registration lookup picks
            // the login or register prompt. Both paths apply their result through
            // runForCurrentConnection.
            container.getSessionService().isValidActiveSession(uuid, ipHash)
                .thenCompose(valid -> {
                    if (valid) {
                        runForCurrentConnection(uuid, connectionId, () -> {
                            restrictionAdapter.setPlayerAuthenticated(uuid);
                            container.getAuthenticationTimeoutService().clear(uuid);
                            platform.sendMessage(uuid, config.getMessage(
                                "messages.session-restored", "§aSession restored automatically!"));
                        });
                        return CompletableFuture.completedFuture(null);
                    }
                    return container.getAuthService().isRegistered(uuid)
                        .thenAccept(registered -> runForCurrentConnection(uuid, connectionId, () -> platform.sendMessage(
                            uuid,
                            config.getMessage(registered ? "messages.login-prompt"
                                : "messages.register-prompt",
                                registered ? "§ePlease log in using /login <password>"
                                    : "§ePlease register using /register <password> <confirmPassword>"))));
                })
                .exceptionally(throwable -> {
                    // On failure the player stays restricted, and the timeout started above still
                    // runs.
                    LOGGER.error("Failed to establish authentication state for {}", player.getName().getString(), throwable);
                    return null;
                });
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.getPlayer().getUUID();
            // The container may be null after a stop or a failed start, so timeout cleanup is
            // skipped in that case.
            if (container != null) container.getAuthenticationTimeoutService().clear(uuid);
            restrictionAdapter.removePlayer(uuid);
            playerAddresses.remove(uuid);
            // Removing the id makes any pending callback for this connection fail its connection
            // check.
            connectionIds.remove(uuid);
        });
    }

    private void registerAuthenticationTimeout() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // When not initialized, the check short-circuits, so the counter does not advance.
            // Once initialized, ticks 1 to 19 return early and tick 20 runs the body, which is
            // about once per second at the standard 20 ticks per second.
            if (!initialized || ++timeoutTickCounter < 20) return;
            timeoutTickCounter = 0;
            // The returned future is ignored. The maintenance service decides on its own whether
            // its interval has passed, so calling it here every second is cheap.
            container.getMaintenanceService().runIfDue(System.currentTimeMillis());
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Any player who is still unauthenticated is asked to have a timeout deadline,
                // including players whose timeout was cleared or never started.
                if (!restrictionAdapter.isAuthenticated(player.getUUID())) {
                    container.getAuthenticationTimeoutService().ensureStarted(player.getUUID());
                }
            }
            for (UUID uuid : container.getAuthenticationTimeoutService().drainExpired(Instant.now())) {
                // The player may have logged in or left since the deadline was set, so both
                // conditions are checked again before logging and kicking. Because the player is
                // confirmed online, the getPlayer lookup below has a player to return.
                if (!restrictionAdapter.isAuthenticated(uuid) && platform.isPlayerOnline(uuid)) {
                    container.getSecurityService().logSecurityEvent(
                        server.getPlayerList().getPlayer(uuid).getName().getString(),
                        SecurityEventType.AUTH_TIMEOUT,
                        null, "authentication deadline expired");
                    platform.disconnectPlayer(uuid, container.getConfigManager().getMessage(
                        "messages.authentication-timeout-kick",
                        "§cAuthentication time expired. Reconnect and try again."));
                }
            }
        });
    }

    private void registerRestrictionEvents() {
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(
            (message, sender, parameters) -> {
                // Returning false cancels the chat message, and the sender is told to authenticate
                // first.
                if (isRestricted(sender.getUUID(), "restrictions.block-chat", true)) {
                    sender.sendSystemMessage(Component.literal(message(
                        "messages.must-auth", "§cYou must authenticate before doing this!")));
                    return false;
                }
                return true;
            });

        ServerLivingEntityEvents.ALLOW_DAMAGE.register(
            (entity, source, amount) -> {
                // Damage is blocked if the victim is a restricted player, or if the attacker is a
                // restricted player. For example, an unauthenticated player hitting an
                // authenticated one passes the first check but is stopped by the second. Sources
                // that are not players are not checked against the attacker rule.
                if (entity instanceof ServerPlayer victim
                    && isRestricted(victim.getUUID(), "restrictions.block-damage-taken", true)) {
                    return false;
                }
                Entity sourceEntity = source.getEntity();
                return !(sourceEntity instanceof ServerPlayer attacker)
                    || !isRestricted(attacker.getUUID(), "restrictions.block-damage-dealt", true);
            });
    }

    private static String extractAddress(SocketAddress socketAddress) {
        // Returns the host IP string, or null when the address is not an inet address or has not
        // been resolved.
        if (socketAddress instanceof InetSocketAddress inetAddress) {
            return inetAddress.getAddress() != null ? inetAddress.getAddress().getHostAddress() : null;
        }
        return null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public DependencyContainer getContainer() {
        return container;
    }

    public FabricPlayerRestrictionAdapter getRestrictionAdapter() {
        return restrictionAdapter;
    }

    public String getPlayerAddress(UUID uuid) {
        return playerAddresses.get(uuid);
    }

    /**
     * An authenticated player is never restricted. Otherwise the config value is used, or the
     * given default when the core is not ready. A local copy of the container guards against it
     * being set to null mid-check.
     */
    public boolean isRestricted(UUID uuid, String configPath, boolean defaultValue) {
        if (restrictionAdapter.isAuthenticated(uuid)) return false;
        DependencyContainer currentContainer = container;
        return initialized && currentContainer != null
            ? currentContainer.getConfigManager().getBoolean(configPath, defaultValue) : defaultValue;
    }

    /**
     * The command is normalized before matching. For example, "LOGIN secret" becomes "/LOGIN
     * secret" and then "/login", which matches a default entry. Config entries are only
     * lowercased, so they must include the leading slash to match.
     */
    public boolean isAllowedCommand(String command) {
        if (!initialized) return false;
        String normalized = command.startsWith("/") ? command : "/" + command;
        normalized = normalized.strip().toLowerCase(Locale.ROOT).split("\\s+", 2)[0];
        List<String> defaults = List.of("/login", "/l", "/register", "/reg", "/changepassword", "/cp");
        return container.getConfigManager().getStringList("restrictions.allowed-commands", defaults).stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .anyMatch(normalized::equals);
    }

    /**
     * Flight is blocked for an unauthenticated player unless the core is ready and
     * restrictions.allow-flight is true, and that key defaults to false.
     */
    public boolean shouldBlockFlight(UUID uuid) {
        if (restrictionAdapter.isAuthenticated(uuid)) return false;
        DependencyContainer currentContainer = container;
        return !initialized || currentContainer == null
            || !currentContainer.getConfigManager().getBoolean("restrictions.allow-flight", false);
    }

    /**
     * Uses the fallback text only when no container exists.
     */
    public String message(String key, String fallback) {
        DependencyContainer currentContainer = container;
        return currentContainer != null ? currentContainer.getConfigManager().getMessage(key, fallback) : fallback;
    }

    /**
     * Switches to the main thread and runs the task only if the player is still online under the
     * same connection. A disconnect or reconnect during the async lookup therefore drops the stale
     * result.
     */
    private void runForCurrentConnection(UUID uuid, UUID connectionId, Runnable task) {
        platform.runTaskOnMainThread(() -> {
            if (platform.isPlayerOnline(uuid) && connectionId.equals(connectionIds.get(uuid))) task.run();
        });
    }

    public static AuthSecuredFabricMod getInstance() {
        return instance;
    }
}
