/*
 * Turns cached puddle cells near the camera into quad descriptions for rendering. Each call copies
 * the cache's entries, keeps only cells with FLAG_PUDDLE whose block centre lies within the
 * squared distance, and derives an inset, an opacity and a shared ripple phase from the water
 * level and the wall clock. An empty list is returned when puddles are turned off in the config.
 */
package com.telviren.rainfall.common.client;

import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class PuddleMeshBuilder {
    private static final float Y_OFFSET = 0.0125f;

    private PuddleMeshBuilder() {
    }

    public static List<PuddleQuad> buildVisibleQuads(double cameraX, double cameraY, double cameraZ, int maxSquaredDistance) {
        if (!RainfallConfigManager.get().enablePuddles) {
            return List.of();
        }

        List<PuddleQuad> quads = new ArrayList<>();
        // Advances every 80 ms, so the ripple phase below steps through 16 values and repeats
        // every 1.28 seconds; all quads in one call share it.
        long animationFrame = System.currentTimeMillis() / 80L;
        for (Long2ObjectMap.Entry<WaterData> entry : ClientWaterCache.INSTANCE.snapshotEntries()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            WaterData data = entry.getValue();
            // Only puddle cells are drawn here; other cells in the cache are skipped.
            if ((data.flags & WaterData.FLAG_PUDDLE) == 0) {
                continue;
            }

            double dx = pos.getX() + 0.5D - cameraX;
            double dy = pos.getY() + 0.5D - cameraY;
            double dz = pos.getZ() + 0.5D - cameraZ;
            // maxSquaredDistance is already squared; passing 32 * 32 keeps cells within 32 blocks
            // of the camera.
            if (dx * dx + dy * dy + dz * dz > maxSquaredDistance) {
                continue;
            }

            // Deeper water shrinks the inset and raises opacity: level 0.5 gives inset 0.15 and
            // alpha 0.49; level 1.0 gives inset 0.06 and alpha 0.80, and alpha stops at 0.82 from
            // about level 1.03.
            float inset = Math.max(0.06f, 0.24f - data.level * 0.18f);
            float alpha = Math.min(0.82f, 0.18f + data.level * 0.62f);
            float ripple = (animationFrame % 16L) / 16.0f;
            quads.add(new PuddleQuad(pos, inset, alpha, ripple, (data.flags & WaterData.FLAG_BASIN) != 0));
        }

        return quads;
    }

    public record PuddleQuad(BlockPos pos, float inset, float alpha, float ripple, boolean basin) {
        public float y() {
            // Sits just above the block's top face, and basin quads sit another 0.006 higher.
            return this.pos.getY() + 1.0f + Y_OFFSET + (this.basin ? 0.006f : 0.0f);
        }
    }
}
