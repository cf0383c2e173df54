package io.github.galberio.authsecured.domain.security;

import java.time.Instant;

/**
 * Immutable security audit event.
 *
 * <p>Plain text passwords, salts, session secrets and complete IP addresses must never be assigned to
 * any of these fields.</p>
 */
public record AuditEntry(Instant createdAt, String category, String event, String username,
                         Boolean successful, String reason) {
}
