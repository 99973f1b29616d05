package com.telviren.rainfall;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telviren.rainfall.common.simulation.ChunkWaterStore;
import com.telviren.rainfall.common.simulation.RainfallSimulationManager;
import com.telviren.rainfall.common.simulation.WaterData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Plays the host for the tests: the mod is loaded once, as NeoForge loads it, and each world is
 * started with ServerStartingEvent, which re-reads the config and clears the simulation.
 */
public final class RainfallHost {
    /**
     * These are blocks, so the world spans chunks -4 to 3 on each axis.
     */
    public static final int RADIUS = 64;
    public static final Path CONFIG;
    /** rainfall.json as the mod's construction left it, before any world started. */
    public static final String CONFIG_AT_LOAD;

    static {
        try {
            // This must be set before ModLoader.load, since the mod's constructor reads the config
            // folder.
            FMLPaths.setGameDir(Path.of("target", "test-game"));
            CONFIG = FMLPaths.CONFIGDIR.get().resolve("rainfall.json");
            // The file is deleted first, so CONFIG_AT_LOAD shows only what construction writes. It
            // is null if construction writes nothing.
            Files.deleteIfExists(CONFIG);
            ModLoader.load(Dist.CLIENT);
            CONFIG_AT_LOAD = Files.exists(CONFIG) ? Files.readString(CONFIG) : null;
        } catch (Exception ex) {
            // A static initializer cannot throw checked exceptions, so they are wrapped.
            throw new ExceptionInInitializerError(ex);
        }
    }

    public final MinecraftServer server = new MinecraftServer(false);
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final ServerPlayer player = new ServerPlayer();
    public final Minecraft minecraft = Minecraft.getInstance();

    /**
     * Flat stone ground with its top at y 65, a pit two blocks deep at x 2..3, z 2..3, and a
     * plateau three blocks higher for x of 10 and more; the given config, or the defaults for null.
     */
    public RainfallHost(String configJson) throws Exception {
        level.setBiome(new Biome(0.7F, 0x3F76E4));
        for (int cx = -RADIUS / 16; cx < RADIUS / 16; cx++) {
            for (int cz = -RADIUS / 16; cz < RADIUS / 16; cz++) {
                level.loadChunk(new ChunkPos(cx, cz));
            }
        }
        for (int x = -RADIUS; x < RADIUS; x++) {
            for (int z = -RADIUS; z < RADIUS; z++) {
                boolean pit = x >= 2 && x <= 3 && z >= 2 && z <= 3;
                // The pit's top at 62 is two blocks below the ground's 64. The plateau's 67 is
                // three above.
                int top = pit ? 62 : x >= 10 ? 67 : 64;
                for (int y = 61; y <= top; y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                }
            }
        }
        player.setPos(0.5, 65.0, 0.5);
        level.addNewPlayer(player);
        // One client tick runs while the client has no level, as between worlds, before the new
        // client level is set.
        minecraft.level = null;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        minecraft.level = new ClientLevel(level.storage());
        minecraft.player = new LocalPlayer();
        minecraft.player.setPos(0.5, 65.0, 0.5);
        // This drops the previous test's file; with null, no file is left, so the world starts on
        // defaults.
        Files.deleteIfExists(CONFIG);
        if (configJson != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, configJson);
        }
        // This must come after the file is written, since this event re-reads the config.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        tick(1);
    }

    /** Runs game ticks: the server level's tick, then the client's. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The server tick runs first, then the client tick, then time advances, so both see
            // the same game time.
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            level.setGameTime(level.getGameTime() + 1);
        }
    }

    public void rain(int ticks) {
        level.setRaining(true);
        tick(ticks);
        // Rain is switched off afterward, so later ticks are dry.
        level.setRaining(false);
    }

    /** Draws one frame from the player's eyes; returns the vertices drawn as {quads, lines}. */
    public int[] render() {
        // The meshes are cleared first so only this frame is counted.
        RenderType.translucent().drawn().clear();
        RenderType.lines().drawn().clear();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), new Camera(new Vec3(0.5, 66.6, 0.5))));
        // These are vertex counts, not shapes: one quad is 4.
        return new int[] {vertices(RenderType.translucent()), vertices(RenderType.lines())};
    }

    private static int vertices(RenderType type) {
        return type.drawn().stream().mapToInt(MeshData::vertexCount).sum();
    }

    /** Every water cell the server holds in this world. */
    public List<WaterData> cells() {
        List<WaterData> cells = new ArrayList<>();
        for (int cx = -RADIUS / 16; cx < RADIUS / 16; cx++) {
            for (int cz = -RADIUS / 16; cz < RADIUS / 16; cz++) {
                ChunkWaterStore store = RainfallSimulationManager.INSTANCE.getStore(level, new ChunkPos(cx, cz));
                if (store != null) {
                    store.snapshotEntries().forEach(entry -> cells.add(entry.getValue()));
                }
            }
        }
        return cells;
    }

    public long count(int flag) {
        // This counts cells with any of the given bits set.
        return cells().stream().filter(cell -> (cell.flags & flag) != 0).count();
    }

    /** Saved chunk data as ChunkWaterStore writes it, holding one cell with only its position and level. */
    public static CompoundTag savedCell(BlockPos pos, float level) {
        CompoundTag cell = new CompoundTag();
        // Only position and level are written, with no target keys, so loading must supply the
        // no-target default.
        cell.putLong("pos", pos.asLong());
        cell.putFloat("level", level);
        ListTag water = new ListTag();
        water.add(cell);
        CompoundTag root = new CompoundTag();
        root.put("water", water);
        return root;
    }

    public float totalWater() {
        return (float) cells().stream().mapToDouble(cell -> cell.level).sum();
    }
}
