package io.github.galberio.authsecured.ports;

import io.github.galberio.authsecured.domain.auth.AuthState;

import java.util.UUID;

/** Per-player authentication state that the platform's restrictions read. */
public interface PlayerRestrictionAdapter {
    /** A null state means {@link AuthState#AUTH_REQUIRED}. */
    void setPlayerUnauthenticated(UUID playerUuid, AuthState state);

    void setPlayerAuthenticated(UUID playerUuid);

    boolean isAuthenticated(UUID playerUuid);

    void removePlayer(UUID playerUuid);
}
