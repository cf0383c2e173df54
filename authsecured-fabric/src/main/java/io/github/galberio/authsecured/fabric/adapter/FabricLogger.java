package io.github.galberio.authsecured.fabric.adapter;

import io.github.galberio.authsecured.ports.PlatformLogger;

import org.slf4j.Logger;

/** The server's SLF4J log behind the core's {@link PlatformLogger} port. */
public final class FabricLogger implements PlatformLogger {
    private final Logger logger;

    public FabricLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void severe(String message) {
        logger.error(message);
    }
}
