package io.github.galberio.authsecured.domain.auth;

import java.time.Instant;
import java.util.Arrays;

/** Holds an administrator-issued temporary password until the player selects a replacement. */
public final class TemporaryPasswordReset {
    private final char[] password;
    private final Instant expiresAt;

    public TemporaryPasswordReset(char[] password, Instant expiresAt) {
        // Keeps its own copy of the caller's array; null becomes an empty password rather than
        // failing later.
        this.password = password == null ? new char[0] : password.clone();
        this.expiresAt = expiresAt;
    }

    /** Returns a mutable copy so the in-memory state can be destroyed deterministically. */
    public char[] copyPassword() { return password.clone(); }
    public Instant getExpiresAt() { return expiresAt; }
    /**
     * Zeroes only this instance's array; copies returned earlier must be cleared by whoever holds
     * them.
     */
    public void destroy() { Arrays.fill(password, '\0'); }
}
