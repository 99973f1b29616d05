/*
 * Loads a saved cell that holds only a position and a level, and checks that both flow targets
 * read back as Long.MIN_VALUE, meaning no target.
 */
package com.telviren.rainfall.common.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telviren.rainfall.RainfallHost;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ChunkWaterStoreTest {
    @Test
    void aSavedCellWithoutTargetsReadsBackWithNoTarget() {
        BlockPos pos = new BlockPos(-3, 64, -20);
        // A bare store, used outside any level or manager.
        ChunkWaterStore store = new ChunkWaterStore();
        store.loadPersistent(RainfallHost.savedCell(pos, 0.8F));
        WaterData data = store.get(pos);
        assertEquals(0.8F, data.level);
        assertEquals(Long.MIN_VALUE, data.flowTarget);
        assertEquals(Long.MIN_VALUE, data.debugFlowTarget);
    }
}
