package io.github.galberio.authsecured.application;

import io.github.galberio.authsecured.domain.security.AuditEntry;
import io.github.galberio.authsecured.domain.security.SecurityEventType;
import io.github.galberio.authsecured.infrastructure.database.Database;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** The audit log: security events and administrator actions, each kept for its own retention. */
public final class SecurityService {
    private static final Set<SecurityEventType> ADMIN_EVENTS = EnumSet.of(SecurityEventType.ACCOUNT_UNLOCKED,
        SecurityEventType.TEMPORARY_PASSWORD_ISSUED, SecurityEventType.ADMIN_ACTION);
    private final Database database;

    public SecurityService(Database database) {
        this.database = database;
    }

    /** Never pass a password or a full address as the reason. */
    public CompletableFuture<Integer> logSecurityEvent(String username, SecurityEventType type, Boolean successful,
                                                       String reason) {
        return database.update("INSERT INTO audit_log (created_at, category, event, username, successful, reason) "
                + "VALUES (?, ?, ?, ?, ?, ?)", System.currentTimeMillis(),
            ADMIN_EVENTS.contains(type) ? "ADMIN" : "SECURITY", type.name(), username, successful, reason);
    }

    public CompletableFuture<Integer> purgeAuditLogs(int securityRetentionDays, int adminRetentionDays) {
        return database.update("DELETE FROM audit_log WHERE (category = 'SECURITY' AND created_at < ?) "
                + "OR (category = 'ADMIN' AND created_at < ?)",
            cutoff(securityRetentionDays), cutoff(adminRetentionDays));
    }

    private static long cutoff(int days) {
        return Instant.now().minus(Duration.ofDays(days)).toEpochMilli();
    }

    /** The newest entries first, of one player when the name is not null. */
    public CompletableFuture<List<AuditEntry>> recentEntries(int limit, String username) {
        return database.query("SELECT created_at, category, event, username, successful, reason FROM audit_log "
                + "WHERE ? IS NULL OR username = ? ORDER BY id DESC LIMIT ?", rows -> {
                List<AuditEntry> entries = new ArrayList<>();
                while (rows.next()) {
                    Object successful = rows.getObject(5);
                    entries.add(new AuditEntry(Instant.ofEpochMilli(rows.getLong(1)), rows.getString(2),
                        rows.getString(3), rows.getString(4),
                        successful == null ? null : ((Number) successful).intValue() == 1, rows.getString(6)));
                }
                return entries;
            }, username, username, limit);
    }
}
