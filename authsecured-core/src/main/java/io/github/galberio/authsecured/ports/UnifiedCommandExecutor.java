package io.github.galberio.authsecured.ports;

import java.util.UUID;

/** The player commands, shared by every platform adapter. Replies reach the player asynchronously. */
public interface UnifiedCommandExecutor {
    void executeRegister(UUID playerUuid, String playerName, char[] password, char[] confirmPassword, String address);

    void executeLogin(UUID playerUuid, String playerName, char[] password, String address);

    void executeChangePassword(UUID playerUuid, char[] oldPassword, char[] newPassword, String address);

    void executeLogout(UUID playerUuid);

    void executeAuthStatus(UUID playerUuid);
}
