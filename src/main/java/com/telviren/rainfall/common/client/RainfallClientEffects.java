/*
 * Runs each client tick to bring cached water into the world view. With no world or player it
 * empties the cache; otherwise it first applies any queued snapshot, shows the debug line when
 * both the config and the key toggle allow it, then walks the cached cells and spawns splash
 * particles over puddles and drip particles under dripping cells within 48 blocks of the player,
 * up to a per-tick cap.
 */
package com.telviren.rainfall.common.client;

import com.telviren.rainfall.common.config.RainfallConfig;
import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class RainfallClientEffects {
    private static final int MAX_PARTICLES_PER_CLIENT_TICK = 18;

    private RainfallClientEffects() {
    }

    public static void clientTick(Minecraft minecraft) {
        Level level = minecraft.level;
        if (level == null || minecraft.player == null) {
            // Clearing here means a world left behind leaves no cells or stats for the next one.
            ClientWaterCache.INSTANCE.clear();
            return;
        }

        RainfallConfig config = RainfallConfigManager.get();
        // Draining before the particle loop lets this tick already use the newest snapshot.
        ClientWaterCache.INSTANCE.drainPendingSnapshots(level.getGameTime());

        if (config.enableDebugView && RainfallDebugControls.isDebugViewEnabled()) {
            renderDebugHud(minecraft, level);
        }

        RandomSource random = level.random;
        int spawned = 0;
        for (Long2ObjectMap.Entry<WaterData> entry : ClientWaterCache.INSTANCE.snapshotEntries()) {
            // The cap is checked once per cell, before either particle is tried.
            if (spawned >= MAX_PARTICLES_PER_CLIENT_TICK) {
                break;
            }

            BlockPos pos = BlockPos.of(entry.getLongKey());
            WaterData data = entry.getValue();
            // Distance is measured from the player to the top centre of the cell's block.
            if (minecraft.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D) > 48.0D * 48.0D) {
                continue;
            }

            // Chance grows with water level: level 0 gives 0.15, level 0.5 gives 0.275, and from
            // level 3.4 upward every tick spawns one.
            if ((data.flags & WaterData.FLAG_PUDDLE) != 0 && random.nextFloat() < 0.15f + data.level * 0.25f) {
                level.addParticle(
                    ParticleTypes.SPLASH,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + 1.015D,
                    pos.getZ() + random.nextDouble(),
                    0.0D,
                    0.01D,
                    0.0D
                );
                spawned++;
            }

            // FLAG_DRIP marks dripping cells; one cell may spawn both a splash and a drip, so the
            // cap can be passed by one.
            if (config.enableDrips && (data.flags & WaterData.FLAG_DRIP) != 0 && random.nextFloat() < 0.18f) {
                level.addParticle(
                    ParticleTypes.DRIPPING_WATER,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + 0.35D + random.nextDouble() * 0.55D,
                    pos.getZ() + random.nextDouble(),
                    0.0D,
                    -0.03D,
                    0.0D
                );
                spawned++;
            }
        }
    }

    /**
     * Writes to the action bar only on every tenth game tick and alternates between two lines:
     * tick 20 gives line A (20 / 10 = 2, even), tick 30 gives line B, and tick 25 writes nothing.
     */
    private static void renderDebugHud(Minecraft minecraft, Level level) {
        if (minecraft.player == null) {
            return;
        }

        if (level.getGameTime() % 10L != 0L) {
            return;
        }

        ClientWaterCache.RainfallDebugStats stats = ClientWaterCache.INSTANCE.stats();
        String line = (level.getGameTime() / 10L) % 2L == 0L
            ? String.format(
                "Rainfall A | rain %.2f | flow %.2f | evap %.2f | sim %d",
                stats.rainAdded(),
                stats.flowMoved(),
                stats.evaporated(),
                stats.simulatedCells()
            )
            : String.format(
                "Rainfall B | cells %d | streams %d | basins %d | srv %d | cache %d",
                stats.waterCells(),
                stats.streamCells(),
                stats.basinCells(),
                stats.serverTickGameTime(),
                ClientWaterCache.INSTANCE.size()
            );
        minecraft.player.displayClientMessage(Component.literal(line), true);
    }
}
