// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = new Block("air", VoxelShape.EMPTY, FluidState.EMPTY, Map.of());
    public static final Block STONE = new Block("stone", VoxelShape.BLOCK, FluidState.EMPTY, Map.of());
    public static final Block GRASS_BLOCK = new Block("grass_block", VoxelShape.BLOCK, FluidState.EMPTY, Map.of());
    public static final Block WATER = new Block("water", VoxelShape.EMPTY, FluidState.WATER, Map.of());
    public static final Block STONE_SLAB = new SlabBlock("stone_slab");
    public static final Block STONE_STAIRS = new StairBlock("stone_stairs");

    private Blocks() {
    }
}
