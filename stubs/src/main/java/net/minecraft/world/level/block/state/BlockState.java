// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with property values; the shape is worked out once, so lookups stay cheap. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final VoxelShape shape;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
        this.shape = block.collisionShape(this);
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.isAir();
    }

    public FluidState getFluidState() {
        return block.fluidState();
    }

    public boolean blocksMotion() {
        return !shape.isEmpty();
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return shape;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("No property " + property.name() + " on " + block.name());
        }
        return (T) values.get(property);
    }

    /**
     * Adds a property the block lacks and builds a new state on each call, unlike the game, which
     * throws for an absent property and returns a shared state, so == between equal states fails
     * here.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }
}
