/*
 * Keeps one process-wide RainfallConfig and loads it from rainfall.json in the given directory. A
 * missing file is created from defaults. An existing file is parsed, clamped and written back, so
 * any out-of-range value is stored in range afterwards. Any I/O or parse failure falls back to
 * defaults and skips the write.
 */
package com.telviren.rainfall.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telviren.rainfall.common.Rainfall;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RainfallConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as defaults, so get() returns a usable instance even before load() runs.
     */
    private static RainfallConfig active = new RainfallConfig();

    private RainfallConfigManager() {}

    public static RainfallConfig get() {
        return active;
    }

    public static void load(Path configDirectory) {
        Path path = configDirectory.resolve("rainfall.json");
        try {
            Files.createDirectories(configDirectory);
            if (Files.notExists(path)) {
                active = new RainfallConfig();
                save(path, active);
                return;
            }
            try (Reader reader = Files.newBufferedReader(path)) {
                RainfallConfig loaded = GSON.fromJson(reader, RainfallConfig.class);
                // Gson yields null for an empty file, which is handled like a missing config.
                active = loaded == null ? new RainfallConfig() : loaded;
                active.clamp();
            }
            save(path, active);
        } catch (IOException | JsonParseException | NumberFormatException ex) {
            Rainfall.LOGGER.warn("Could not load Rainfall config, using defaults", ex);
            // Nothing is written here, so a broken file stays on disk unchanged.
            active = new RainfallConfig();
        }
    }

    private static void save(Path path, RainfallConfig config) throws IOException {
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(config, writer);
        }
    }
}
