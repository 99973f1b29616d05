/*
 * Checks the client cache's eviction rule: once a cell's level falls to 0.01, a cell flagged only
 * as a puddle is removed, while a cell flagged as a stream stays.
 */
package com.telviren.rainfall.common.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ClientWaterCacheTest {
    private static void apply(BlockPos pos, float level, byte flags) {
        // Long.MIN_VALUE marks both target positions as none, and every other field is zero.
        ClientWaterCache.INSTANCE.apply(pos, level, flags, Long.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, Long.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
    }

    @Test
    void aDryCellIsEvictedButAThinStreamIsKept() {
        // Coordinates near 900 keep these cells apart from the ones other tests put into the
        // shared cache.
        BlockPos puddle = new BlockPos(900, 64, 900);
        BlockPos stream = new BlockPos(901, 64, 900);
        apply(puddle, 0.4F, (byte) 1);
        apply(stream, 0.4F, (byte) 2);
        apply(puddle, 0.01F, (byte) 1);
        apply(stream, 0.01F, (byte) 2);
        assertNull(ClientWaterCache.INSTANCE.get(puddle.asLong()));
        assertNotNull(ClientWaterCache.INSTANCE.get(stream.asLong()));
    }
}
