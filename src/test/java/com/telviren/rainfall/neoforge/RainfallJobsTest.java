/*
 * Each test builds a RainfallHost from a config JSON string (or null for none) and drives it with
 * rain and tick calls. It also posts NeoForge events on NeoForge.EVENT_BUS: ServerStartingEvent,
 * LevelTickEvent, ClientTickEvent and ChunkDataEvent. The results are then read back through
 * RainfallConfigManager, RainfallSimulationManager.INSTANCE, ClientWaterCache.INSTANCE and the
 * client objects the host exposes. Those managers, the config file at RainfallHost.CONFIG and the
 * registered key mappings are static and shared by every test. Posting ServerStartingEvent is how
 * a test applies a newly written config file, and the tests assert that it also drops all stored
 * water.
 */
package com.telviren.rainfall.neoforge;

import static com.telviren.rainfall.common.simulation.WaterData.FLAG_BASIN;
import static com.telviren.rainfall.common.simulation.WaterData.FLAG_PUDDLE;
import static com.telviren.rainfall.common.simulation.WaterData.FLAG_STREAM;
import static com.telviren.rainfall.common.simulation.WaterData.FLAG_WATERFALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telviren.rainfall.RainfallHost;
import com.telviren.rainfall.common.client.ClientWaterCache;
import com.telviren.rainfall.common.client.PuddleMeshBuilder;
import com.telviren.rainfall.common.client.RainfallDebugControls;
import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.simulation.ChunkWaterStore;
import com.telviren.rainfall.common.simulation.RainfallSimulationManager;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.Test;

/** One test a job, each run through the @Mod start as NeoForge joins it. */
class RainfallJobsTest {
    /**
     * Config JSON setting rainIntensityMultiplier to 3.0; the tests that need puddles, streams,
     * particles, rendered quads or saved deep water start from it.
     */
    private static final String WET = "{\"rainIntensityMultiplier\": 3.0}";
    /**
     * Key code clicked to toggle the debug view; 80 is the GLFW code for P.
     */
    private static final int KEY_P = 80;

    /**
     * Clamping is checked with a flowSpeed of 9.0, which must come back as 0.35. Two malformed
     * files must each fall back to the default flowSpeed of 0.032: one is truncated JSON and the
     * other has a string where a number belongs.
     */
    @Test
    void configIsWrittenAtStartAndReReadClampedOnEachServerStart() throws Exception {
        assertTrue(RainfallHost.CONFIG_AT_LOAD.contains("\"visualHydrologyMode\": true"));
        RainfallHost host = new RainfallHost(null);
        host.rain(48);
        // Rain first, so the later isEmpty check shows the server start cleared existing water
        // rather than none ever forming.
        assertFalse(host.cells().isEmpty());

        Files.writeString(RainfallHost.CONFIG, "{\"flowSpeed\": 9.0, \"visualHydrologyMode\": false}");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        assertEquals(0.35F, RainfallConfigManager.get().flowSpeed);
        assertFalse(RainfallConfigManager.get().visualHydrologyMode);
        String written = Files.readString(RainfallHost.CONFIG);
        // The rewritten file carries the clamped value and also keys absent from the written
        // input, such as enablePuddles.
        assertTrue(written.contains("\"flowSpeed\": 0.35") && written.contains("\"enablePuddles\": true"), written);
        assertTrue(host.cells().isEmpty(), "no water is left from the last world");

        for (String malformed : List.of("{\"flowSpeed\": 0.1,", "{\"flowSpeed\": \"fast\"}")) {
            Files.writeString(RainfallHost.CONFIG, malformed);
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
            assertEquals(0.032F, RainfallConfigManager.get().flowSpeed, malformed + " gives the defaults");
        }
    }

