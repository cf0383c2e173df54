/*
 * Kinds of security events for auditing, covering registration, login, password changes, locks,
 * sessions, rate limits, timeouts and admin actions.
 */
package io.github.galberio.authsecured.domain.security;

/**
 * Security-related event categories.
 */
public enum SecurityEventType {
    REGISTER_SUCCESS,
    REGISTER_FAILURE,
    LOGIN_SUCCESS,
    LOGIN_FAILURE,
    PASSWORD_CHANGE,
    ACCOUNT_LOCKED,
    ACCOUNT_UNLOCKED,
    SESSION_REVOKED,
    RATE_LIMIT_EXCEEDED,
    TEMPORARY_PASSWORD_ISSUED,
    TEMPORARY_PASSWORD_EXPIRED,
    AUTH_TIMEOUT,
    ADMIN_ACTION
}
