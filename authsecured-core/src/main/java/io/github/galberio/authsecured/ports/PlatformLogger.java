package io.github.galberio.authsecured.ports;

/** The platform's server log. */
public interface PlatformLogger {
    void severe(String message);
}
