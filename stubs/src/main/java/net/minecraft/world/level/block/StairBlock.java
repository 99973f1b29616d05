// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    public static final Property<Half> HALF = new Property<>("half");

    public StairBlock(String name) {
        // Collides as a full block, unlike Minecraft's stepped stairs.
        super(name, VoxelShape.BLOCK, FluidState.EMPTY, Map.of(HALF, Half.BOTTOM));
    }
}
