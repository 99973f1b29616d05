// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A bottom slab fills the lower half of the block, a top slab the upper half, a double one all of it. */
public class SlabBlock extends Block {
    public static final Property<SlabType> TYPE = new Property<>("type");

    public SlabBlock(String name) {
        super(name, VoxelShape.BLOCK, FluidState.EMPTY, Map.of(TYPE, SlabType.BOTTOM));
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> new VoxelShape(0.0, 0.5);
            case TOP -> new VoxelShape(0.5, 1.0);
            case DOUBLE -> VoxelShape.BLOCK;
        };
    }
}
