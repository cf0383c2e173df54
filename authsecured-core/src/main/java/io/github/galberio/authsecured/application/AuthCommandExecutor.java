package io.github.galberio.authsecured.application;

import io.github.galberio.authsecured.domain.auth.AuthResult;
import io.github.galberio.authsecured.domain.auth.AuthState;
import io.github.galberio.authsecured.infrastructure.config.ConfigManager;
import io.github.galberio.authsecured.ports.AuthPlatform;
import io.github.galberio.authsecured.ports.PlayerRestrictionAdapter;
import io.github.galberio.authsecured.ports.UnifiedCommandExecutor;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Runs the player commands through AuthService and applies the outcome on the main thread. */
public final class AuthCommandExecutor implements UnifiedCommandExecutor {
    private final AuthPlatform platform;
    private final Supplier<ConfigManager> config;
    private final AuthService auth;
    private final SessionService sessions;
    private final IpHashService ipHashes;
    private final AuthenticationTimeoutService timeouts;

    public AuthCommandExecutor(AuthPlatform platform, Supplier<ConfigManager> config, AuthService auth,
                               SessionService sessions, IpHashService ipHashes, AuthenticationTimeoutService timeouts) {
        this.platform = platform;
        this.config = config;
        this.auth = auth;
        this.sessions = sessions;
        this.ipHashes = ipHashes;
        this.timeouts = timeouts;
    }

    private PlayerRestrictionAdapter restrictions() {
        return platform.getRestrictionAdapter();
    }

    @Override
    public void executeRegister(UUID playerUuid, String playerName, char[] password, char[] confirmPassword,
                                String address) {
        if (rejectAuthenticated(playerUuid, password, confirmPassword)) {
            return;
        }
        finish(playerUuid, address, auth.register(playerUuid, playerName, password, confirmPassword),
            "messages.register-success", "§aRegistered and logged in!", password, confirmPassword);
    }

    @Override
    public void executeLogin(UUID playerUuid, String playerName, char[] password, String address) {
        if (rejectAuthenticated(playerUuid, password)) {
            return;
        }
        finish(playerUuid, address, auth.login(playerUuid, playerName, password),
            "messages.login-success", "§aLogged in!", password);
    }

    @Override
    public void executeChangePassword(UUID playerUuid, char[] oldPassword, char[] newPassword, String address) {
        finish(playerUuid, address, auth.changePassword(playerUuid, oldPassword, newPassword),
            "messages.password-changed", "§aPassword changed!", oldPassword, newPassword);
    }

    @Override
    public void executeLogout(UUID playerUuid) {
        sessions.revokeSession(playerUuid).whenComplete((ignored, error) -> onMainThread(playerUuid, () -> {
            restrictions().setPlayerUnauthenticated(playerUuid, null);
            timeouts.start(playerUuid);
            send(playerUuid, "messages.logout-success", "§aLogged out. Use /login <password> to log in again.");
        }));
    }

    @Override
    public void executeAuthStatus(UUID playerUuid) {
        if (restrictions().isAuthenticated(playerUuid)) {
            send(playerUuid, "messages.status-authenticated", "§aYou are authenticated.");
            return;
        }
        auth.isRegistered(playerUuid).whenComplete((registered, error) -> onMainThread(playerUuid, () -> {
            if (Boolean.TRUE.equals(registered)) {
                send(playerUuid, "messages.status-not-authenticated", "§eYou are registered but not logged in. Use /login <password>");
            } else {
                send(playerUuid, "messages.status-not-registered", "§eYou are not registered. Use /register <password> <confirmPassword>");
            }
        }));
    }

    private boolean rejectAuthenticated(UUID playerUuid, char[]... passwords) {
        if (!restrictions().isAuthenticated(playerUuid)) {
            return false;
        }
        zero(passwords);
        send(playerUuid, "messages.already-authenticated", "§cYou are already authenticated!");
        return true;
    }

    /** Zeroes the passwords once the attempt is done, then authenticates the player or replies with the reason. */
    private void finish(UUID playerUuid, String address, CompletableFuture<AuthResult> attempt, String successKey,
                        String successFallback, char[]... passwords) {
        attempt.whenComplete((outcome, error) -> {
            zero(passwords);
            AuthResult result = error == null ? outcome : AuthResult.INTERNAL_ERROR;
            if (error != null) {
                platform.getLogger().severe("AuthSecured command failed. Database details are hidden.");
            }
            if (result == AuthResult.SUCCESS) {
                sessions.openSession(playerUuid, ipHashes.hashIp(address));
            }
            onMainThread(playerUuid, () -> apply(playerUuid, result, successKey, successFallback));
        });
    }

    private void apply(UUID playerUuid, AuthResult result, String successKey, String successFallback) {
        switch (result) {
            case SUCCESS -> {
                restrictions().setPlayerAuthenticated(playerUuid);
                timeouts.clear(playerUuid);
                send(playerUuid, successKey, successFallback);
            }
            case ACCOUNT_LOCKED -> {
                restrictions().setPlayerUnauthenticated(playerUuid, AuthState.LOCKED);
                platform.disconnectPlayer(playerUuid, message("messages.account-locked",
                    "§cYour account is locked. Contact an administrator."));
            }
            case INVALID_PASSWORD -> send(playerUuid, "messages.wrong-password", "§cWrong password!");
            case RATE_LIMITED -> send(playerUuid, "messages.rate-limited", "§cToo many attempts. Wait a moment and try again.");
            case ALREADY_REGISTERED -> send(playerUuid, "messages.already-registered", "§cYou are already registered! Use /login <password>");
            case NOT_REGISTERED, ACCOUNT_NOT_FOUND -> send(playerUuid, "messages.not-registered",
                "§cYou are not registered! Use /register <password> <confirmPassword>");
            case PASSWORD_CHANGE_REQUIRED -> send(playerUuid, "messages.password-change-required",
                "§eThat is a temporary password. Use /changepassword <temporary> <new>");
            case TEMPORARY_PASSWORD_EXPIRED -> send(playerUuid, "messages.temporary-password-expired",
                "§cThat temporary password has expired. Ask an administrator for a new one.");
            case PASSWORD_UNCHANGED -> send(playerUuid, "messages.password-unchanged", "§cThe new password must differ from the old one.");
            case VALIDATION_FAILED -> platform.sendMessage(playerUuid, config.get().getMessage("messages.invalid-password",
                "§cPasswords must match and be {min} to {max} characters long.", Map.of(
                    "min", Integer.toString(auth.getMinPasswordLength()), "max", Integer.toString(auth.getMaxPasswordLength()))));
            default -> send(playerUuid, "messages.internal-error", "§cSomething went wrong. Try again later.");
        }
    }

    private void onMainThread(UUID playerUuid, Runnable task) {
        platform.runTaskOnMainThread(() -> {
            if (platform.isPlayerOnline(playerUuid)) {
                task.run();
            }
        });
    }

    private String message(String key, String fallback) {
        return config.get().getMessage(key, fallback);
    }

    private void send(UUID playerUuid, String key, String fallback) {
        platform.sendMessage(playerUuid, message(key, fallback));
    }

    private static void zero(char[]... passwords) {
        for (char[] password : passwords) {
            Arrays.fill(password, '\0');
        }
    }
}
