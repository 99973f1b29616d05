/*
 * Loads the config from the given directory, then empties the shared simulation manager and logs
 * that setup is done, so a fresh start never keeps cells from an earlier run.
 */
package com.telviren.rainfall.common;

import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.simulation.RainfallSimulationManager;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Rainfall {
    public static final String MOD_ID = "rainfall";
    public static final Logger LOGGER = LoggerFactory.getLogger("Rainfall");

    private Rainfall() {
    }

    public static void init(Path configDirectory) {
        RainfallConfigManager.load(configDirectory);
        RainfallSimulationManager.INSTANCE.clear();
        LOGGER.info("Rainfall initialized");
    }
}
