/*
 * Checks core rules at their edges: config clamping, defaults and colour codes, password length,
 * lockout, rate limiting, session matching, command redaction and maintenance bounds. Each test
 * writes its own config.yml into a fresh temporary folder and builds the services directly over
 * it. auth() also opens a Database, which the after-each hook closes.
 */
package io.github.galberio.authsecured;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galberio.authsecured.application.AuthService;
import io.github.galberio.authsecured.application.IpHashService;
import io.github.galberio.authsecured.application.SecurityService;
import io.github.galberio.authsecured.application.SessionService;
import io.github.galberio.authsecured.bootstrap.MaintenanceService;
import io.github.galberio.authsecured.domain.auth.AuthResult;
import io.github.galberio.authsecured.infrastructure.config.ConfigManager;
import io.github.galberio.authsecured.infrastructure.database.Database;
import io.github.galberio.authsecured.util.SecretRedactor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, at their boundaries. */
class CoreRulesTest {
    /**
     * Shared by every test; the per-test temporary folder still gives each test an empty database.
     */
    private static final UUID ALICE = UUID.randomUUID();
    @TempDir
    Path dir;
    private Database database;

    @AfterEach
    void closeDatabase() {
        // Tests that never open a database leave this null.
        if (database != null) {
            database.close();
        }
    }

    private ConfigManager config(String yaml) throws Exception {
        Files.writeString(dir.resolve("config.yml"), yaml);
        return new ConfigManager(dir.toFile());
    }

    private AuthService auth(String yaml) throws Exception {
        ConfigManager config = config(yaml);
        database = new Database(dir.resolve("test.db").toFile());
        // The supplier always returns this same config, so the service sees the YAML written
        // above.
        return new AuthService(database, new SecurityService(database), () -> config);
    }

    private static char[] chars(String text) {
        return text.toCharArray();
    }

    @Test
    void configBoundsIntsDefaultsMissingKeysAndColoursMessages() throws Exception {
        ConfigManager config = config("auth: {timeout-seconds: 0, lockout: {max-failed-attempts: 7}}\n"
            + "messages: {hello: '&aHi {name}'}");
        // timeout-seconds 0 is below the minimum 1, so 1 comes back and the key is recorded; 7 is
        // in range and the missing key's default 60 is too, so only one key is clamped.
        assertEquals(1, config.getInt("auth.timeout-seconds", 60, 1, 100));
        assertEquals(7, config.getInt("auth.lockout.max-failed-attempts", 5, 1, 100));
        assertEquals(60, config.getInt("auth.missing", 60, 1, 100));
        assertEquals(Set.of("auth.timeout-seconds"), config.getClampedKeys());
        // "&a" becomes "§a", then {name} is replaced with "Bob".
        assertEquals("§aHi Bob", config.getMessage("messages.hello", "", Map.of("name", "Bob")));
        // The fallback is coloured as well, and an existing "§c" is left as it is.
        assertEquals("§cNo §ckey", config.getMessage("messages.none", "&cNo §ckey"));
        // Plain text loads as a string rather than a mapping, and ": [" does not parse at all;
        // both make the constructor throw.
        assertThrows(Exception.class, () -> config("just text"));
        assertThrows(Exception.class, () -> config(": ["));
    }

    @Test
    void passwordLengthIsBoundedOnRegisterAndChange() throws Exception {
        AuthService auth = auth("auth: {password: {min-length: 6, max-length: 8}}");
        // Nine characters exceed max-length 8; six meets min-length 6; changing to five falls
        // below it.
        assertEquals(AuthResult.VALIDATION_FAILED, auth.register(ALICE, "alice", chars("123456789"), chars("123456789")).join());
        assertEquals(AuthResult.SUCCESS, auth.register(ALICE, "alice", chars("123456"), chars("123456")).join());
        assertEquals(AuthResult.VALIDATION_FAILED, auth.changePassword(ALICE, chars("123456"), chars("12345")).join());
    }

