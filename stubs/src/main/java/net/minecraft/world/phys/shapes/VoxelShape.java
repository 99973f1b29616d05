// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** A collision box spanning the whole block across and minY..maxY up; empty when it has no height. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(0.0, 0.0);
    public static final VoxelShape BLOCK = new VoxelShape(0.0, 1.0);

    private final double minY;
    private final double maxY;

    public VoxelShape(double minY, double maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public boolean isEmpty() {
        return maxY <= minY;
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? 0.0 : axis == Direction.Axis.Y ? maxY : 1.0;
    }
}
