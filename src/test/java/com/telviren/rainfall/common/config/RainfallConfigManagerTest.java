/*
 * Checks that loading from a missing folder writes the defaults to disk, and that an empty file
 * falls back to those defaults.
 */
package com.telviren.rainfall.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RainfallConfigManagerTest {
    @TempDir
    Path dir;

    @Test
    void missingFolderAndFileAreCreatedWithTheDefaults() throws Exception {
        Path folder = dir.resolve("config");
        RainfallConfigManager.load(folder);
        assertTrue(Files.readString(folder.resolve("rainfall.json")).contains("\"flowSpeed\": 0.032"));
        assertEquals(new RainfallConfig().flowSpeed, RainfallConfigManager.get().flowSpeed);
    }

    @Test
    void emptyFileGivesTheDefaults() throws Exception {
        // A non-default flowSpeed is loaded first, so a default value after the empty load cannot
        // be left over from earlier state.
        Files.writeString(dir.resolve("rainfall.json"), "{\"flowSpeed\": 0.1}");
        RainfallConfigManager.load(dir);
        Files.writeString(dir.resolve("rainfall.json"), "");
        RainfallConfigManager.load(dir);
        assertEquals(new RainfallConfig().flowSpeed, RainfallConfigManager.get().flowSpeed);
        // The empty file is rewritten with the full set of defaults.
        assertTrue(Files.readString(dir.resolve("rainfall.json")).contains("\"visualPuddleSpacing\": 5"));
    }
}
