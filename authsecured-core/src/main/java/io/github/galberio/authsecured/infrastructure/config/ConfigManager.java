package io.github.galberio.authsecured.infrastructure.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/**
 * config.yml in the data folder, written from the bundled default on first start. A missing key gives the
 * caller's default; messages live under {@code messages:} in the same file.
 */
public final class ConfigManager {
    private final Map<?, ?> root;
    private final Set<String> clampedKeys = ConcurrentHashMap.newKeySet();

    /** Throws when config.yml cannot be written or read, or does not parse to a mapping. */
    public ConfigManager(File dataFolder) throws IOException {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            try (InputStream bundled = ConfigManager.class.getResourceAsStream("/authsecured/config.yml")) {
                Files.copy(bundled, file.toPath());
            }
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (!(new Yaml().load(reader) instanceof Map<?, ?> loaded)) {
                throw new IOException("config.yml is not a mapping");
            }
            root = loaded;
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean value ? value : defaultValue;
    }

    /** A value outside min..max is clamped to it, and its key is remembered for the doctor. */
    public int getInt(String path, int defaultValue, int min, int max) {
        int value = get(path) instanceof Number number ? number.intValue() : defaultValue;
        if (value < min || value > max) {
            clampedKeys.add(path);
        }
        return Math.max(min, Math.min(max, value));
    }

    public Set<String> getClampedKeys() {
        return clampedKeys;
    }

    public List<String> getStringList(String path, List<String> defaultValue) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : defaultValue;
    }

    /** Turns '&amp;x' colour codes into '§x'. */
    public String getMessage(String key, String fallback) {
        Object value = get(key);
        return (value != null ? value.toString() : fallback).replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public String getMessage(String key, String fallback, Map<String, String> placeholders) {
        String message = getMessage(key, fallback);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            message = message.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return message;
    }
}
