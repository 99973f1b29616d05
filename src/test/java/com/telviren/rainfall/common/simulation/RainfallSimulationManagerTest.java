/*
 * Measures the water evaporated in one simulation step for a single loaded cell, under different
 * biome temperatures and weather, all within one host. Each measurement reloads the same cell at
 * level 0.5 into chunk 0,0 through ChunkDataEvent.Load. It then moves game time to a step
 * boundary, posts one server level tick and reads evaporated from the step's stats.
 */
package com.telviren.rainfall.common.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telviren.rainfall.RainfallHost;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.Test;

class RainfallSimulationManagerTest {
    @Test
    void evaporationIsFasterInHotBiomesSlowerInColdOnesAndNoneUnderOpenRain() throws Exception {
        RainfallHost host = new RainfallHost(null);
        float hot = evaporatedInOneStep(host, 1.0F, false);
        float temperate = evaporatedInOneStep(host, 0.5F, false);
        float cold = evaporatedInOneStep(host, 0.0F, false);
        assertTrue(hot > temperate && temperate > cold && cold > 0.0F, hot + " " + temperate + " " + cold);
        assertEquals(0.0F, evaporatedInOneStep(host, 0.5F, true));
    }

    /** Loads one cell of water into the chunk at the origin and runs one simulation step. */
    private static float evaporatedInOneStep(RainfallHost host, float temperature, boolean raining) {
        host.level.setBiome(new Biome(temperature, 0x3F76E4));
        host.level.setRaining(raining);
        CompoundTag data = new CompoundTag();
        // RainfallNeoForge.onChunkLoad acts only on data under the mod id, which this tag key must
        // match.
        data.put("rainfall", RainfallHost.savedCell(new BlockPos(0, 64, 0), 0.5F));
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(new ChunkAccess(new ChunkPos(0, 0)), host.level, data));
        // Rounds game time up to the next multiple of 12 strictly above it, so 37 becomes 48 and
        // 48 becomes 60; this is the tick at which the helper expects a step to run.
        host.level.setGameTime(host.level.getGameTime() / 12 * 12 + 12);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(host.level));
        return RainfallSimulationManager.INSTANCE.snapshotForPlayer(host.level, host.player, 64).stats().evaporated();
    }
}
