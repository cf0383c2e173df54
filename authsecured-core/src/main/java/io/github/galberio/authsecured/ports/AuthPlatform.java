package io.github.galberio.authsecured.ports;

import java.io.File;
import java.util.UUID;

/** What the core needs from the server platform it runs on. */
public interface AuthPlatform {
    File getDataFolder();

    PlatformLogger getLogger();

    PlayerRestrictionAdapter getRestrictionAdapter();

    void sendMessage(UUID playerUuid, String message);

    void runTaskOnMainThread(Runnable task);

    boolean isOnlineMode();

    boolean isPlayerOnline(UUID playerUuid);

    void disconnectPlayer(UUID playerUuid, String reason);
}
