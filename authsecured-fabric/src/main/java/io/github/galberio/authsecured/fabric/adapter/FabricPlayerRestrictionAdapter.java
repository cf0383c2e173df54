/*
 * Keeps each online player's authentication state in a concurrent map keyed by UUID. A player
 * counts as authenticated only when the stored state is AUTHENTICATED, so a player who was removed
 * or never added reads as restricted.
 */
package io.github.galberio.authsecured.fabric.adapter;

import io.github.galberio.authsecured.domain.auth.AuthState;
import io.github.galberio.authsecured.ports.PlayerRestrictionAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Authentication state per online player; anyone without AUTHENTICATED is restricted. */
public final class FabricPlayerRestrictionAdapter implements PlayerRestrictionAdapter {
    private final Map<UUID, AuthState> states = new ConcurrentHashMap<>();

    @Override
    public void setPlayerUnauthenticated(UUID playerUuid, AuthState state) {
        // A null state becomes AUTH_REQUIRED, because ConcurrentHashMap cannot hold null values.
        states.put(playerUuid, state == null ? AuthState.AUTH_REQUIRED : state);
    }

    @Override
    public void setPlayerAuthenticated(UUID playerUuid) {
        states.put(playerUuid, AuthState.AUTHENTICATED);
    }

    @Override
    public boolean isAuthenticated(UUID playerUuid) {
        return states.get(playerUuid) == AuthState.AUTHENTICATED;
    }

    @Override
    public void removePlayer(UUID playerUuid) {
        states.remove(playerUuid);
    }
}
