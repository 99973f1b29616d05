/*
 * Drives the mod through a whole rain cycle without a running game. It builds a terraced world and
 * loads the mod's entry points through ModLoader. Each tick then posts the server level tick, the
 * client tick and one render event, in that order. Rain runs in two halves around a press of the
 * debug key, and a dry spell follows. After each phase, report prints the server cells, the last
 * step's stats, the client cache, particles, the action bar and the last frame's shapes. Finally
 * the chunk holding the most water is saved, restarted and loaded, with its cell count printed at
 * each stage.
 */
package com.telviren.rainfall.example;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telviren.rainfall.common.client.ClientWaterCache;
import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.simulation.ChunkWaterStore;
import com.telviren.rainfall.common.simulation.RainfallSimulationManager;
import com.telviren.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Plays the host's part on the stand-in: builds a small world, loads Rainfall as NeoForge does,
 * lets it rain and dry, then saves and reloads the wettest chunk. Arguments: rain ticks, dry ticks.
 */
public final class RainfallExample {
    /**
     * Chunks -5 to 4 are loaded on each axis, 100 in all, covering block x and z from -80 to 79.
     * buildWorld, report and saveAndReload all walk this same range.
     */
    private static final int CHUNK_RADIUS = 5;
    /**
     * Key code handed to KeyMapping.click halfway through the rain.
     */
    private static final int KEY_P = 80;

    private final MinecraftServer server = new MinecraftServer(false);
    private final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    private final ServerPlayer player = new ServerPlayer();
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Particle counts by type name. They are added after each tick call and cleared by report, so
     * each report covers every tick since the one before it.
     */
    private final Map<String, Integer> particles = new TreeMap<>();
    /**
     * Overwritten on every tick, so report prints the shapes of the final frame only.
     */
    private int quads;
    private int lines;

    public static void main(String[] args) throws Exception {
        // Missing arguments fall back to 1800 rain ticks and 240 dry ticks; a non-numeric argument
        // throws NumberFormatException.
        int rainTicks = args.length > 0 ? Integer.parseInt(args[0]) : 1800;
        int dryTicks = args.length > 1 ? Integer.parseInt(args[1]) : 240;
        new RainfallExample().run(rainTicks, dryTicks);
    }

    private void run(int rainTicks, int dryTicks) throws Exception {
        // The game directory must be set before ModLoader.load, because the mod's constructor
        // reads the config folder beneath it.
        FMLPaths.setGameDir(Path.of("run"));
        // The world and both players exist before the mod loads and before ServerStartingEvent
        // runs Rainfall.init again.
        buildWorld();
        ModLoader.load(Dist.CLIENT);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        System.out.println("== start");
        System.out.println("config " + FMLPaths.CONFIGDIR.get().resolve("rainfall.json") + ", mode "
                + (RainfallConfigManager.get().visualHydrologyMode ? "visual hydrology" : "classic"));

        level.setRaining(true);
        // An odd count still runs every tick: for 1801, the first half runs 900 ticks and the
        // second runs 901.
        tick(rainTicks / 2);
        KeyMapping.click(KEY_P);
        tick(rainTicks - rainTicks / 2);
        report("after " + rainTicks + " ticks of rain");

        level.setRaining(false);
        tick(dryTicks);
        report("after " + dryTicks + " dry ticks");

        saveAndReload();
    }

