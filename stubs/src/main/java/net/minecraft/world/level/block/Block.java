// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final String name;
    private final VoxelShape shape;
    private final FluidState fluid;
    private final BlockState defaultState;

    public Block(String name, VoxelShape shape, FluidState fluid, Map<Property<?>, Comparable<?>> defaults) {
        this.name = name;
        this.shape = shape;
        this.fluid = fluid;
        this.defaultState = new BlockState(this, defaults);
    }

    public String name() {
        return name;
    }

    public boolean isAir() {
        return this == Blocks.AIR;
    }

    public FluidState fluidState() {
        return fluid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * Returns one shape for every state, unlike the game, where a block's collision shape can
     * depend on its state, level and position.
     */
    public VoxelShape collisionShape(BlockState state) {
        return shape;
    }
}
