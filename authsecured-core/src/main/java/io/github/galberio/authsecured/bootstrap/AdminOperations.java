package io.github.galberio.authsecured.bootstrap;

import io.github.galberio.authsecured.application.SessionService;
import io.github.galberio.authsecured.domain.auth.TemporaryPasswordReset;
import io.github.galberio.authsecured.infrastructure.config.ConfigManager;
import io.github.galberio.authsecured.ports.AuthPlatform;

import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/** The /authadmin operations on a running container; each answers with lines for the sender. */
public final class AdminOperations {
    /** Letters and digits only, so the player can type the password as one unquoted word. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final DependencyContainer container;

    public AdminOperations(DependencyContainer container) {
        this.container = container;
    }

    public CompletableFuture<List<String>> status() {
        SessionService sessions = container.getSessionService();
        return container.getDatabase().query("SELECT COUNT(*), COUNT(CASE WHEN status = 'LOCKED' THEN 1 END) FROM accounts",
                rows -> rows.next() ? new int[] {rows.getInt(1), rows.getInt(2)} : new int[2])
            .thenCombine(sessions.countActiveSessions(), (accounts, activeSessions) -> List.of(
                "Accounts: " + accounts[0] + " (locked: " + accounts[1] + ")",
                "Active sessions: " + activeSessions,
                "Session timeout: " + sessions.getTimeoutSeconds() + " seconds"));
    }

    public CompletableFuture<List<String>> doctor() {
        AuthPlatform platform = container.getPlatform();
        ConfigManager config = container.getConfigManager();
        Set<String> clamped = new TreeSet<>(config.getClampedKeys());
        List<String> checks = List.of(
            "Data folder writable: " + (Files.isWritable(platform.getDataFolder().toPath()) ? "yes" : "NO"),
            clamped.isEmpty() ? "Config values: in range" : "Config values out of range, clamped: " + String.join(", ", clamped),
            "Online mode: " + (platform.isOnlineMode() ? "on" : "off") + ", password bypass: "
                + (config.getBoolean("auth.online-mode.bypass-password", true) ? "on" : "off"));
        return container.getDatabase().query("SELECT 1", ResultSet::next).handle((answered, error) -> Stream.concat(
            Stream.of("Database: " + (error == null && answered ? "answering" : "NOT ANSWERING")), checks.stream()).toList());
    }

    public long getSessionTimeoutSeconds() {
        return container.getSessionService().getTimeoutSeconds();
    }

    /** Changes the running value only; config.yml is not rewritten. */
    public void setSessionTimeoutSeconds(int seconds) {
        container.getSessionService().setTimeoutSeconds(seconds);
    }

    public CompletableFuture<List<String>> audit(int limit, String player) {
        return container.getSecurityService().recentEntries(limit, player).thenApply(entries -> entries.isEmpty()
            ? List.of(player == null ? "No audit entries." : "No audit entries for " + player + ".")
            : entries.stream().map(entry -> entry.createdAt() + " " + entry.event() + " "
                + Objects.requireNonNullElse(entry.username(), "-") + " "
                + (entry.successful() == null ? "-" : entry.successful() ? "success" : "failure")
                + (entry.reason() == null ? "" : " " + entry.reason())).toList());
    }

    /** Completes with null when there is no such account. */
    public CompletableFuture<TemporaryPasswordReset> issueTemporaryPassword(String player) {
        char[] password = new char[12];
        for (int index = 0; index < password.length; index++) {
            password[index] = ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
        }
        Instant expiresAt = Instant.now().plusSeconds(container.getConfigManager()
            .getInt("auth.temporary-password.expiry-seconds", 900, 1, 604_800));
        return container.getAuthService().setTemporaryPassword(player, password, expiresAt)
            .thenApply(found -> found ? new TemporaryPasswordReset(password, expiresAt) : null)
            .whenComplete((reset, error) -> Arrays.fill(password, '\0'));
    }
}