    /**
     * Flat ground at y 64 around the player; east of x 8 a slope steps down a block every four
     * columns to y 61, where a pond of water lies; a pit two blocks deep; a plateau three blocks
     * higher to the west, whose edge is a ledge; a row of bottom slabs; a temperate biome.
     */
    private void buildWorld() {
        level.setBiome(new Biome(0.7F, 0x3F76E4));
        for (int cx = -CHUNK_RADIUS; cx < CHUNK_RADIUS; cx++) {
            for (int cz = -CHUNK_RADIUS; cz < CHUNK_RADIUS; cz++) {
                level.loadChunk(new ChunkPos(cx, cz));
            }
        }
        int min = -CHUNK_RADIUS * 16;
        int max = CHUNK_RADIUS * 16 - 1;
        for (int x = min; x <= max; x++) {
            for (int z = min; z <= max; z++) {
                // The slope drops one block per four columns from x 8. Columns x 8 to 11 stay at
                // 64 and x 12 to 15 sit at 63. From x 20 on, the floor of 61 holds. Columns at x
                // -16 and below form the plateau at 67.
                int top = x >= 8 ? Math.max(61, 64 - (x - 8) / 4) : x <= -16 ? 67 : 64;
                boolean pond = x >= 20 && x <= 27 && Math.abs(z) <= 6;
                boolean pit = (x == -5 || x == -4) && (z == 4 || z == 5);
                // The pond and the pit override the terrain height. The pond keeps only its stone
                // floor at 58, and its water at 59 and 60 lies below the slope's 61.
                top = pond ? 58 : pit ? 62 : top;
                // Every column is solid stone from y 58 up to its top.
                for (int y = 58; y <= top; y++) {
                    set(x, y, z, Blocks.STONE.defaultBlockState());
                }
                if (pond) {
                    set(x, 59, z, Blocks.WATER.defaultBlockState());
                    set(x, 60, z, Blocks.WATER.defaultBlockState());
                }
            }
        }
        // Three bottom slabs sit at y 65, one block above the flat surface at 64.
        for (int x = 3; x <= 5; x++) {
            set(x, 65, -3, Blocks.STONE_SLAB.defaultBlockState());
        }
        player.setPos(0.5, 65.0, 0.5);
        level.addNewPlayer(player);
        minecraft.level = new ClientLevel(level.storage());
        minecraft.player = new LocalPlayer();
        minecraft.player.setPos(0.5, 65.0, 0.5);
    }

    private void set(int x, int y, int z, BlockState state) {
        level.setBlockAndUpdate(new BlockPos(x, y, z), state);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Game time advances before the server tick is posted, so RainfallNeoForge's sync
            // check sees the new time within the same iteration.
            level.setGameTime(level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            // The camera sits 1.6 blocks above the player's position at y 65.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    new PoseStack(), new Camera(new Vec3(0.5, 66.6, 0.5))));
            quads = count(RenderType.translucent(), 4);
            lines = count(RenderType.lines(), 2);
        }
        // A particle whose type is not a SimpleParticleType would throw ClassCastException here.
        for (Level.Particle particle : minecraft.level.particles) {
            particles.merge(((SimpleParticleType) particle.type()).name(), 1, Integer::sum);
        }
        // Clearing after counting keeps a later tick call from counting the same particle twice.
        minecraft.level.particles.clear();
    }

    /** The shapes of the frame just drawn; the recorded meshes are cleared for the next frame. */
    private static int count(RenderType type, int verticesPerShape) {
        int shapes = 0;
        for (MeshData mesh : type.drawn()) {
            // Integer division drops vertices that do not fill a whole shape; for example, 10
            // vertices at 4 per quad count as 2 quads.
            shapes += mesh.vertexCount() / verticesPerShape;
        }
        type.drawn().clear();
        return shapes;
    }

