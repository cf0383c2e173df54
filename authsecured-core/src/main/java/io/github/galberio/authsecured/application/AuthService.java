package io.github.galberio.authsecured.application;

import io.github.galberio.authsecured.domain.account.AccountStatus;
import io.github.galberio.authsecured.domain.auth.AuthResult;
import io.github.galberio.authsecured.domain.security.SecurityEventType;
import io.github.galberio.authsecured.infrastructure.config.ConfigManager;
import io.github.galberio.authsecured.infrastructure.database.Database;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Accounts and their password rules: length and confirmation, attempts per window, lockout after consecutive
 * failures, and administrator-issued temporary passwords. Every check runs on the database thread.
 */
public final class AuthService {
    private static final int ITERATIONS = 100_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Database database;
    private final SecurityService security;
    private final Supplier<ConfigManager> config;
    /** Attempt times per player; only the database thread touches the queues. */
    private final Map<UUID, Deque<Long>> attempts = new ConcurrentHashMap<>();

    private record Account(String username, String passwordHash, AccountStatus status, int failedAttempts,
                           String temporaryHash, long temporaryExpiresAt) {
    }

    public AuthService(Database database, SecurityService security, Supplier<ConfigManager> config) {
        this.database = database;
        this.security = security;
        this.config = config;
    }

    public int getMinPasswordLength() {
        return config.get().getInt("auth.password.min-length", 6, 1, 256);
    }

    public int getMaxPasswordLength() {
        return config.get().getInt("auth.password.max-length", 64, 1, 256);
    }

    public CompletableFuture<Boolean> isRegistered(UUID uuid) {
        return database.query("SELECT 1 FROM accounts WHERE uuid = ?", ResultSet::next, uuid.toString());
    }

    public CompletableFuture<AuthResult> register(UUID uuid, String username, char[] password, char[] confirmPassword) {
        return database.submit(connection -> {
            if (rateLimited(uuid, username)) {
                return AuthResult.RATE_LIMITED;
            }
            if (!Arrays.equals(password, confirmPassword) || !validLength(password)) {
                audit(username, SecurityEventType.REGISTER_FAILURE, false, "password rules not met");
                return AuthResult.VALIDATION_FAILED;
            }
            if (find(connection, uuid) != null) {
                return AuthResult.ALREADY_REGISTERED;
            }
            Database.execute(connection, "INSERT INTO accounts (uuid, username, password_hash) VALUES (?, ?, ?)",
                uuid.toString(), username, hash(password));
            audit(username, SecurityEventType.REGISTER_SUCCESS, true, null);
            return AuthResult.SUCCESS;
        });
    }

    public CompletableFuture<AuthResult> login(UUID uuid, String username, char[] password) {
        return database.submit(connection -> {
            if (rateLimited(uuid, username)) {
                return AuthResult.RATE_LIMITED;
            }
            Account account = find(connection, uuid);
            if (account == null) {
                return AuthResult.NOT_REGISTERED;
            }
            AuthResult result = check(connection, uuid, account, password);
            if (result == AuthResult.SUCCESS) {
                Database.execute(connection, "UPDATE accounts SET failed_attempts = 0, username = ? WHERE uuid = ?",
                    username, uuid.toString());
                audit(username, SecurityEventType.LOGIN_SUCCESS, true, null);
            }
            return result;
        });
    }

    /** The old password may be the account's password or an unexpired temporary one. */
    public CompletableFuture<AuthResult> changePassword(UUID uuid, char[] oldPassword, char[] newPassword) {
        return database.submit(connection -> {
            Account account = find(connection, uuid);
            if (rateLimited(uuid, account == null ? null : account.username())) {
                return AuthResult.RATE_LIMITED;
            }
            if (account == null) {
                return AuthResult.NOT_REGISTERED;
            }
            if (!validLength(newPassword)) {
                return AuthResult.VALIDATION_FAILED;
            }
            if (Arrays.equals(oldPassword, newPassword)) {
                return AuthResult.PASSWORD_UNCHANGED;
            }
            AuthResult result = check(connection, uuid, account, oldPassword);
            if (result != AuthResult.SUCCESS && result != AuthResult.PASSWORD_CHANGE_REQUIRED) {
                return result;
            }
            Database.execute(connection, "UPDATE accounts SET password_hash = ?, failed_attempts = 0, temp_hash = NULL, "
                + "temp_expires_at = NULL WHERE uuid = ?", hash(newPassword), uuid.toString());
            audit(account.username(), SecurityEventType.PASSWORD_CHANGE, true, null);
            return AuthResult.SUCCESS;
        });
    }

    public CompletableFuture<Boolean> unlockAccount(String username) {
        return database.submit(connection -> audited(Database.execute(connection,
            "UPDATE accounts SET status = 'ACTIVE', failed_attempts = 0 WHERE username = ?", username),
            username, SecurityEventType.ACCOUNT_UNLOCKED, "unlocked by an administrator"));
    }