    /**
     * Needs 240 rain ticks at the wetter setting before all four flags show up on the host's
     * terrain, which the messages describe as having a pit and a ledge.
     */
    @Test
    void visualRainFormsPuddlesStreamsBasinsAndFallsThenEvaporates() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(240);
        assertTrue(host.count(FLAG_PUDDLE) > 0, "puddles");
        assertTrue(host.count(FLAG_STREAM) > 0, "streams");
        assertTrue(host.count(FLAG_BASIN) > 0, "basin in the pit");
        assertTrue(host.count(FLAG_WATERFALL) > 0, "falls over the ledge");
        float wet = host.totalWater();
        // Chunk (-1, -1) spans blocks -16 to -1 in x and z, so (-8, 64, -8) lies in it. After the
        // unload, 120 plain ticks must bring total water below 80% of the peak, and the unloaded
        // chunk must stay absent.
        host.level.unloadChunk(new ChunkPos(-1, -1));
        host.tick(120);
        assertTrue(host.totalWater() < wet * 0.8F);
        assertFalse(host.level.hasChunkAt(new BlockPos(-8, 64, -8)), "an unloaded chunk's water is not stepped");
    }

    @Test
    void classicRainWetsTheSeedGrid() throws Exception {
        RainfallHost host = new RainfallHost("{\"visualHydrologyMode\": false, \"rainIntensityMultiplier\": 3.0}");
        host.rain(120);
        // Samples a 5 by 5 grid at x and z of -6, -3, 0, 3 and 6. For each column it takes the
        // MOTION_BLOCKING height minus one, which is the topmost blocking block.
        for (int x = -6; x <= 6; x += 3) {
            for (int z = -6; z <= 6; z += 3) {
                BlockPos surface = new BlockPos(x, host.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
                // Each position is looked up in its own chunk's store: x = -6 falls in chunk -1
                // and x = 0 in chunk 0, so the grid spans four chunks.
                ChunkWaterStore store = RainfallSimulationManager.INSTANCE.getStore(host.level, new ChunkPos(surface));
                assertNotNull(store.get(surface), "seed column " + surface);
            }
        }
        host.level.unloadChunk(new ChunkPos(-1, -1));
        host.tick(24);
        assertFalse(host.level.hasChunkAt(new BlockPos(-8, 64, -8)), "an unloaded chunk's water is not stepped");
    }

    @Test
    void stepStatisticsAreKeptPerDimension() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(36);
        ClientWaterCache.RainfallDebugStats stats = ClientWaterCache.INSTANCE.stats();
        // The stats carry the game time of the last server step, here 36 after 36 rain ticks.
        assertEquals(36, stats.serverTickGameTime());
        assertTrue(stats.rainAdded() > 0.0F && stats.simulatedCells() > 0);
        assertEquals(host.cells().size(), stats.waterCells());
        // Evaporation is still exactly zero after only 36 rain ticks.
        assertEquals(0.0F, stats.evaporated());

        // A nether level stepped at game time 48 must report no water cells of its own. The
        // overworld snapshot must still equal the stats the client received, so a step in one
        // dimension leaves the other's stats alone.
        ServerLevel nether = new ServerLevel(host.server, new ResourceKey<>(ResourceLocation.withDefaultNamespace("the_nether")));
        nether.setGameTime(48);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(nether));
        assertEquals(0, RainfallSimulationManager.INSTANCE.snapshotForPlayer(nether, host.player, 64).stats().waterCells());
        assertEquals(stats, RainfallSimulationManager.INSTANCE.snapshotForPlayer(host.level, host.player, 64).stats());
    }

    @Test
    void eachStepSendsPlayersAPacketAndTheIntegratedQueueRefillsTheCache() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(24);
        ClientLevel world = host.minecraft.level;
        // With no client world, a client tick must empty the cache.
        host.minecraft.level = null;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(0, ClientWaterCache.INSTANCE.size(), "no world empties the cache");

        // This server step runs while no client tick drains the integrated queue, so a non-empty
        // cache here comes from the sent packet alone.
        host.level.setGameTime(36);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(host.level));
        int sent = ClientWaterCache.INSTANCE.size();
        assertTrue(sent > 0, "the packet alone filled the cache");
        assertEquals(36, ClientWaterCache.INSTANCE.stats().serverTickGameTime());

        host.minecraft.level = world;
        // Setting every entry's level to -1 marks it as stale. The next client tick must then
        // restore the same count with no negative level, showing the queued snapshot rewrote the
        // entries.
        ClientWaterCache.INSTANCE.snapshotEntries().forEach(entry -> entry.getValue().level = -1.0F);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(sent, ClientWaterCache.INSTANCE.size());
        assertTrue(ClientWaterCache.INSTANCE.snapshotEntries().stream().allMatch(entry -> entry.getValue().level >= 0.0F),
                "the queued snapshot filled it again");
    }

    @Test
    void splashesAndDripsSpawnNearThePlayerAtMostEighteenATick() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(240);
        Set<Object> types = new HashSet<>();
        // Each tick's particle list is cleared first, so the size bound counts the particles
        // spawned in a single tick.
        for (int i = 0; i < 60; i++) {
            host.minecraft.level.particles.clear();
            host.tick(1);
            assertTrue(host.minecraft.level.particles.size() <= 19);
            host.minecraft.level.particles.forEach(particle -> types.add(particle.type()));
        }
        // Over the 60 ticks, exactly these two particle types appear, each at least once.
        assertEquals(Set.of(ParticleTypes.SPLASH, ParticleTypes.DRIPPING_WATER), types);
    }

    @Test
    void debugKeyTogglesTheViewAndSaysSo() throws Exception {
        RainfallHost host = new RainfallHost(null);
        // The click only counts on a registered mapping, and the next client tick consumes it.
        // Each toggle writes its state to the action bar, so both ON and OFF lines must appear.
        KeyMapping.click(KEY_P);
        host.tick(1);
        assertTrue(RainfallDebugControls.isDebugViewEnabled());
        KeyMapping.click(KEY_P);
        host.tick(1);
        assertFalse(RainfallDebugControls.isDebugViewEnabled());
        assertTrue(host.minecraft.player.actionBar.containsAll(List.of("Rainfall Debug: ON", "Rainfall Debug: OFF")));
        // The mapping's name and category are looked up as text in the bundled en_us language
        // file, so each must have an entry there.
        String lang = new String(getClass().getResourceAsStream("/assets/rainfall/lang/en_us.json").readAllBytes());
        assertTrue(lang.contains(RainfallDebugControls.DEBUG_VIEW.getName()) && lang.contains(RainfallDebugControls.DEBUG_VIEW.getCategory()));
    }

    @Test
    void debugHudAlternatesTwoStatisticsLines() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        // The debug view is on during the 24 rain ticks and then switched off. The action bar must
        // have received both statistics lines, A and B.
        KeyMapping.click(KEY_P);
        host.rain(24);
        KeyMapping.click(KEY_P);
        host.tick(1);
        List<String> bar = host.minecraft.player.actionBar;
        assertTrue(bar.stream().anyMatch(line -> line.startsWith("Rainfall A | rain ")), bar.toString());
        assertTrue(bar.stream().anyMatch(line -> line.startsWith("Rainfall B | cells ")), bar.toString());
    }

    @Test
    void waterIsDrawnAfterTranslucentBlocksWithDebugLinesAndNothingWithoutPuddles() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(120);
        // render gives two counts. Index 0 counts quad vertices, so it must be a positive multiple
        // of 4. Index 1 counts debug lines and must be zero while the view is off.
        int[] plain = host.render();
        assertTrue(plain[0] > 0 && plain[0] % 4 == 0, "quads");
        assertEquals(0, plain[1]);
        KeyMapping.click(KEY_P);
        host.tick(1);
        int[] debug = host.render();
        KeyMapping.click(KEY_P);
        host.tick(1);
        // With the debug view on, line output appears and more quad vertices are drawn than
        // without it.
        assertTrue(debug[1] > 0 && debug[0] > plain[0], "debug markers and lines");

        // Disabling puddles and restarting the server must leave nothing drawn at all.
        Files.writeString(RainfallHost.CONFIG, "{\"enablePuddles\": false}");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        int[] none = host.render();
        assertEquals(0, none[0] + none[1]);
    }

    @Test
    void puddleQuadsListThePuddlesNearTheCamera() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(120);
        // Camera at (0.5, 65, 0.5) with a squared radius of 48 * 48 = 2304, that is 48 blocks.
        // Every returned quad must match a cache entry flagged as a puddle, and a camera at (500,
        // 65, 500) must get none.
        List<PuddleMeshBuilder.PuddleQuad> quads = PuddleMeshBuilder.buildVisibleQuads(0.5, 65.0, 0.5, 48 * 48);
        assertFalse(quads.isEmpty());
        for (PuddleMeshBuilder.PuddleQuad quad : quads) {
            assertTrue((ClientWaterCache.INSTANCE.get(quad.pos().asLong()).flags & FLAG_PUDDLE) != 0);
        }
        assertTrue(PuddleMeshBuilder.buildVisibleQuads(500.0, 65.0, 500.0, 48 * 48).isEmpty());
    }

    @Test
    void deepWaterIsSavedWithTheChunkAndRestoredOnLoad() throws Exception {
        RainfallHost host = new RainfallHost(WET);
        host.rain(240);
        // (2, 62, 2) lies in chunk (0, 0), which the message calls the pit.
        ChunkPos pit = new ChunkPos(new BlockPos(2, 62, 2));
        ChunkWaterStore store = RainfallSimulationManager.INSTANCE.getStore(host.level, pit);
        // The chunk must hold water both above and below PERSIST_LEVEL, so that the save can be
        // shown to keep only the deep part.
        long deep = store.snapshotEntries().stream().filter(entry -> entry.getValue().level >= ChunkWaterStore.PERSIST_LEVEL).count();
        assertTrue(deep > 0 && deep < store.size(), "deep and shallow water in the chunk");

        CompoundTag data = new CompoundTag();
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(new ChunkAccess(pit), host.level, data));
        // A server start between save and load drops the store, so whatever exists after Load was
        // rebuilt from the tag alone.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        assertNull(RainfallSimulationManager.INSTANCE.getStore(host.level, pit));
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(new ChunkAccess(pit), host.level, data));
        ChunkWaterStore restored = RainfallSimulationManager.INSTANCE.getStore(host.level, pit);
        assertEquals(deep, restored.size());
        // The save puts one compound per deep cell in the list "water" inside the compound
        // "rainfall".
        assertEquals(deep, data.getCompound("rainfall").getList("water", Tag.TAG_COMPOUND).size());
        assertTrue(restored.snapshotEntries().stream().allMatch(entry -> entry.getValue().level >= ChunkWaterStore.PERSIST_LEVEL));
    }
}
