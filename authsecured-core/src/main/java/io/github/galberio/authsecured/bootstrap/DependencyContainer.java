package io.github.galberio.authsecured.bootstrap;

import io.github.galberio.authsecured.application.AuthCommandExecutor;
import io.github.galberio.authsecured.application.AuthService;
import io.github.galberio.authsecured.application.AuthenticationTimeoutService;
import io.github.galberio.authsecured.application.IpHashService;
import io.github.galberio.authsecured.application.SecurityService;
import io.github.galberio.authsecured.application.SessionService;
import io.github.galberio.authsecured.infrastructure.config.ConfigManager;
import io.github.galberio.authsecured.infrastructure.database.Database;
import io.github.galberio.authsecured.ports.AuthPlatform;
import io.github.galberio.authsecured.ports.UnifiedCommandExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

/** Builds the core services on a platform, and closes them. */
public final class DependencyContainer {
    private final AuthPlatform platform;
    private volatile ConfigManager configManager;
    private Database database;
    private SecurityService securityService;
    private SessionService sessionService;
    private AuthService authService;
    private IpHashService ipHashService;
    private AuthenticationTimeoutService authenticationTimeoutService;
    private MaintenanceService maintenanceService;
    private UnifiedCommandExecutor commandExecutor;

    public DependencyContainer(AuthPlatform platform) {
        this.platform = platform;
    }

    /** Throws when the data folder, config.yml, the key or the database cannot be opened, or a value is invalid. */
    public void init() {
        File dataFolder = platform.getDataFolder();
        try {
            Files.createDirectories(dataFolder.toPath());
            configManager = new ConfigManager(dataFolder);
            ipHashService = new IpHashService(dataFolder);
            database = new Database(new File(dataFolder, "authsecured.db"));
            securityService = new SecurityService(database);
            sessionService = new SessionService(database, sessionTimeout(configManager));
            authService = new AuthService(database, securityService, this::getConfigManager);
            authenticationTimeoutService = new AuthenticationTimeoutService(this::getConfigManager);
            maintenanceService = new MaintenanceService(sessionService, securityService, platform.getLogger(),
                maintenanceInterval(configManager), auditRetention(configManager));
            commandExecutor = new AuthCommandExecutor(platform, this::getConfigManager, authService, sessionService,
                ipHashService, authenticationTimeoutService);
        } catch (IOException | SQLException | RuntimeException exception) {
            close();
            throw new IllegalStateException("AuthSecured could not start", exception);
        }
    }

    public void close() {
        if (maintenanceService != null) {
            maintenanceService.close();
        }
        if (database != null) {
            database.close();
        }
    }

    /** Applies config.yml when it parses and its values are valid; otherwise the previous config stays. */
    public boolean reloadConfig() {
        try {
            ConfigManager candidate = new ConfigManager(platform.getDataFolder());
            int sessionTimeout = sessionTimeout(candidate);
            if (!candidate.getClampedKeys().isEmpty()) {
                return false;
            }
            maintenanceService.configure(maintenanceInterval(candidate), auditRetention(candidate));
            sessionService.setTimeoutSeconds(sessionTimeout);
            configManager = candidate;
            return true;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /** Unbounded here: MaintenanceService rejects values outside its range. */
    private static int maintenanceInterval(ConfigManager config) {
        return config.getInt("maintenance.interval-seconds", 3600, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static int auditRetention(ConfigManager config) {
        return config.getInt("maintenance.audit-retention-days", 30, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static int sessionTimeout(ConfigManager config) {
        return config.getInt("sessions.timeout-seconds", 3600, 1, 2_592_000);
    }

    public AuthPlatform getPlatform() {
        return platform;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public Database getDatabase() {
        return database;
    }

    public AuthenticationTimeoutService getAuthenticationTimeoutService() {
        return authenticationTimeoutService;
    }

    public IpHashService getIpHashService() {
        return ipHashService;
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public SecurityService getSecurityService() {
        return securityService;
    }

    public MaintenanceService getMaintenanceService() {
        return maintenanceService;
    }

    public UnifiedCommandExecutor getCommandExecutor() {
        return commandExecutor;
    }
}
