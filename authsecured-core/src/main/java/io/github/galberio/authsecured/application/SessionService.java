package io.github.galberio.authsecured.application;

import io.github.galberio.authsecured.infrastructure.database.Database;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Remembered logins: one per player, valid from the same hashed address until the running timeout passes. */
public final class SessionService {
    private final Database database;
    private volatile long timeoutSeconds;

    public SessionService(Database database, long timeoutSeconds) {
        this.database = database;
        this.timeoutSeconds = timeoutSeconds;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /** Applies to sessions already open as well as new ones. */
    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    private long cutoff() {
        return System.currentTimeMillis() - timeoutSeconds * 1000;
    }

    public CompletableFuture<Boolean> isValidActiveSession(UUID uuid, byte[] ipHash) {
        if (ipHash == null) {
            return CompletableFuture.completedFuture(false);
        }
        long cutoff = cutoff();
        return database.query("SELECT ip_hash, created_at FROM sessions WHERE uuid = ?",
            rows -> rows.next() && Arrays.equals(rows.getBytes(1), ipHash) && rows.getLong(2) > cutoff,
            uuid.toString());
    }

    public CompletableFuture<Integer> openSession(UUID uuid, byte[] ipHash) {
        return database.update("INSERT OR REPLACE INTO sessions (uuid, ip_hash, created_at) VALUES (?, ?, ?)",
            uuid.toString(), ipHash, System.currentTimeMillis());
    }

    public CompletableFuture<Integer> revokeSession(UUID uuid) {
        return database.update("DELETE FROM sessions WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Integer> cleanupExpiredSessions() {
        return database.update("DELETE FROM sessions WHERE created_at <= ?", cutoff());
    }

    public CompletableFuture<Integer> countActiveSessions() {
        return database.query("SELECT COUNT(*) FROM sessions WHERE created_at > ?", rows -> rows.next() ? rows.getInt(1) : 0,
            cutoff());
    }
}