    public CompletableFuture<Boolean> unregister(String username) {
        return database.submit(connection -> {
            Database.execute(connection, "DELETE FROM sessions WHERE uuid IN (SELECT uuid FROM accounts WHERE username = ?)",
                username);
            return audited(Database.execute(connection, "DELETE FROM accounts WHERE username = ?", username),
                username, SecurityEventType.ADMIN_ACTION, "account unregistered by an administrator");
        });
    }

    public CompletableFuture<Boolean> setTemporaryPassword(String username, char[] password, Instant expiresAt) {
        return database.submit(connection -> audited(Database.execute(connection,
            "UPDATE accounts SET temp_hash = ?, temp_expires_at = ? WHERE username = ?",
            hash(password), expiresAt.toEpochMilli(), username),
            username, SecurityEventType.TEMPORARY_PASSWORD_ISSUED, "expires at " + expiresAt));
    }

    private boolean audited(int changedRows, String username, SecurityEventType type, String reason) {
        if (changedRows > 0) {
            audit(username, type, true, reason);
        }
        return changedRows > 0;
    }

    /** SUCCESS for the password, the temporary password's state for that one, else a failure that may lock. */
    private AuthResult check(Connection connection, UUID uuid, Account account, char[] password) throws SQLException {
        if (account.status() != AccountStatus.ACTIVE) {
            return AuthResult.ACCOUNT_LOCKED;
        }
        if (verify(password, account.passwordHash())) {
            return AuthResult.SUCCESS;
        }
        if (account.temporaryHash() != null && verify(password, account.temporaryHash())) {
            if (System.currentTimeMillis() < account.temporaryExpiresAt()) {
                return AuthResult.PASSWORD_CHANGE_REQUIRED;
            }
            audit(account.username(), SecurityEventType.TEMPORARY_PASSWORD_EXPIRED, false, "temporary password expired");
            return AuthResult.TEMPORARY_PASSWORD_EXPIRED;
        }
        int failed = account.failedAttempts() + 1;
        boolean lock = failed >= config.get().getInt("auth.lockout.max-failed-attempts", 5, 1, 1000);
        Database.execute(connection, "UPDATE accounts SET failed_attempts = ?, status = ? WHERE uuid = ?",
            failed, lock ? AccountStatus.LOCKED.name() : account.status().name(), uuid.toString());
        audit(account.username(), SecurityEventType.LOGIN_FAILURE, false, "wrong password");
        if (!lock) {
            return AuthResult.INVALID_PASSWORD;
        }
        audit(account.username(), SecurityEventType.ACCOUNT_LOCKED, false, failed + " failed passwords in a row");
        return AuthResult.ACCOUNT_LOCKED;
    }

    private Account find(Connection connection, UUID uuid) throws SQLException {
        return Database.read(connection, "SELECT username, password_hash, status, failed_attempts, temp_hash, "
            + "temp_expires_at FROM accounts WHERE uuid = ?", rows -> rows.next()
            ? new Account(rows.getString(1), rows.getString(2), AccountStatus.valueOf(rows.getString(3)),
                rows.getInt(4), rows.getString(5), rows.getLong(6))
            : null, uuid.toString());
    }

    /** Counts this attempt unless the player already made the maximum within the window. */
    private boolean rateLimited(UUID uuid, String username) {
        int maxAttempts = config.get().getInt("auth.rate-limit.max-attempts", 10, 1, 1000);
        int windowSeconds = config.get().getInt("auth.rate-limit.window-seconds", 60, 1, 86_400);
        long now = System.currentTimeMillis();
        Deque<Long> recent = attempts.computeIfAbsent(uuid, ignored -> new ArrayDeque<>());
        while (!recent.isEmpty() && recent.peekFirst() <= now - windowSeconds * 1000L) {
            recent.pollFirst();
        }
        if (recent.size() >= maxAttempts) {
            audit(username, SecurityEventType.RATE_LIMIT_EXCEEDED, false,
                maxAttempts + " attempts within " + windowSeconds + " seconds");
            return true;
        }
        recent.addLast(now);
        return false;
    }

    private boolean validLength(char[] password) {
        return password.length >= getMinPasswordLength() && password.length <= getMaxPasswordLength();
    }

    private void audit(String username, SecurityEventType type, boolean successful, String reason) {
        security.logSecurityEvent(username, type, successful, reason);
    }

    private static String hash(char[] password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return ITERATIONS + ":" + encoder.encodeToString(salt) + ":" + encoder.encodeToString(derive(password, salt, ITERATIONS));
    }

    private static boolean verify(char[] password, String stored) {
        String[] parts = stored.split(":");
        Base64.Decoder decoder = Base64.getDecoder();
        return MessageDigest.isEqual(decoder.decode(parts[2]),
            derive(password, decoder.decode(parts[1]), Integer.parseInt(parts[0])));
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        } finally {
            spec.clearPassword();
        }
    }
}