    private void report(String phase) {
        System.out.println("== " + phase);
        int cells = 0;
        float deepest = 0.0F;
        // One counter for each flag bit from 0 to 6.
        int[] flagged = new int[7];
        for (int cx = -CHUNK_RADIUS; cx < CHUNK_RADIUS; cx++) {
            for (int cz = -CHUNK_RADIUS; cz < CHUNK_RADIUS; cz++) {
                for (WaterData cell : cellsIn(new ChunkPos(cx, cz))) {
                    cells++;
                    deepest = Math.max(deepest, cell.level);
                    for (int bit = 0; bit < flagged.length; bit++) {
                        // A cell whose flags are 0b11 adds one to both the puddle and the stream
                        // counters.
                        flagged[bit] += (cell.flags >> bit) & 1;
                    }
                }
            }
        }
        System.out.printf("water cells %d (deepest %.2f): puddle %d, stream %d, drip %d, basin %d, waterfall %d, river feed %d%n",
                cells, deepest, flagged[0], flagged[1], flagged[2], flagged[3], flagged[5], flagged[6]);
        // These stats are read from the client cache, not from the server.
        ClientWaterCache.RainfallDebugStats stats = ClientWaterCache.INSTANCE.stats();
        System.out.printf("last step at %d: rain %.3f, flow %.3f, evaporated %.3f, simulated %d, water %d, streams %d, basins %d%n",
                stats.serverTickGameTime(), stats.rainAdded(), stats.flowMoved(), stats.evaporated(),
                stats.simulatedCells(), stats.waterCells(), stats.streamCells(), stats.basinCells());
        System.out.println("client cache " + ClientWaterCache.INSTANCE.size() + " cells");
        System.out.println("particles " + particles);
        particles.clear();
        List<String> bar = minecraft.player.actionBar;
        System.out.println("action bar " + bar.size() + " messages: "
                + bar.stream().filter(message -> message.startsWith("Rainfall Debug")).toList()
                + ", last " + bar.subList(Math.max(0, bar.size() - 2), bar.size()));
        System.out.println("last frame: " + quads + " quads, " + lines + " lines");
    }

    private void saveAndReload() {
        // The comparison is strict, so a chunk whose levels sum to zero is never picked. On a tie
        // the first chunk wins, in order of cx and then cz.
        ChunkPos wettest = null;
        float most = 0.0F;
        for (int cx = -CHUNK_RADIUS; cx < CHUNK_RADIUS; cx++) {
            for (int cz = -CHUNK_RADIUS; cz < CHUNK_RADIUS; cz++) {
                float water = 0.0F;
                for (WaterData cell : cellsIn(new ChunkPos(cx, cz))) {
                    water += cell.level;
                }
                if (water > most) {
                    most = water;
                    wettest = new ChunkPos(cx, cz);
                }
            }
        }
        System.out.println("== save, restart, load");
        if (wettest == null) {
            System.out.println("no water to save");
            return;
        }
        // A fresh ChunkAccess is enough here, because the mod's save and load handlers read only
        // its position.
        ChunkAccess chunk = new ChunkAccess(wettest);
        CompoundTag data = new CompoundTag();
        // RainfallNeoForge.onChunkSave writes the store's persistent data under the mod id key,
        // which the next line reads as rainfall.
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, level, data));
        System.out.println("chunk " + wettest.x() + "," + wettest.z() + ": "
                + cellsIn(wettest).size() + " cells, "
                + data.getCompound("rainfall").getList("water", Tag.TAG_COMPOUND).size() + " saved (level 0.65 or more)");
        // Posting ServerStartingEvent again runs Rainfall.init as a restart would; the count after
        // it shows what that leaves in the chunk.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        System.out.println("after restart: " + cellsIn(wettest).size() + " cells");
        // The saved tag is reused here. onChunkLoad acts only when the tag holds the mod id key.
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, level, data));
        System.out.println("after load: " + cellsIn(wettest).size() + " cells restored");
    }

    /** The water cells the server holds in a chunk, none when it has no store. */
    private List<WaterData> cellsIn(ChunkPos chunk) {
        // getStore returns null for a chunk with no store. getOrCreateStore is not used, so
        // reporting creates no stores.
        ChunkWaterStore store = RainfallSimulationManager.INSTANCE.getStore(level, chunk);
        // Both branches return unmodifiable lists.
        return store == null ? List.of() : store.snapshotEntries().stream().map(Long2ObjectMap.Entry::getValue).toList();
    }
}
