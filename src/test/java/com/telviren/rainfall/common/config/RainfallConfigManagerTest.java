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
    void missingFileIsCreatedWithDefaultsAndOutOfRangeValuesAreClampedOnDisk() throws Exception {
        Path file = dir.resolve("rainfall.json");
        RainfallConfigManager.load(dir);
        assertTrue(Files.readString(file).contains("\"flowSpeed\": 0.032"));

        Files.writeString(file, "{\"flowSpeed\": 9.0}");
        RainfallConfigManager.load(dir);
        assertEquals(0.35F, RainfallConfigManager.get().flowSpeed);
        String written = Files.readString(file);
        assertTrue(written.contains("\"flowSpeed\": 0.35"), written);
        assertTrue(written.contains("\"visualHydrologyMode\": true"), "missing keys are filled in");
    }

    @Test
    void emptyFileGivesTheDefaults() throws Exception {
        Files.writeString(dir.resolve("rainfall.json"), "");
        RainfallConfigManager.load(dir);
        assertEquals(new RainfallConfig().flowSpeed, RainfallConfigManager.get().flowSpeed);
        assertEquals(5, RainfallConfigManager.get().visualPuddleSpacing);
    }
}
