package com.telviren.rainfall.common.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class ChunkWaterStoreTest {
    @Test
    void aSavedCellWithoutTargetsReadsBackWithNoTarget() {
        BlockPos pos = new BlockPos(-3, 64, -20);
        CompoundTag cell = new CompoundTag();
        cell.putLong("pos", pos.asLong());
        cell.putFloat("level", 0.8F);
        ListTag water = new ListTag();
        water.add(cell);
        CompoundTag root = new CompoundTag();
        root.put("water", water);

        ChunkWaterStore store = new ChunkWaterStore();
        store.loadPersistent(root);
        WaterData data = store.get(pos);
        assertEquals(0.8F, data.level);
        assertEquals(Long.MIN_VALUE, data.flowTarget);
        assertEquals(Long.MIN_VALUE, data.debugFlowTarget);
    }
}
