package io.github.galberio.authsecured.application;

import io.github.galberio.authsecured.infrastructure.config.ConfigManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Deadlines by which a joined player must authenticate, from auth.timeout-seconds. */
public final class AuthenticationTimeoutService {
    private final Map<UUID, Instant> deadlines = new ConcurrentHashMap<>();
    private final Supplier<ConfigManager> config;

    public AuthenticationTimeoutService(Supplier<ConfigManager> config) {
        this.config = config;
    }

    private Instant deadline() {
        return Instant.now().plusSeconds(config.get().getInt("auth.timeout-seconds", 60, 1, 86_400));
    }

    public void start(UUID uuid) {
        deadlines.put(uuid, deadline());
    }

    public void clear(UUID uuid) {
        deadlines.remove(uuid);
    }

    public void ensureStarted(UUID uuid) {
        deadlines.computeIfAbsent(uuid, ignored -> deadline());
    }

    /** Returns the players whose deadline has passed and forgets them. */
    public List<UUID> drainExpired(Instant now) {
        List<UUID> expired = new ArrayList<>();
        deadlines.forEach((uuid, deadline) -> {
            if (!deadline.isAfter(now) && deadlines.remove(uuid, deadline)) {
                expired.add(uuid);
            }
        });
        return expired;
    }
}
