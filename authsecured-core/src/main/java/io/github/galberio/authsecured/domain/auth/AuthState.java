package io.github.galberio.authsecured.domain.auth;

/**
 * Represents the player's current authentication state.
 */
public enum AuthState {

    /**
     * Player connected, but authentication has not started yet.
     */
    CONNECTED,

    /**
     * Player must login or register before entering the server normally.
     */
    AUTH_REQUIRED,

    /**
     * Player is authenticated and allowed to play normally.
     */
    AUTHENTICATED,

    /**
     * Player failed authentication and will be kicked.
     */
    KICKED,

    /**
     * Player is locked due to too many failed attempts.
     */
    LOCKED
}