    @Test
    void onlyConsecutiveFailuresLockAndUnlockFindsAnyCase() throws Exception {
        AuthService auth = auth("auth: {lockout: {max-failed-attempts: 2}}");
        auth.register(ALICE, "alice", chars("secret1"), chars("secret1")).join();
        // With a limit of 2, the success in between resets the count, so only the next two
        // failures in a row lock the account; once it is locked, even the right password is
        // refused.
        assertEquals(AuthResult.INVALID_PASSWORD, auth.login(ALICE, "alice", chars("wrong11")).join());
        assertEquals(AuthResult.SUCCESS, auth.login(ALICE, "alice", chars("secret1")).join());
        assertEquals(AuthResult.INVALID_PASSWORD, auth.login(ALICE, "alice", chars("wrong11")).join());
        assertEquals(AuthResult.ACCOUNT_LOCKED, auth.login(ALICE, "alice", chars("wrong11")).join());
        assertEquals(AuthResult.ACCOUNT_LOCKED, auth.login(ALICE, "alice", chars("secret1")).join());
        assertFalse(auth.unlockAccount("nobody").join());
        // The uppercase name still finds the account stored as "alice", and unlocking lets the
        // right password succeed again.
        assertTrue(auth.unlockAccount("ALICE").join());
        assertEquals(AuthResult.SUCCESS, auth.login(ALICE, "alice", chars("secret1")).join());
    }

    @Test
    void rateLimitFreesAttemptsAfterTheWindow() throws Exception {
        AuthService auth = auth("auth: {rate-limit: {max-attempts: 1, window-seconds: 1}}");
        // The first attempt uses the single allowed slot and reaches the account check, which
        // fails because nothing is registered; the second is refused within the one-second window.
        assertEquals(AuthResult.NOT_REGISTERED, auth.login(ALICE, "alice", chars("secret1")).join());
        assertEquals(AuthResult.RATE_LIMITED, auth.login(ALICE, "alice", chars("secret1")).join());
        // 1.1 seconds moves past the window, so the next attempt is allowed again.
        Thread.sleep(1100);
        assertEquals(AuthResult.NOT_REGISTERED, auth.login(ALICE, "alice", chars("secret1")).join());
    }

    @Test
    void sessionNeedsTheSameAddressHashWithinTheTimeout() throws Exception {
        database = new Database(dir.resolve("test.db").toFile());
        SessionService sessions = new SessionService(database, 3600);
        IpHashService ipHashes = new IpHashService(dir.toFile());
        sessions.openSession(ALICE, ipHashes.hashIp("10.0.0.1")).join();
        // A second IpHashService built on the same folder must yield a hash the stored session
        // accepts.
        assertTrue(sessions.isValidActiveSession(ALICE, new IpHashService(dir.toFile()).hashIp("10.0.0.1")).join());
        assertFalse(sessions.isValidActiveSession(ALICE, ipHashes.hashIp("10.0.0.2")).join());
        // A null address gives a hash that does not match the stored one.
        assertFalse(sessions.isValidActiveSession(ALICE, ipHashes.hashIp(null)).join());
        // A zero timeout makes the existing session count as expired, and cleanup then removes
        // exactly that one row.
        sessions.setTimeoutSeconds(0);
        assertFalse(sessions.isValidActiveSession(ALICE, ipHashes.hashIp("10.0.0.1")).join());
        assertEquals(1, sessions.cleanupExpiredSessions().join());
    }

    @Test
    void redactionMasksEveryArgumentOfPasswordCommandsOnly() {
        // Aliases are registered without a slash; redaction strips a leading slash and lowercases
        // the name before looking it up.
        SecretRedactor.registerPasswordAliases(Set.of("login", "l"));
        assertEquals("/l ******** ********", SecretRedactor.redactCommand("/l my secret"));
        assertEquals("LOGIN ********", SecretRedactor.redactCommand("LOGIN secret"));
        assertEquals("/logout", SecretRedactor.redactCommand("/logout"));
        // Only the first word is checked, so "login" appearing later in the text masks nothing.
        assertEquals("msg bob login secret", SecretRedactor.redactCommand("msg bob login secret"));
    }

    @Test
    void maintenanceAcceptsOnlyItsBounds() {
        // configure works here with null dependencies; the asserts below show it accepts 60 to
        // 86400 for the first value and 1 to 3650 for the second.
        MaintenanceService maintenance = new MaintenanceService(null, null, null, 60, 3650);
        assertThrows(IllegalArgumentException.class, () -> maintenance.configure(59, 30));
        assertThrows(IllegalArgumentException.class, () -> maintenance.configure(86_401, 30));
        assertThrows(IllegalArgumentException.class, () -> maintenance.configure(3600, 0));
        assertThrows(IllegalArgumentException.class, () -> maintenance.configure(3600, 3651));
        assertDoesNotThrow(() -> maintenance.configure(86_400, 1));
        maintenance.close();
    }
}
