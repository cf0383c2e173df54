package io.github.galberio.authsecured.fabric.adapter;

import io.github.galberio.authsecured.ports.AuthPlatform;
import io.github.galberio.authsecured.ports.PlatformLogger;
import io.github.galberio.authsecured.ports.PlayerRestrictionAdapter;

import java.io.File;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric implementation of the server-neutral {@link AuthPlatform} port.
 *
 * <p>All methods perform lightweight server/player lookups and do nothing
 * when no server has been bound yet. Scheduled tasks are dispatched to the
 * Minecraft main thread, or run directly when the server is not available or
 * the caller is already on that thread.</p>
 *
 * @see AuthPlatform
 */
public final class FabricAuthPlatform implements AuthPlatform {

    private final File dataFolder;
    private final PlatformLogger logger;
    private final PlayerRestrictionAdapter restrictionAdapter;
    /**
     * Volatile because async callbacks read it while the server-starting event writes it.
     */
    private volatile MinecraftServer server;

    public FabricAuthPlatform(PlatformLogger logger, PlayerRestrictionAdapter restrictionAdapter) {
        // Data lives in an "authsecured" folder under Fabric's config directory. The folder is
        // fixed at construction, before any server exists.
        this.dataFolder = FabricLoader.getInstance().getConfigDir().resolve("authsecured").toFile();
        this.logger = logger;
        this.restrictionAdapter = restrictionAdapter;
    }

    /**
     * Binds the active server instance once the server-starting lifecycle event
     * fires.
     *
     * @param server the dedicated server instance
     */
    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    // =========================================================
    // File system
    // =========================================================

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    // =========================================================
    // Logger
    // =========================================================

    @Override
    public PlatformLogger getLogger() {
        return logger;
    }

    // =========================================================
    // Restriction adapter
    // =========================================================

    @Override
    public PlayerRestrictionAdapter getRestrictionAdapter() {
        return restrictionAdapter;
    }

    // =========================================================
    // Player communication
    // =========================================================

    @Override
    public void sendMessage(UUID playerUuid, String message) {
        // Each method reads the volatile field once so the null check and its use see the same
        // server.
        MinecraftServer currentServer = server;
        // Null or blank messages are skipped, so a configured message left blank sends nothing.
        if (currentServer == null || message == null || message.isBlank()) {
            return;
        }

        class_3222 player = currentServer.method_3760().method_14602(playerUuid);
        if (player != null) {
            player.method_64398(class_2561.method_43470(message));
        }
    }

    // =========================================================
    // Scheduling
    // =========================================================

    @Override
    public void runTaskOnMainThread(Runnable task) {
        MinecraftServer currentServer = server;
        // With no server bound, or when method_18854 returns true, the task runs inline on the
        // caller's thread. Otherwise it is queued with execute.
        if (currentServer == null || currentServer.method_18854()) {
            task.run();
            return;
        }

        currentServer.execute(task);
    }

    // =========================================================
    // Server and player queries
    // =========================================================

    @Override
    public boolean isOnlineMode() {
        MinecraftServer currentServer = server;
        // Reports false until a server is bound, so the online-mode bypass cannot apply before
        // startup.
        return currentServer != null && currentServer.method_3828();
    }

    @Override
    public boolean isPlayerOnline(UUID playerUuid) {
        MinecraftServer currentServer = server;
        // Reports false when no server is bound, which makes main-thread tasks in the mod skip
        // their work.
        return currentServer != null && currentServer.method_3760().method_14602(playerUuid) != null;
    }

    @Override
    public void disconnectPlayer(UUID playerUuid, String reason) {
        MinecraftServer currentServer = server;
        // Before a server is bound, and for players no longer found, this does nothing.
        if (currentServer == null) {
            return;
        }

        class_3222 player = currentServer.method_3760().method_14602(playerUuid);
        if (player != null) {
            player.field_13987.method_52396(class_2561.method_43470(reason));
        }
    }
}
