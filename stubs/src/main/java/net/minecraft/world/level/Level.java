// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A world of loaded chunks. The server's level and the client's read one Storage, as an integrated
 * server and its client see the same blocks, weather and time. Blocks can be set only in loaded
 * chunks.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    /**
     * Fixed seed, so every level draws the same numbers; Minecraft seeds each level's random
     * differently.
     */
    public final RandomSource random = RandomSource.create(42L);
    public final List<Particle> particles = new ArrayList<>();
    protected final Storage storage;

    protected Level(Storage storage) {
        this.storage = storage;
    }

    public BlockState getBlockState(BlockPos pos) {
        Chunk chunk = storage.chunkAt(pos.getX(), pos.getZ());
        // Outside build height this gives plain air, where Minecraft gives void air.
        int index = indexOf(pos);
        BlockState state = chunk == null || index < 0 ? null : chunk.blocks[index];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets a block in a loaded chunk and keeps both height columns up to date. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        Chunk chunk = storage.chunkAt(pos.getX(), pos.getZ());
        // Throws, where Minecraft returns false outside build height.
        if (chunk == null || indexOf(pos) < 0) {
            throw new IllegalStateException("Not in a loaded chunk: " + pos);
        }
        chunk.blocks[indexOf(pos)] = state;
        int column = (pos.getX() & 15) << 4 | pos.getZ() & 15;
        chunk.motionTop[column] = updatedHeight(chunk.motionTop[column], pos, state.blocksMotion() || !state.getFluidState().isEmpty(), true);
        chunk.solidTop[column] = updatedHeight(chunk.solidTop[column], pos, state.blocksMotion(), false);
        return true;
    }

    private int updatedHeight(int top, BlockPos pos, boolean counts, boolean fluidCounts) {
        if (counts) {
            return Math.max(top, pos.getY() + 1);
        }
        if (pos.getY() + 1 != top) {
            return top;
        }
        int y = pos.getY() - 1;
        for (BlockState below; y >= MIN_Y; y--) {
            below = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (below.blocksMotion() || fluidCounts && !below.getFluidState().isEmpty()) {
                break;
            }
        }
        return y + 1;
    }

    private static int indexOf(BlockPos pos) {
        int y = pos.getY() - MIN_Y;
        return y < 0 || y >= HEIGHT ? -1 : y << 8 | (pos.getX() & 15) << 4 | pos.getZ() & 15;
    }

    public void loadChunk(ChunkPos pos) {
        storage.chunks.computeIfAbsent(pos.toLong(), key -> new Chunk());
    }

    /** Unloads a chunk; its blocks are kept, and a server read loads it again. */
    public void unloadChunk(ChunkPos pos) {
        Chunk chunk = storage.chunks.remove(pos.toLong());
        if (chunk != null) {
            storage.unloaded.put(pos.toLong(), chunk);
        }
        storage.lastKey = Long.MIN_VALUE;
    }

    /** Loads a chunk that was unloaded, as the server does when one of its blocks is read. */
    protected void reloadChunkAt(BlockPos pos) {
        if (storage.unloaded.isEmpty()) {
            return;
        }
        long key = new ChunkPos(pos).toLong();
        Chunk chunk = storage.unloaded.remove(key);
        if (chunk != null) {
            storage.chunks.put(key, chunk);
            storage.lastKey = Long.MIN_VALUE;
        }
    }

    public boolean hasChunkAt(BlockPos pos) {
        return storage.chunkAt(pos.getX(), pos.getZ()) != null;
    }

    /** One above the highest block in the column that blocks motion or holds fluid. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Chunk chunk = storage.chunkAt(x, z);
        return chunk == null ? MIN_Y : chunk.motionTop[(x & 15) << 4 | z & 15];
    }

    /** True when no block above pos blocks motion. */
    public boolean canSeeSky(BlockPos pos) {
        Chunk chunk = storage.chunkAt(pos.getX(), pos.getZ());
        return chunk == null || pos.getY() >= chunk.solidTop[(pos.getX() & 15) << 4 | pos.getZ() & 15];
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // One biome for the whole world, whatever pos, unlike Minecraft.
        return Holder.direct(storage.biome);
    }

    public void setBiome(Biome biome) {
        storage.biome = biome;
    }

    public long getGameTime() {
        return storage.gameTime;
    }

    public void setGameTime(long gameTime) {
        storage.gameTime = gameTime;
    }

    public boolean isRaining() {
        return storage.raining;
    }

    public void setRaining(boolean raining) {
        storage.raining = raining;
    }

    /** Raining, open sky at the block, and a biome warm enough for rain rather than snow. */
    public boolean isRainingAt(BlockPos pos) {
        // Only base temperature counts; Minecraft also cools it with height and skips biomes
        // without precipitation.
        return isRaining() && canSeeSky(pos)
                && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY()
                && getBiome(pos).value().getBaseTemperature() >= 0.15F;
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(type, x, y, z));
    }

    public record Particle(ParticleOptions type, double x, double y, double z) {
    }

    public static final class Storage {
        private final Long2ObjectOpenHashMap<Chunk> chunks = new Long2ObjectOpenHashMap<>();
        private final Long2ObjectOpenHashMap<Chunk> unloaded = new Long2ObjectOpenHashMap<>();
        private Biome biome = new Biome(0.8F, 0x3F76E4);
        private long gameTime;
        private boolean raining;
        private long lastKey = Long.MIN_VALUE;
        private Chunk lastChunk;

        /** The loaded chunk holding the column, remembering the last one asked for. */
        private Chunk chunkAt(int x, int z) {
            long key = new ChunkPos(x >> 4, z >> 4).toLong();
            if (key != lastKey) {
                lastKey = key;
                lastChunk = chunks.get(key);
            }
            return lastChunk;
        }
    }

    private static final class Chunk {
        private final BlockState[] blocks = new BlockState[16 * 16 * HEIGHT];
        private final int[] motionTop = new int[256];
        private final int[] solidTop = new int[256];

        private Chunk() {
            Arrays.fill(motionTop, MIN_Y);
            Arrays.fill(solidTop, MIN_Y);
        }
    }
}
