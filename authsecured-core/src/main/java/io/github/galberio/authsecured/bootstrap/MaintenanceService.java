/*
 * Runs periodic cleanup of expired sessions and old audit logs on one background daemon thread, so
 * the caller's thread never waits. A caller invokes runIfDue repeatedly. A run starts only when
 * the service is open, the stored next-run time has been reached and no earlier run is still
 * going. configure can change the interval and retention from any thread, and the new values apply
 * from the next run. close stops all later runs.
 */
package io.github.galberio.authsecured.bootstrap;

import io.github.galberio.authsecured.application.SecurityService;
import io.github.galberio.authsecured.application.SessionService;
import io.github.galberio.authsecured.ports.PlatformLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Runs bounded, non-reentrant retention maintenance without blocking the game thread. */
public final class MaintenanceService implements AutoCloseable {
    private final SessionService sessions;
    private final SecurityService security;
    private final PlatformLogger logger;
    /**
     * A single worker runs tasks in order. It is a daemon thread, so it never keeps the JVM alive
     * on shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "authsecured-maintenance");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * This starts at 0, so the first runIfDue call with any non-negative time is due at once.
     */
    private final AtomicLong nextRunMillis = new AtomicLong();
    /**
     * Acts as the non-reentrancy guard: it is set by compareAndSet in runIfDue and cleared when a
     * run completes, whether it succeeded or failed.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile int intervalSeconds;
    private volatile int retentionDays;

    public MaintenanceService(SessionService sessions, SecurityService security, PlatformLogger logger,
                              int intervalSeconds, int retentionDays) {
        this.sessions = sessions;
        this.security = security;
        this.logger = logger;
        configure(intervalSeconds, retentionDays);
    }

    /**
     * Bounds are 60 to 86,400 seconds and 1 to 3,650 days. The check happens before any
     * assignment, so an invalid call leaves the old values in place. The constructor calls this
     * too, so bad values fail construction.
     */
    public void configure(int intervalSeconds, int retentionDays) {
        if (intervalSeconds < 60 || intervalSeconds > 86_400 || retentionDays < 1 || retentionDays > 3_650) {
            throw new IllegalArgumentException("Invalid maintenance interval or audit retention");
        }
        this.intervalSeconds = intervalSeconds;
        this.retentionDays = retentionDays;
    }

    public CompletableFuture<Void> runIfDue(long nowMillis) {
        if (closed.get() || nowMillis < nextRunMillis.get()
            || !running.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        // The next time is set before the work is submitted, so calls made during a long run are
        // skipped. For example, an interval of 300 with now = 1,000,000 gives a next run at
        // 1,300,000.
        nextRunMillis.set(nowMillis + intervalSeconds * 1000L);
        // Retention is read once, so a concurrent configure call cannot change the value in the
        // middle of a run.
        int days = retentionDays;
        return CompletableFuture.runAsync(() -> {
            // Each join waits for its step, so session cleanup finishes before the audit purge
            // starts.
            sessions.cleanupExpiredSessions().join();
            security.purgeAuditLogs(days, days).join();
        }, executor).whenComplete((ignored, error) -> {
            running.set(false);
            // Only a generic message is logged, and the error itself is not passed to the logger.
            if (error != null) logger.severe("AuthSecured maintenance failed. Database details are hidden.");
        });
    }

    @Override public void close() { closed.set(true); executor.shutdownNow(); }
}
