/*
 * Tests client behaviour through RainfallHost by writing cells straight into the shared
 * ClientWaterCache, then drawing frames or posting client ticks. One test checks that a stream
 * ribbon follows an open route, vanishes behind a wall and is dropped when streams are turned off
 * in the config. The other test checks the 48-block limit on particles.
 */
package com.telviren.rainfall.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telviren.rainfall.RainfallHost;
import com.telviren.rainfall.common.simulation.WaterData;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.Test;

class RainfallClientTest {
    private static void apply(BlockPos pos, float level, int flags, BlockPos target) {
        // The given target goes into the second position slot; the first slot stays
        // Long.MIN_VALUE.
        ClientWaterCache.INSTANCE.apply(pos, level, (byte) flags, Long.MIN_VALUE, 0, 0, 0, 0, 0.5F, 0, 0, target.asLong(),
                1.0F, 0, 0, 0, 0, 0, 0, 0, 0.1F, 0L);
    }

    @Test
    void aStreamIsDrawnAlongItsRouteButNotWhenTheRouteIsBlockedOrStreamsAreOff() throws Exception {
        RainfallHost host = new RainfallHost(null);
        apply(new BlockPos(0, 64, 0), 0.3F, WaterData.FLAG_STREAM, new BlockPos(6, 64, 0));
        // render()[0] counts translucent vertices, not quads.
        assertTrue(host.render()[0] > 0, "ribbon along the open route");

        for (int z = -12; z <= 12; z++) {
            // Builds a wall two blocks high at x 3, halfway along the route from x 0 to x 6,
            // spanning z -12 to 12.
            host.level.setBlockAndUpdate(new BlockPos(3, 65, z), Blocks.STONE.defaultBlockState());
            host.level.setBlockAndUpdate(new BlockPos(3, 66, z), Blocks.STONE.defaultBlockState());
        }
        assertEquals(0, host.render()[0], "a wall across the route");

        for (int z = -12; z <= 12; z++) {
            host.level.setBlockAndUpdate(new BlockPos(3, 65, z), Blocks.AIR.defaultBlockState());
            host.level.setBlockAndUpdate(new BlockPos(3, 66, z), Blocks.AIR.defaultBlockState());
        }
        // ServerStartingEvent re-reads the rewritten config, so the change takes effect without a
        // new host.
        Files.writeString(RainfallHost.CONFIG, "{\"enableStreams\": false}");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        // Four vertices make one quad.
        assertEquals(4, host.render()[0], "only the flat surface, no ribbon");
    }

    @Test
    void noParticlesSpawnBeyond48Blocks() throws Exception {
        RainfallHost host = new RainfallHost(null);
        // With the player at x 0.5, this cell is 49.5 blocks away along x, which is beyond 48.
        apply(new BlockPos(50, 64, 0), 1.0F, WaterData.FLAG_PUDDLE | WaterData.FLAG_DRIP, new BlockPos(50, 64, 0));
        for (int i = 0; i < 20; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertTrue(host.minecraft.level.particles.isEmpty());

        apply(new BlockPos(47, 64, 0), 1.0F, WaterData.FLAG_PUDDLE | WaterData.FLAG_DRIP, new BlockPos(47, 64, 0));
        for (int i = 0; i < 20; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertFalse(host.minecraft.level.particles.isEmpty());
        // The cell at x 50 stays in the cache, so this check shows that it still spawned nothing
        // once a nearer cell existed.
        assertTrue(host.minecraft.level.particles.stream().allMatch(particle -> particle.x() < 49.0));
    }
}
