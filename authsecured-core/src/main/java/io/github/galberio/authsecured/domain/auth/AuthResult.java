/*
 * Outcomes an authentication attempt can report, from success through rate limiting, locks,
 * password-change states, validation failure and internal errors.
 */
package io.github.galberio.authsecured.domain.auth;

/**
 * Authentication outcomes shared by the platform adapters.
 */
public enum AuthResult {
    SUCCESS,
    ACCOUNT_NOT_FOUND,
    INVALID_PASSWORD,
    RATE_LIMITED,
    ACCOUNT_LOCKED,
    ALREADY_AUTHENTICATED,
    NOT_REGISTERED,
    ALREADY_REGISTERED,
    PASSWORD_CHANGE_REQUIRED,
    TEMPORARY_PASSWORD_EXPIRED,
    PASSWORD_UNCHANGED,
    VALIDATION_FAILED,
    INTERNAL_ERROR
}
