/*
 * Runs an in-memory simulation of rain water for each dimension. Each cell is a WaterData keyed by
 * packed block position inside a per-chunk ChunkWaterStore, and the stores are grouped by
 * dimension id. At every twelfth game tick serverTick seeds rain on surfaces near players that can
 * hold water and are rained on, then steps either the physical model (stepWater) or the visual
 * puddle-and-stream model (stepVisualWater), as chosen by config.visualHydrologyMode. Each step
 * first lets cells evaporate, pick a flow target and push water into deferred maps, then applies
 * those maps to the receiving cells, so water makes one hop per step. The results become debug
 * stats, are handed to the client cache on a non-dedicated server, and are packed per player by
 * snapshotForPlayer.
 */
package com.telviren.rainfall.common.simulation;

import com.telviren.rainfall.common.client.ClientWaterCache;
import com.telviren.rainfall.common.config.RainfallConfig;
import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.network.RainfallDeltaPacket;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RainfallSimulationManager {
    /**
     * Single shared instance. The constructor is private, so every dimension shares the maps
     * below, kept apart by dimension key.
     */
    public static final RainfallSimulationManager INSTANCE = new RainfallSimulationManager();

    /**
     * Steps run when the game time is a multiple of this, so at the standard 20 ticks per second
     * about every 0.6 s. Every decay rate below applies per step, not per tick.
     */
    public static final int SIMULATION_INTERVAL_TICKS = 12;
    /**
     * Random columns sampled per player per step in physical mode. Visual mode uses the next
     * constant instead.
     */
    private static final int RAIN_SAMPLES_PER_PLAYER = 20;
    private static final int VISUAL_RAIN_SAMPLES_PER_PLAYER = 18;
    /**
     * Side of the fixed grid seeded around each player in physical mode. Integer halving gives
     * offsets -2..2, a 5 by 5 grid of 25 columns spaced 3 blocks apart.
     */
    private static final int GUARANTEED_RAIN_COLUMNS_PER_AXIS = 5;
    /**
     * Random samples land within ±48 blocks on each axis, a 97 by 97 square centred on the player.
     */
    private static final int RAIN_SAMPLE_RADIUS = 48;
    /**
     * Only this many cells of one chunk store are processed per step (56 in visual mode). The rest
     * keep their values until a later step reaches them.
     */
    private static final int MAX_UPDATES_PER_CHUNK_STEP = 96;
    private static final int VISUAL_MAX_UPDATES_PER_CHUNK_STEP = 56;
    /**
     * Base rain per sampled column per step, scaled by the callers and by
     * config.rainIntensityMultiplier.
     */
    private static final float RAIN_GAIN_PER_STEP = 0.026F;
    private static final float PUDDLE_THRESHOLD = 0.15F;
    /**
     * A cell at or above this level counts as a stream contributor in streamContributors.
     */
    private static final float MATURE_PUDDLE_LEVEL = 0.23F;
    private static final float STREAM_INFLOW_THRESHOLD = 0.055F;
    private static final float STREAM_MIN_FLUX = 1.8F;
    /**
     * A drain target counts as nearby when its drop reaches this many blocks, or when it is flat
     * flow, a step down or a vanilla water sink.
     */
    private static final float NEARBY_DRAIN_DROP = 0.2F;
    /**
     * Deepest scan, in blocks below the source height, that findDropSurfaceBelow makes for a
     * landing surface.
     */
    private static final int MAX_DROP_SCAN_DEPTH = 16;
    /**
     * Cells that receive runoff in physical mode keep a path age of at least this many steps,
     * which makes stabilizeTarget hold on to their flow target.
     */
    private static final int PATH_LOCK_STEPS = 18;
    /**
     * Drop margin, in blocks, by which a new target must beat the kept one before stabilizeTarget
     * switches.
     */
    private static final float TARGET_SWITCH_DROP_ADVANTAGE = 0.16F;
    /**
     * Flat flow is still allowed when the target head sits up to 0.035 blocks above the source
     * head.
     */
    private static final float FLAT_FLOW_DROP_FLOOR = -0.035F;
    /**
     * Converts a water level in 0..1 into extra head height in blocks: a full cell adds 0.34 to
     * the surface top when heads are compared.
     */
    private static final float WATER_HEAD_SCALE = 0.34F;
    /**
     * Route search gets the Manhattan distance plus this many steps, never fewer than 4 and never
     * more than VISUAL_ROUTE_MAX_STEPS. A target more than 36 columns away by Manhattan distance
     * can therefore never be reached.
     */
    private static final int VISUAL_ROUTE_EXTRA_STEPS = 10;
    private static final int VISUAL_ROUTE_MAX_STEPS = 36;
    /**
     * Physical-mode search directions as {dx, dz} pairs: the four cardinal offsets, then the four
     * diagonals. Negative z is north.
     */
    private static final int[][] FLOW_OFFSETS = {
            {0, -1},
            {0, 1},
            {-1, 0},
            {1, 0},
            {-1, -1},
            {1, -1},
            {-1, 1},
            {1, 1}
    };
    /**
     * Same order as CARDINAL_FLOW_OFFSETS. Several scans rotate their start index through this
     * array to vary tie-breaking.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    private static final int[][] CARDINAL_FLOW_OFFSETS = {
            {0, -1},
            {0, 1},
            {-1, 0},
            {1, 0}
    };
    /**
     * Visual-mode search directions: the eight neighbours clockwise from north, then eight
     * knight's-move offsets whose angles fall between the cardinal and diagonal lines.
     */
    private static final int[][] VISUAL_FLOW_OFFSETS = {
            {0, -1},
            {1, -1},
            {1, 0},
            {1, 1},
            {0, 1},
            {-1, 1},
            {-1, 0},
            {-1, -1},
            {2, -1},
            {1, -2},
            {2, 1},
            {1, 2},
            {-2, 1},
            {-1, 2},
            {-2, -1},
            {-1, -2}
    };

    /**
     * Maps dimension id to chunk key to store. Chunk stores are added lazily by stores() and
     * storeFor(), and a dimension's map is emptied only by clear().
     */
    private final Map<String, Long2ObjectOpenHashMap<ChunkWaterStore>> storesByLevel = new HashMap<>();
    /**
     * Last debug stats per dimension. Each step replaces them, and snapshotForPlayer reads them
     * through statsFor.
     */
    private final Map<String, ClientWaterCache.RainfallDebugStats> statsByLevel = new HashMap<>();
    /**
     * Shared source for the random rain sample columns.
     */
    private final Random random = new Random();
    /**
     * Game time of the most recent step that ran; it is copied into the stats.
     */
    private long lastServerTickGameTime = Long.MIN_VALUE;

    private RainfallSimulationManager() {
    }

    /**
     * Drops every stored cell in all dimensions. The stats map is kept, so the last stats remain
     * until the next step overwrites them.
     */
    public void clear() {
        this.storesByLevel.clear();
    }

    /**
     * Runs one step only when the game time is a multiple of SIMULATION_INTERVAL_TICKS, e.g. at
     * time 24 but not at 25. Seeding happens only while the level reports rain, but the water step
     * runs at every interval, so water keeps flowing and evaporating after rain stops.
     */
    public void serverTick(ServerLevel level) {
        long gameTime = level.getGameTime();
        if (gameTime % SIMULATION_INTERVAL_TICKS != 0) {
            return;
        }

        // Config is read once per step, so a change applies from the next step onwards.
        RainfallConfig config = RainfallConfigManager.get();
        Long2ObjectOpenHashMap<ChunkWaterStore> stores = this.stores(level);
        // Counters are fresh each step, so the stats below describe this step only. The cell count
        // is the exception: it is the total after the step.
        StepCounters counters = new StepCounters();
        boolean raining = this.isRainfallActive(level);
        this.lastServerTickGameTime = gameTime;

        if (raining) {
            if (config.visualHydrologyMode) {
                this.seedVisualRainNearPlayers(level, stores, config, gameTime, counters);
            } else {
                this.seedRainNearPlayers(level, stores, config, gameTime, counters);
            }
        }

        if (config.visualHydrologyMode) {
            this.stepVisualWater(level, stores, config, gameTime, counters);
        } else {
            this.stepWater(level, stores, config, gameTime, counters);
        }

        ClientWaterCache.RainfallDebugStats stats = new ClientWaterCache.RainfallDebugStats(
                counters.rainAdded,
                counters.flowMoved,
                counters.evaporated,
                counters.simulatedCells,
                this.waterCellCount(stores),
                counters.streamCells,
                counters.basinCells,
                this.lastServerTickGameTime
        );
        // Stored before the client snapshot, so snapshotForPlayer reports the same numbers the
        // integrated client gets.
        this.statsByLevel.put(this.levelKey(level), stats);
        this.enqueueIntegratedClientSnapshot(level, stats);
    }

    /**
     * Returns null when no cell has ever been stored for that chunk in this dimension.
     */
    public ChunkWaterStore getStore(ServerLevel level, ChunkPos chunkPos) {
        return this.stores(level).get(chunkPos.toLong());
    }

    /**
     * Creates an empty store for the chunk on first use and keeps it for later steps.
     */
    public ChunkWaterStore getOrCreateStore(ServerLevel level, ChunkPos chunkPos) {
        return this.stores(level).computeIfAbsent(chunkPos.toLong(), key -> new ChunkWaterStore());
    }

    /**
     * Collects every stored cell whose block centre lies within radiusBlocks of the player, in
     * iteration order. Once RainfallDeltaPacket.MAX_ENTRIES entries are gathered it returns at
     * once, so cells past the cap are left out. The packet carries the dimension's last stats and
     * the current game time.
     */
    public RainfallDeltaPacket snapshotForPlayer(ServerLevel level, ServerPlayer player, int radiusBlocks) {
        int radiusSquared = radiusBlocks * radiusBlocks;
        List<RainfallDeltaPacket.Entry> entries = new ArrayList<>();
        for (ChunkWaterStore store : this.stores(level).values()) {
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                BlockPos pos = BlockPos.of(entry.getLongKey());
                // Squared distances are compared with radiusBlocks squared, e.g. 1024 for radius
                // 32, so no square root is taken per cell.
                if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > radiusSquared) {
                    continue;
                }
                WaterData data = entry.getValue();
                if (data == null) {
                    continue;
                }
                entries.add(this.packetEntry(pos, data));
                if (entries.size() >= RainfallDeltaPacket.MAX_ENTRIES) {
                    return new RainfallDeltaPacket(entries, this.statsFor(level), level.getGameTime());
                }
            }
        }
        return new RainfallDeltaPacket(entries, this.statsFor(level), level.getGameTime());
    }

    /**
     * For each player, seeds the fixed grid first, then RAIN_SAMPLES_PER_PLAYER random columns.
     * Players close together each seed their own area, so overlapping areas get rain from each of
     * them.
     */
    private void seedRainNearPlayers(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                     long gameTime, StepCounters counters) {
        List<ServerPlayer> players = level.players();
        for (ServerPlayer player : players) {
            BlockPos center = player.blockPosition();
            this.seedGuaranteedRainGrid(level, stores, config, gameTime, counters, center);
            for (int i = 0; i < RAIN_SAMPLES_PER_PLAYER; i++) {
                // nextInt(97) - 48 gives an offset from -48 to 48 inclusive.
                int x = center.getX() + this.random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
                int z = center.getZ() + this.random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
                counters.rainAdded += this.seedRainColumn(level, stores, config, gameTime, x, z, RAIN_GAIN_PER_STEP);
            }
        }
    }

    /**
     * Visual-mode seeding. It seeds a 3 by 3 grid at the puddle spacing with half the base gain
     * (0.013), plus VISUAL_RAIN_SAMPLES_PER_PLAYER random columns at 0.85 of it (0.0221).
     * seedVisualRainColumn redirects each sample towards an existing or anchored puddle, so rain
     * gathers into spaced puddles instead of wetting every column.
     */
    private void seedVisualRainNearPlayers(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                           long gameTime, StepCounters counters) {
        for (ServerPlayer player : level.players()) {
            BlockPos center = player.blockPosition();
            // Spacing is clamped to 4..6, so the grid reaches at most ±6 blocks around the player.
            int spacing = this.visualPuddleSpacing(config);

            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    counters.rainAdded += this.seedVisualRainColumn(level, stores, config, gameTime,
                            center.getX() + x * spacing,
                            center.getZ() + z * spacing,
                            RAIN_GAIN_PER_STEP * 0.5F);
                }
            }

            for (int i = 0; i < VISUAL_RAIN_SAMPLES_PER_PLAYER; i++) {
                int x = center.getX() + this.random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
                int z = center.getZ() + this.random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
                counters.rainAdded += this.seedVisualRainColumn(level, stores, config, gameTime, x, z, RAIN_GAIN_PER_STEP * 0.85F);
            }
        }
    }

    /**
     * Returns the amount added, or 0 when the sampled column has no surface that can hold water or
     * gets no rain there.
     */
    private float seedVisualRainColumn(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                       long gameTime, int x, int z, float baseAmount) {
        BlockPos surface = this.findRainSurface(level, x, z);
        if (surface == null || !this.canReceiveRain(level, surface)) {
            return 0.0F;
        }

        // The redirect target is checked for rain again. If it fails, the rain falls where it was
        // sampled.
        BlockPos target = this.findVisualRainTarget(level, stores, surface, config);
        if (target == null || !this.canReceiveRain(level, target)) {
            target = surface;
        }

        // A zero or negative product of the base amount and the two multipliers adds nothing.
        float rain = baseAmount * config.rainIntensityMultiplier * this.biomeRainMultiplier(level, target);
        if (rain <= 0.0F) {
            return 0.0F;
        }

        ChunkWaterStore store = this.storeFor(stores, target);
        store.add(target, rain, gameTime);
        WaterData data = store.get(target);
        if (data != null) {
            data.debugLastRain = Math.max(data.debugLastRain, rain);
            // Gives new puddles a visible area at once: level 0.1 gives at least 0.07. Rain alone
            // never raises the area past 0.16.
            data.surfaceArea = Math.max(data.surfaceArea, Math.min(0.16F, data.level * 0.7F));
            // A path age of 12 lets stabilizeTarget keep this cell's previous target for those
            // steps.
            data.pathAge = Math.max(data.pathAge, 12);
        }
        return rain;
    }

    /**
     * Seeds offsets -6, -3, 0, 3 and 6 on each axis around the player, each with 0.38 of the base
     * gain (about 0.0099). Ground near a player gets some rain even when every random sample
     * misses it.
     */
    private void seedGuaranteedRainGrid(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                        long gameTime, StepCounters counters, BlockPos center) {
        int half = GUARANTEED_RAIN_COLUMNS_PER_AXIS / 2;
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                counters.rainAdded += this.seedRainColumn(level, stores, config, gameTime,
                        center.getX() + x * 3,
                        center.getZ() + z * 3,
                        RAIN_GAIN_PER_STEP * 0.38F);
            }
        }
    }

    /**
     * Physical-mode rain lands on the sampled surface itself, with no redirect. Returns the amount
     * added, or 0 when the column cannot take rain.
     */
    private float seedRainColumn(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                 long gameTime, int x, int z, float baseAmount) {
        BlockPos surface = this.findRainSurface(level, x, z);
        if (surface == null || !this.canReceiveRain(level, surface)) {
            return 0.0F;
        }

        float rain = baseAmount * config.rainIntensityMultiplier * this.biomeRainMultiplier(level, surface);
        if (rain <= 0.0F) {
            return 0.0F;
        }

        ChunkWaterStore store = this.storeFor(stores, surface);
        store.add(surface, rain, gameTime);
        WaterData data = store.get(surface);
        if (data != null) {
            data.debugLastRain = Math.max(data.debugLastRain, rain);
        }
        return rain;
    }

    /**
     * Physical-mode step in two phases. First, each cell of each loaded chunk decays its stream
     * state, evaporates when not rained on, is removed at or below CLEANUP_LEVEL, picks a flow
     * target and, if a stream may form, sends part of its water into the deferred maps. Second,
     * the summed additions are applied, and each receiving cell's shape and flags are recomputed.
     */
    private void stepWater(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                           long gameTime, StepCounters counters) {
        // All maps are keyed by packed target position. additions and inflow sum the water sent,
        // inflowDrop keeps the largest drop, incomingFlux sums flux, and the velocity maps sum
        // direction times flow so a weighted mean direction can be taken later.
        Long2FloatOpenHashMap additions = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflow = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflowDrop = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingFlux = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityX = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityZ = new Long2FloatOpenHashMap();

        // Iterates over a copy of the chunk map taken before any cell is processed.
        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : new Long2ObjectOpenHashMap<>(stores).long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            int updated = 0;
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // Every visited entry counts towards the budget of 96, including entries skipped
                // for an unloaded chunk or a null value.
                if (++updated > MAX_UPDATES_PER_CHUNK_STEP) {
                    break;
                }
                long packedPos = entry.getLongKey();
                BlockPos pos = BlockPos.of(packedPos);
                // Cells of an unloaded chunk wait until it loads again, as reading its blocks would
                // load it.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                WaterData data = entry.getValue();
                // Null values are dropped from the store as they are met.
                if (data == null) {
                    store.remove(packedPos);
                    continue;
                }

                // Old values are saved before the reset and decay below overwrite them, because
                // the stream decisions read the old ones.
                float previousInflow = data.debugInflow;
                float previousFlux = data.streamFlux;
                float previousSurfaceArea = data.surfaceArea;
                long previousFlowTarget = data.flowTarget;
                int previousPathAge = data.pathAge;
                float previousStreamProgress = data.streamProgress;
                float previousVelocityX = data.velocityX;
                float previousVelocityZ = data.velocityZ;
                float previousCorridor = data.corridorStrength;
                float previousStreamWidth = data.streamWidth;
                // Flags are rebuilt from scratch each step. FLAG_STREAM marks a cell that flowed
                // out, FLAG_DRIP a lower edge or overflow, FLAG_POTENTIAL_STREAM a cell with a
                // target, and FLAG_RIVER_FEED a target in vanilla water.
                data.flags = 0;
                data.debugFlowTarget = Long.MIN_VALUE;
                data.debugDrop = 0.0F;
                data.debugInflow = 0.0F;
                this.updateTerrainResponse(level, pos, data, config);
                // Flux and corridor fade each step, and flux keeps at least 60% whatever
                // corridorPersistence is. For example, a persistence of 0.5 keeps 60% of the flux
                // but 50% of the corridor strength.
                data.streamFlux = previousFlux * Math.max(0.6F, config.corridorPersistence);
                data.corridorStrength = previousCorridor * config.corridorPersistence;
                // Cleared so that a cell finding no target this step ends with no stored target.
                // stabilizeTarget gets the old target through previousFlowTarget.
                data.flowTarget = Long.MIN_VALUE;
                data.pathAge = Math.max(0, previousPathAge - 1);
                data.streamProgress = Math.max(0.0F, previousStreamProgress - 0.035F);
                data.streamWidth = previousStreamWidth * 0.90F;
                data.velocityX = previousVelocityX * 0.90F;
                data.velocityZ = previousVelocityZ * 0.90F;
                data.debugLastRain *= 0.82F;
                counters.simulatedCells++;

                // Evaporation applies only when the level is not raining or this surface gets no
                // rain, e.g. under a roof. While it rains, an exposed cell loses no water to
                // evaporation.
                if (!this.isRainfallActive(level) || !this.canReceiveRain(level, pos)) {
                    float evaporation = this.evaporationFor(level, pos, config);
                    data.level = Math.max(0.0F, data.level - evaporation);
                    counters.evaporated += evaporation;
                }

                // Removal comes after evaporation and before the target search, so a cell that
                // dries out this step does no flow work.
                if (data.level <= ChunkWaterStore.CLEANUP_LEVEL) {
                    store.remove(packedPos);
                    continue;
                }

                // Returns up to two targets. The stabilized target sets the flags and the stored
                // target, while distributeRunoff below receives the full list.
                List<FlowTarget> targets = this.collectDrainTargets(level, stores, pos, data, config);
                FlowTarget target = this.strongestTarget(targets);
                target = this.stabilizeTarget(level, stores, pos, data, previousFlowTarget, previousPathAge, target, config);
                this.updateHydrologyShape(level, pos, data, previousSurfaceArea, config, target);

                if (target != null) {
                    data.flags |= WaterData.FLAG_POTENTIAL_STREAM;
                    data.debugFlowTarget = target.pos.asLong();
                    data.flowTarget = target.pos.asLong();
                    data.debugDrop = target.drop;
                    if (target.waterfall) {
                        data.flags |= WaterData.FLAG_WATERFALL;
                    }
                    if (target.sink) {
                        data.flags |= WaterData.FLAG_RIVER_FEED;
                    }
                }

                // Counts mature puddles here and on the four sides, plus credits for last step's
                // inflow and flux.
                int contributors = this.streamContributors(stores, pos, previousInflow, previousFlux);
                boolean hasNearbyDrain = target != null
                        && (target.drop >= NEARBY_DRAIN_DROP || target.flatFlow || target.waterfall || target.sink);
                boolean matureForStream = target != null
                        && (data.level >= data.spillLevel + 0.045F
                        || data.level >= config.flatFlowLevel
                        || previousInflow >= STREAM_INFLOW_THRESHOLD
                        || previousFlux >= config.streamStartFlux
                        || previousCorridor >= 0.22F);
                // All three must hold: a usable drain, enough water or flow history, and at least
                // config.streamFormationContributors contributors.
                boolean streamReady = hasNearbyDrain
                        && matureForStream
                        && contributors >= config.streamFormationContributors;

                if (!targets.isEmpty() && streamReady) {
                    // Example: 2 contributors, previous flux 1.0 and previous inflow 0.06 give
                    // max(2, 0.7 + 1.08) = 2.
                    float sourceFlux = Math.max(contributors, previousFlux * 0.7F + previousInflow * 18.0F);
                    float moved = this.distributeRunoff(data, targets, additions, inflow, inflowDrop,
                            incomingFlux, incomingVelocityX, incomingVelocityZ, config, sourceFlux);
                    // A move of 0.002 or less is not counted as a stream cell, though the water
                    // still moved.
                    if (moved > 0.002F) {
                        counters.flowMoved += moved;
                        counters.streamCells++;
                    }
                } else if (hasNearbyDrain && data.level >= 0.11F) {
                    // A cell that has a drain but is not ready for a stream is marked as dripping.
                    // Its stream progress falls by a further 0.06 on top of the usual 0.035.
                    data.flags |= WaterData.FLAG_DRIP;
                    data.streamProgress = Math.max(0.0F, data.streamProgress - 0.06F);
                }

                // Puddle, drip and basin flags are added after the flow decision, so they see the
                // level left after outflow.
                this.updateVisualFlags(level, pos, data, hasNearbyDrain);
                if ((data.flags & WaterData.FLAG_BASIN) != 0) {
                    counters.basinCells++;
                }
                data.lastUpdateTick = gameTime;
            }
        }

        // Second phase: each receiving cell gets the summed water, with the level capped at 1.0.
        for (Long2FloatMap.Entry entry : additions.long2FloatEntrySet()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            ChunkWaterStore target = this.storeFor(stores, pos);
            // A target with no cell yet gets one here; this is how runoff creates cells beside
            // existing ones.
            WaterData data = target.getOrCreate(pos, gameTime);
            float incoming = entry.getFloatValue();
            data.level = Math.min(1.0F, data.level + incoming);
            data.debugInflow = incoming;
            data.debugDrop = Math.max(data.debugDrop, inflowDrop.get(entry.getLongKey()));
            data.streamFlux = Math.max(data.streamFlux, incomingFlux.get(entry.getLongKey()));
            // Summed direction times flow, divided by total flow, gives the flow-weighted mean
            // direction. For example, 0.02 eastward plus 0.02 southward gives (0.5, 0.5). The
            // 0.001 floor avoids dividing by zero.
            float incomingDirX = incomingVelocityX.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            float incomingDirZ = incomingVelocityZ.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            data.velocityX = this.blendVectorComponent(data.velocityX, incomingDirX, 0.42F);
            data.velocityZ = this.blendVectorComponent(data.velocityZ, incomingDirZ, 0.42F);
            data.corridorStrength = Math.min(
                    1.0F,
                    Math.max(data.corridorStrength, incomingFlux.get(entry.getLongKey()) * 0.16F)
            );
            data.streamWidth = Math.max(data.streamWidth, this.streamWidthFor(data));
            // Example: an incoming 0.05 raises progress to at least 0.18 + 0.12 = 0.30.
            data.streamProgress = Math.min(1.0F, Math.max(data.streamProgress, 0.18F + incoming * 2.4F));
            // Receiving cells get a path age of at least PATH_LOCK_STEPS, capped at 96.
            data.pathAge = Math.min(96, Math.max(data.pathAge, PATH_LOCK_STEPS));
            data.surfaceArea = Math.min(1.0F, Math.max(data.surfaceArea, 0.16F + incoming * 0.75F));
            data.lastUpdateTick = gameTime;
            // A cell becomes a basin when it received at least 0.1 this step, is at least 0.6
            // full, or carries flux of at least STREAM_MIN_FLUX.
            if (inflow.get(entry.getLongKey()) >= 0.1F
                    || data.level >= 0.6F
                    || data.streamFlux >= STREAM_MIN_FLUX) {
                data.flags |= WaterData.FLAG_BASIN;
                counters.basinCells++;
            }
            // Terrain, drain and shape are recomputed for the receiving cell. Its current area is
            // passed as the previous area, so only the usual 5.5% approach towards the target area
            // applies.
            this.updateTerrainResponse(level, pos, data, config);
            FlowTarget drain = this.strongestTarget(this.collectDrainTargets(level, stores, pos, data, config));
            this.updateHydrologyShape(level, pos, data, data.surfaceArea, config, drain);
            this.updateVisualFlags(level, pos, data, false);
        }
    }

    /**
     * Visual-mode step with the same two phases as stepWater. Decay is gentler, each cell gets a
     * single route-checked target, and settled puddles also spread sideways. A target lost this
     * step can be restored from the last one while the stream still has progress or corridor
     * strength. applyVisualAdditions applies the deferred additions at the end.
     */
    private void stepVisualWater(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                 long gameTime, StepCounters counters) {
        Long2FloatOpenHashMap additions = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflow = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflowDrop = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingFlux = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityX = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityZ = new Long2FloatOpenHashMap();

        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : new Long2ObjectOpenHashMap<>(stores).long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            int updated = 0;
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // As in stepWater, every visited entry counts towards the limit of 56 per chunk,
                // whether its chunk is loaded or not.
                if (++updated > VISUAL_MAX_UPDATES_PER_CHUNK_STEP) {
                    break;
                }
                long packedPos = entry.getLongKey();
                BlockPos pos = BlockPos.of(packedPos);
                // Cells of an unloaded chunk wait until it loads again, as reading its blocks would
                // load it.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                WaterData data = entry.getValue();
                if (data == null) {
                    store.remove(packedPos);
                    continue;
                }

                float previousFlux = data.streamFlux;
                float previousInflow = data.debugInflow;
                float previousSurfaceArea = data.surfaceArea;
                float previousCorridor = data.corridorStrength;
                float previousStreamProgress = data.streamProgress;
                float previousStreamWidth = data.streamWidth;
                long previousFlowTarget = data.flowTarget;
                int previousPathAge = data.pathAge;

                data.flags = 0;
                data.debugFlowTarget = Long.MIN_VALUE;
                data.debugDrop = 0.0F;
                data.debugInflow = 0.0F;
                // Decay is slower than in physical mode: flux keeps at least 70% and the corridor
                // at least 82% per step.
                data.debugLastRain *= 0.84F;
                data.streamFlux = previousFlux * Math.max(0.7F, config.corridorPersistence);
                data.corridorStrength = previousCorridor * Math.max(0.82F, config.corridorPersistence);
                data.streamProgress = Math.max(0.0F, previousStreamProgress - 0.020F);
                data.streamWidth = previousStreamWidth * 0.94F;
                data.pathAge = Math.max(0, previousPathAge - 1);
                data.velocityX *= 0.94F;
                data.velocityZ *= 0.94F;
                data.flowTarget = Long.MIN_VALUE;
                this.updateTerrainResponse(level, pos, data, config);
                counters.simulatedCells++;

                if (!this.isRainfallActive(level) || !this.canReceiveRain(level, pos)) {
                    // Evaporation here is 70% of the physical rate, and the puddle area shrinks
                    // 1.4 times as fast as the level falls.
                    float evaporation = this.evaporationFor(level, pos, config) * 0.70F;
                    data.level = Math.max(0.0F, data.level - evaporation);
                    data.surfaceArea = Math.max(0.0F, data.surfaceArea - evaporation * 1.4F);
                    counters.evaporated += evaporation;
                }

                // All three must hold before removal, so a dry cell that still shows a puddle area
                // or an active stream stays until those fade too.
                if (data.level <= ChunkWaterStore.CLEANUP_LEVEL && data.surfaceArea < 0.04F && data.streamProgress <= 0.01F) {
                    store.remove(packedPos);
                    continue;
                }

                // Targets from collectVisualDrainTargets have all passed the route search. A
                // target kept by stabilizeTarget is re-evaluated by targetForPosition without one.
                FlowTarget target = this.strongestTarget(this.collectVisualDrainTargets(level, stores, pos, data, config));
                target = this.stabilizeTarget(level, stores, pos, data, previousFlowTarget, previousPathAge, target, config);
                if (target == null) {
                    // Used only when nothing was found and nothing was kept; restoreVisualTarget
                    // decides whether the old target still counts.
                    target = this.restoreVisualTarget(level, stores, pos, data, previousFlowTarget, previousStreamProgress, previousCorridor);
                }
                this.updateVisualHydrologyShape(level, stores, pos, data, previousSurfaceArea, config, target);

                if (target != null) {
                    data.flags |= WaterData.FLAG_POTENTIAL_STREAM;
                    data.debugFlowTarget = target.pos.asLong();
                    data.flowTarget = target.pos.asLong();
                    data.debugDrop = target.drop;
                    if (target.waterfall) {
                        data.flags |= WaterData.FLAG_WATERFALL;
                    }
                    if (target.sink) {
                        data.flags |= WaterData.FLAG_RIVER_FEED;
                    }
                }

                // A puddle counts as large at half coverage with at least PUDDLE_THRESHOLD of
                // water.
                boolean largePuddle = data.surfaceArea >= 0.50F && data.level >= PUDDLE_THRESHOLD;
                boolean enoughWaterForStream = target != null
                        && (largePuddle
                        || data.level >= config.flatFlowLevel
                        || previousFlux >= config.streamStartFlux
                        || previousInflow >= STREAM_INFLOW_THRESHOLD
                        || data.corridorStrength >= 0.25F);

                if (enoughWaterForStream) {
                    // Example: previous flux 2, inflow 0.05 and area 0.4 give 1.64 + 0.7 + 0.6 =
                    // 2.94. The floor keeps the value at 1 or more.
                    float sourceFlux = Math.max(1.0F, previousFlux * 0.82F + previousInflow * 14.0F + data.surfaceArea * 1.5F);
                    float moved = this.distributeVisualRunoff(data, target, additions, inflow, inflowDrop,
                            incomingFlux, incomingVelocityX, incomingVelocityZ, config, sourceFlux);
                    if (moved > 0.0015F) {
                        counters.flowMoved += moved;
                        counters.streamCells++;
                    }
                } else if (target != null && data.level >= 0.09F && target.waterfall) {
                    // A cell that cannot form a stream but sits above a step-down target with at
                    // least 0.09 water is shown as dripping.
                    data.flags |= WaterData.FLAG_DRIP;
                }

                // Spreading runs after runoff and reads FLAG_STREAM. A cell that flowed out this
                // step therefore does not also spread.
                this.spreadVisualPuddle(level, stores, pos, data, additions, inflow, incomingFlux, gameTime);
                // Passing target != null lets updateVisualModeFlags add FLAG_DRIP when a lower
                // edge is beside this cell.
                this.updateVisualModeFlags(level, pos, data, target != null);
                if ((data.flags & WaterData.FLAG_BASIN) != 0) {
                    counters.basinCells++;
                }
                data.lastUpdateTick = gameTime;
            }
        }

        // Runs only after every chunk has been processed, as in stepWater.
        this.applyVisualAdditions(level, stores, config, additions, inflow, inflowDrop, incomingFlux,
                incomingVelocityX, incomingVelocityZ, gameTime, counters);
    }

    /**
     * Picks where a visual raindrop lands. An existing puddle within max(3, spacing/2 + 1) columns
     * wins. Otherwise it uses an anchor near the centre of the spacing-grid cell that holds the
     * sample, and failing that, the sampled surface itself.
     */
    private BlockPos findVisualRainTarget(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                          BlockPos surface, RainfallConfig config) {
        int spacing = this.visualPuddleSpacing(config);
        BlockPos nearby = this.nearestVisualPuddle(stores, surface, Math.max(3, spacing / 2 + 1));
        if (nearby != null) {
            return nearby;
        }

        // Fall back to a jittered anchor point on a coarse grid so rain collects into spaced puddles
        int cellX = Math.floorDiv(surface.getX(), spacing);
        // floorDiv keeps negative coordinates in the right cell. With spacing 5, x = -1 lies in
        // cell -1, whose centre is -5 + 2 = -3.
        int cellZ = Math.floorDiv(surface.getZ(), spacing);
        // The offset comes from the sampled position, so samples within one cell can pick
        // different anchors. Each axis is offset by up to ±1 with spacing 4 or 5, and ±2 with
        // spacing 6.
        int offsetX = Math.round(this.signedNoise(surface, 101) * Math.max(1, spacing / 3));
        int offsetZ = Math.round(this.signedNoise(surface, 149) * Math.max(1, spacing / 3));
        BlockPos anchor = this.findRainSurface(
                level,
                cellX * spacing + spacing / 2 + offsetX,
                cellZ * spacing + spacing / 2 + offsetZ
        );
        // The anchor is used only if it has a surface that can hold water and gets rain.
        if (anchor != null && this.canReceiveRain(level, anchor)) {
            return anchor;
        }
        return surface;
    }

    /**
     * Returns the closest cell by Manhattan distance with level at least 0.06 that is not flowing
     * out (FLAG_STREAM). On a tie, the first found in scan order wins.
     */
    private BlockPos nearestVisualPuddle(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos center, int radius) {
        // Example: radius 3 scans 49 columns, each looking up to four heights in the stores alone,
        // without reading blocks.
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos candidate = this.findKnownSurfaceNear(stores, center.offset(x, 0, z));
                if (candidate == null) {
                    continue;
                }
                WaterData data = this.waterData(stores, candidate);
                if (data == null || data.level < 0.06F || (data.flags & WaterData.FLAG_STREAM) != 0) {
                    continue;
                }
                int distance = Math.abs(x) + Math.abs(z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Looks from one block up to two down for a position that already has a stored cell. It reads
     * only the stores, so it needs no loaded chunk.
     */
    private BlockPos findKnownSurfaceNear(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos origin) {
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (this.waterData(stores, candidate) != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Visual drain search. Along each of the 16 directions it walks from 2 columns out to
     * maxDistance, and at each column takes the first of a vanilla water sink, a drop over an
     * edge, or a nearby surface. Every kept candidate has passed the route search. Only the best
     * one is returned, or the best two once streamFlux reaches 5.
     */
    private List<FlowTarget> collectVisualDrainTargets(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                                       BlockPos pos, WaterData data, RainfallConfig config) {
        double currentHead = this.surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE;
        List<FlowTarget> targets = new ArrayList<>(10);
        // The config radius is clamped to 6..24 columns.
        int maxDistance = Math.max(6, Math.min(24, config.visualStreamSearchRadius));

        for (int[] offset : VISUAL_FLOW_OFFSETS) {
            for (int step = 2; step <= maxDistance; step++) {
                BlockPos candidateColumn = pos.offset(offset[0] * step, 0, offset[1] * step);
                int dx = candidateColumn.getX() - pos.getX();
                int dz = candidateColumn.getZ() - pos.getZ();
                float distanceCost = this.gridDistance(dx, dz);
                // Far steps along knight offsets are skipped. With maxDistance 12, a (2, -1) step
                // costs 2.42, so only steps 2 to 4 stay in range.
                if (distanceCost > maxDistance) {
                    continue;
                }

                float dirX = dx / distanceCost;
                float dirZ = dz / distanceCost;
                // Alignment rewards directions along the current velocity, and curve rewards those
                // along the micro slope. Both are dot products floored at 0.
                float alignment = Math.max(0.0F, data.velocityX * dirX + data.velocityZ * dirZ);
                float curve = Math.max(0.0F, data.microSlopeX * dirX + data.microSlopeZ * dirZ);
                // Longer reaches and stronger corridors are favoured: step 4 with no corridor
                // gives 0.72 + 0.18 = 0.90, and the cap is 1.67.
                float distancePreference = 0.72F + Math.min(0.95F, step * 0.045F + data.corridorStrength * 0.55F);
                BlockPos waterSink = this.findVanillaWaterSinkNear(level, candidateColumn);
                // A column with a fluid from one above to three below is considered only as a
                // sink. The continue skips the other checks even when the sink is rejected.
                if (waterSink != null) {
                    float drop = (float) (currentHead - waterSink.getY());
                    if (drop > -0.03F && this.isVisualPathClear(level, pos, waterSink)) {
                        float weight = (0.16F + Math.max(0.0F, drop)) * distancePreference * (1.80F + alignment + curve);
                        // Sink capacity is at least 0.12. flatFlow is set when the drop to the
                        // sink is under 0.05.
                        targets.add(new FlowTarget(waterSink, drop, weight, Math.max(0.12F, data.level),
                                true, drop < 0.05F, this.isStepDown(level, pos, waterSink), true,
                                dirX, dirZ, distanceCost));
                    }
                    continue;
                }

                // A drop target is a surface below an open block at the source's height, e.g.
                // ground one block lower in the next column.
                BlockPos dropSurface = this.findDropSurfaceBelow(level, pos, candidateColumn);
                if (dropSurface != null) {
                    float drop = (float) (currentHead - this.surfaceTop(level, dropSurface));
                    if (drop > 0.02F && this.isVisualPathClear(level, pos, dropSurface)) {
                        // Capacity falls as the target fills and never goes below 0.08.
                        float storageCapacity = Math.max(0.08F, 1.0F - this.virtualWaterLevel(stores, dropSurface));
                        float weight = (drop + 0.18F) * storageCapacity * distancePreference
                                * (1.35F + alignment + curve);
                        targets.add(new FlowTarget(dropSurface, drop, weight, storageCapacity, false, false,
                                true, false, dirX, dirZ, distanceCost));
                    }
                    continue;
                }

                BlockPos surface = this.findSolidSurfaceNear(level, candidateColumn);
                if (surface == null) {
                    continue;
                }

                float targetWaterLevel = this.virtualWaterLevel(stores, surface);
                double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
                float physicalDrop = (float) (currentHead - targetHead);
                float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                // Joining an existing puddle more than 3 blocks away is allowed even without a
                // drop.
                boolean joinsPuddle = targetWaterLevel >= 0.14F && distanceCost > 3.0F;
                boolean flatFlow = physicalDrop > -0.055F
                        && effectiveDrop > -0.010F
                        && data.level >= 0.14F
                        && step >= 3;
                // Candidates that fall 0.025 or less, with no flat flow and no puddle joining, are
                // dropped before the costlier route search runs.
                if (physicalDrop <= 0.025F && !flatFlow && !joinsPuddle) {
                    continue;
                }
                if (!this.isVisualPathClear(level, pos, surface)) {
                    continue;
                }

                float storageCapacity = Math.max(0.06F, 1.0F - targetWaterLevel);
                float convergence = joinsPuddle ? 1.70F + Math.min(0.60F, targetWaterLevel) : 1.0F;
                float basin = 1.0F + this.localDepressionScore(level, surface) * 0.35F;
                // The drop term, floored at 0.015, is divided by 0.55 of the distance once that
                // exceeds 1; distance 4, for example, divides by 2.2. It is then scaled by
                // capacity, puddle convergence, local depression, reach preference and direction.
                float weight = Math.max(0.015F, effectiveDrop + 0.055F) / Math.max(1.0F, distanceCost * 0.55F)
                        * storageCapacity * convergence * basin * distancePreference
                        * (1.0F + alignment * 0.55F + curve * 0.45F);
                targets.add(new FlowTarget(surface, physicalDrop, weight, storageCapacity, false, flatFlow,
                        this.isStepDown(level, pos, surface), false, dirX, dirZ, distanceCost));
            }
        }

        return this.selectStrongTargets(targets, data.streamFlux >= 5.0F ? 2 : 1);
    }

    /**
     * Rebuilds last step's target while the stream still has momentum. It needs a stored target,
     * progress above 0.035 or corridor above 0.10, a loaded chunk and a clear route. A target
     * column with no surface nearby falls back to a vanilla water sink there.
     */
    private FlowTarget restoreVisualTarget(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                           BlockPos pos, WaterData data, long previousFlowTarget,
                                           float previousStreamProgress, float previousCorridor) {
        if (previousFlowTarget == Long.MIN_VALUE || (previousStreamProgress <= 0.035F && previousCorridor <= 0.10F)) {
            return null;
        }

        BlockPos targetPos = BlockPos.of(previousFlowTarget);
        if (!level.hasChunkAt(targetPos) || !this.isVisualPathClear(level, pos, targetPos)) {
            return null;
        }

        BlockPos surface = this.findSolidSurfaceNear(level, targetPos);
        boolean sink = false;
        boolean waterBody = false;
        if (surface == null) {
            BlockPos waterSink = this.findVanillaWaterSinkNear(level, targetPos);
            if (waterSink == null) {
                return null;
            }
            surface = waterSink;
            sink = true;
            waterBody = true;
        }

        int dx = surface.getX() - pos.getX();
        int dz = surface.getZ() - pos.getZ();
        // gridDistance is at least 1, so a target in the same column gives direction (0, 0) rather
        // than a division by zero.
        float distance = this.gridDistance(dx, dz);
        float dirX = dx / distance;
        float dirZ = dz / distance;
        float targetWaterLevel = this.virtualWaterLevel(stores, surface);
        // A sink's head is its block Y. Any other target's head is its surface top plus its water
        // head.
        float drop = (float) ((this.surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE)
                - (sink ? surface.getY() : this.surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE));
        float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
        // The weight is at least 0.05, built from the old corridor, the old progress and any
        // positive drop.
        float weight = Math.max(0.05F, previousCorridor + previousStreamProgress + Math.max(0.0F, drop));
        return new FlowTarget(surface, drop, weight, capacity, sink, drop < 0.05F,
                this.isStepDown(level, pos, surface), waterBody, dirX, dirZ, distance);
    }

    private boolean isVisualPathClear(ServerLevel level, BlockPos source, BlockPos target) {
        return this.findVisualFlowRoute(level, source, target) != null;
    }

    // Greedy step-by-step walk over open surfaces towards the target; null when no route is found
    private List<BlockPos> findVisualFlowRoute(ServerLevel level, BlockPos source, BlockPos target) {
        // Fails at once when either end lies in an unloaded chunk or the source is not an open
        // surface.
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target) || !this.isOpenVisualFlowSurface(level, source)) {
            return null;
        }

        BlockPos targetSurface = this.normalizeVisualRouteTarget(level, source, target);
        if (targetSurface == null) {
            return null;
        }

        int manhattan = Math.abs(targetSurface.getX() - source.getX()) + Math.abs(targetSurface.getZ() - source.getZ());
        // Example: Manhattan 5 gives 15 steps and Manhattan 30 gives 36. A target 40 columns away
        // also gets 36 steps and cannot be reached, since each step moves one column.
        int maxSteps = Math.min(VISUAL_ROUTE_MAX_STEPS, Math.max(4, manhattan + VISUAL_ROUTE_EXTRA_STEPS));
        List<BlockPos> path = new ArrayList<>(Math.min(maxSteps + 1, VISUAL_ROUTE_MAX_STEPS + 1));
        // Visited columns are not entered again, except the target column, which keeps the greedy
        // walk from looping.
        Set<Long> visited = new HashSet<>();
        BlockPos current = source;
        path.add(current);
        visited.add(current.asLong());

        for (int step = 0; step < maxSteps; step++) {
            if (current.getX() == targetSurface.getX() && current.getZ() == targetSurface.getZ()) {
                return path;
            }

            BlockPos best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            // The start direction is rotated by a hash of both ends and the step number, so equal
            // scores break differently from step to step and from route to route.
            int dirOffset = Math.floorMod((int) (source.asLong() ^ targetSurface.asLong() ^ step * 31L),
                    HORIZONTAL.length);
            for (int i = 0; i < HORIZONTAL.length; i++) {
                Direction direction = HORIZONTAL[(i + dirOffset) % HORIZONTAL.length];
                BlockPos column = current.relative(direction);
                BlockPos candidate = this.visualRouteSurfaceAt(level, current, column, targetSurface);
                if (candidate == null) {
                    continue;
                }

                boolean targetColumn = candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ();
                if ((targetColumn || !visited.contains(candidate.asLong()))
                        && this.canTraverseVisualStep(level, source, current, candidate, targetSurface)) {
                    double currentTop = this.surfaceTop(level, current);
                    double candidateTop = this.surfaceTop(level, candidate);
                    int remaining = Math.abs(candidate.getX() - targetSurface.getX())
                            + Math.abs(candidate.getZ() - targetSurface.getZ());
                    double uphill = Math.max(0.0D, candidateTop - currentTop);
                    double downhill = Math.max(0.0D, currentTop - candidateTop);
                    double sourceRise = Math.max(0.0D, candidateTop - this.surfaceTop(level, source));
                    double curve = this.signedNoise(candidate, 211 + step * 17) * 0.42D;
                    // Lower is better. The score is the remaining Manhattan distance, plus 5 per
                    // block climbed from the current column and 4 per block above the source,
                    // minus up to 0.55 for going down, plus noise of ±0.42 that bends the route.
                    double score = remaining + uphill * 5.0D + sourceRise * 4.0D
                            - Math.min(0.55D, downhill * 0.28D) + curve;
                    if (targetColumn) {
                        // Reaching the target column is favoured by 1.25.
                        score -= 1.25D;
                    }
                    if (score < bestScore) {
                        bestScore = score;
                        best = targetColumn ? targetSurface : candidate;
                    }
                }
            }

            // A dead end with no allowed neighbour fails the whole route; the walk never
            // backtracks.
            if (best == null) {
                return null;
            }

            current = best;
            path.add(current);
            visited.add(current.asLong());
        }

        // Running out of steps before reaching the target column also fails.
        return current.getX() == targetSurface.getX() && current.getZ() == targetSurface.getZ() ? path : null;
    }

    /**
     * Resolves where a route must end. A fluid block is accepted if it is open to the sky above.
     * Otherwise it takes an open surface near the target, then an open drop surface below the
     * source height, and returns null if none exists.
     */
    private BlockPos normalizeVisualRouteTarget(ServerLevel level, BlockPos source, BlockPos target) {
        if (!level.getBlockState(target).getFluidState().isEmpty()) {
            return this.isOpenVisualWaterTarget(level, target) ? target : null;
        }

        BlockPos surface = this.findSolidSurfaceNear(level, target);
        if (surface != null && this.isOpenVisualFlowSurface(level, surface)) {
            return surface;
        }

        BlockPos drop = this.findDropSurfaceBelow(level, source, target);
        return drop != null && this.isOpenVisualFlowSurface(level, drop) ? drop : null;
    }

    /**
     * The target column always yields targetSurface, whatever its height. Any other column takes
     * its highest open surface from one above to three below, then a drop surface.
     */
    private BlockPos visualRouteSurfaceAt(ServerLevel level, BlockPos current, BlockPos column, BlockPos targetSurface) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        if (column.getX() == targetSurface.getX() && column.getZ() == targetSurface.getZ()) {
            return targetSurface;
        }

        for (int dy = 1; dy >= -3; dy--) {
            BlockPos candidate = column.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (this.isOpenVisualFlowSurface(level, candidate)) {
                return candidate.immutable();
            }
        }

        BlockPos drop = this.findDropSurfaceBelow(level, current, column);
        return drop != null && this.isOpenVisualFlowSurface(level, drop) ? drop : null;
    }

    /**
     * Rises are limited per step, to 0.26 above the current top, and overall, to 0.34 above the
     * source top. For example, moving from a full block onto a bottom slab one block higher raises
     * the top by 0.5, so the step is refused. The target column is exempt from both limits.
     */
    private boolean canTraverseVisualStep(ServerLevel level, BlockPos source, BlockPos current, BlockPos candidate,
                                          BlockPos targetSurface) {
        if (candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ()) {
            return true;
        }
        double currentTop = this.surfaceTop(level, current);
        double candidateTop = this.surfaceTop(level, candidate);
        if (candidateTop > currentTop + 0.26D) {
            return false;
        }
        if (candidateTop > this.surfaceTop(level, source) + 0.34D) {
            return false;
        }
        return true;
    }

    /**
     * Open means a fluid block with open sky above, or a block that can hold virtual water with a
     * fluid-free, collision-free block above that sees the sky.
     */
    private boolean isOpenVisualFlowSurface(ServerLevel level, BlockPos surface) {
        if (!level.hasChunkAt(surface)) {
            return false;
        }

        BlockState state = level.getBlockState(surface);
        if (!state.getFluidState().isEmpty()) {
            return this.isOpenVisualWaterTarget(level, surface);
        }

        if (!this.canHoldVirtualWater(level, surface)) {
            return false;
        }

        BlockPos above = surface.above();
        if (!level.hasChunkAt(above)) {
            return false;
        }

        BlockState aboveState = level.getBlockState(above);
        return aboveState.getFluidState().isEmpty()
                && aboveState.getCollisionShape(level, above).isEmpty()
                && level.canSeeSky(above);
    }

    /**
     * Only the block above is checked; the fluid block itself is not tested here.
     */
    private boolean isOpenVisualWaterTarget(ServerLevel level, BlockPos waterPos) {
        BlockPos above = waterPos.above();
        return level.hasChunkAt(above)
                && level.getBlockState(above).getCollisionShape(level, above).isEmpty()
                && level.canSeeSky(above);
    }

    /**
     * Sets basin capacity and spill level, then moves surfaceArea towards a target area at the
     * configured growth rate. Example: level 0.2 with spill 0.15 aims for 0.2 / 0.25 = 0.8. A weak
     * drained cell scales that to 0.56. Without a drain, at rate 0.02, an area of 0.2 grows to
     * 0.212 this step.
     */
    private void updateVisualHydrologyShape(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                            BlockPos pos, WaterData data, float previousSurfaceArea, RainfallConfig config,
                                            FlowTarget drain) {
        BasinMetrics basin = this.basinMetrics(level, pos, config.maxVisualWaterHeight);
        data.basinCapacity = basin.capacity;
        // Clamped to at least 0.10 and at most puddleSpillLevel. If puddleSpillLevel is below
        // 0.10, the result is 0.10.
        data.spillLevel = Math.max(0.10F, Math.min(config.puddleSpillLevel, basin.spillLevel));
        boolean blocked = !this.hasVisualSpreadRoom(level, stores, pos);
        float targetArea = Math.min(1.0F, data.level / Math.max(0.18F, data.spillLevel + 0.10F));
        if (drain != null && data.level < config.flatFlowLevel && data.corridorStrength < 0.20F) {
            targetArea *= 0.70F;
        }
        // A cell with no open, level and dry enough neighbour is capped at 0.72 area and grows at
        // 45% of the usual rate.
        if (blocked) {
            targetArea = Math.min(targetArea, 0.72F);
        }

        float baseGrowth = this.visualPuddleGrowthRate(config);
        float growthRate = blocked ? baseGrowth * 0.45F : baseGrowth;
        data.surfaceArea = Math.max(0.03F, Math.min(
                1.0F,
                previousSurfaceArea + (targetArea - previousSurfaceArea) * growthRate
        ));
        if (basin.capacity >= 0.20F && data.level >= 0.12F) {
            data.flags |= WaterData.FLAG_BASIN;
        }
    }

    /**
     * Sends part of the cell's water to one target. Example: level 0.4, spill 0.15 and no corridor
     * keep back 0.16, leaving 0.24. 22% of that, 0.0528, is the budget if the speed term is
     * larger, and a capacity of at least 0.06 lets all of it flow. Water sent to a sink leaves the
     * cell and is added nowhere.
     */
    private float distributeVisualRunoff(WaterData data, FlowTarget target, Long2FloatOpenHashMap additions,
                                         Long2FloatOpenHashMap inflow, Long2FloatOpenHashMap inflowDrop,
                                         Long2FloatOpenHashMap incomingFlux, Long2FloatOpenHashMap incomingVelocityX,
                                         Long2FloatOpenHashMap incomingVelocityZ, RainfallConfig config, float sourceFlux) {
        // Water kept back in the cell, clamped to 0.11..0.24; a strong corridor keeps slightly
        // less.
        float retained = Math.max(0.11F, Math.min(0.24F, data.spillLevel + 0.010F - data.corridorStrength * 0.045F));
        float available = Math.max(0.0F, data.level - retained);
        float streamBudget = Math.min(available * 0.22F,
                config.flowSpeed * (0.32F + Math.min(1.10F, target.weight * 0.95F + data.corridorStrength * 0.45F)));
        if (streamBudget <= 0.001F) {
            return 0.0F;
        }

        float flow = Math.min(streamBudget, Math.max(0.025F, target.capacity));
        data.level = Math.max(0.0F, data.level - flow);
        data.flags |= WaterData.FLAG_STREAM;
        if (target.waterfall) {
            data.flags |= WaterData.FLAG_WATERFALL;
        }
        if (target.sink) {
            data.flags |= WaterData.FLAG_RIVER_FEED;
        }

        data.streamFlux = Math.max(data.streamFlux, sourceFlux);
        data.velocityX = this.blendVectorComponent(data.velocityX, target.dirX, 0.22F);
        data.velocityZ = this.blendVectorComponent(data.velocityZ, target.dirZ, 0.22F);
        // Example: a source flux of 2 raises corridor strength to at least 0.42.
        data.corridorStrength = Math.min(1.0F, Math.max(data.corridorStrength, 0.28F + sourceFlux * 0.07F));
        data.streamWidth = Math.max(data.streamWidth, this.streamWidthFor(data));
        data.streamProgress = Math.min(1.0F, data.streamProgress + 0.055F + Math.min(0.075F, flow * 0.65F));
        // Path age grows by 10 per outflow, capped at 160, which keeps the target locked in
        // stabilizeTarget.
        data.pathAge = Math.min(160, data.pathAge + 10);

        if (!target.sink) {
            long packedTarget = target.pos.asLong();
            additions.addTo(packedTarget, flow);
            inflow.addTo(packedTarget, flow);
            inflowDrop.put(packedTarget, Math.max(inflowDrop.get(packedTarget), target.drop));
            incomingFlux.addTo(packedTarget, Math.max(1.0F, sourceFlux * 0.82F));
            incomingVelocityX.addTo(packedTarget, target.dirX * flow);
            incomingVelocityZ.addTo(packedTarget, target.dirZ * flow);
        }
        return flow;
    }

    /**
     * Moves a small amount of a settled puddle to one level cardinal neighbour, preferring
     * neighbours that already hold some water so puddles merge. A cell does not spread if it
     * flowed out this step, holds less than 0.12, or covers less than 0.34.
     */
    private void spreadVisualPuddle(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos,
                                    WaterData data, Long2FloatOpenHashMap additions, Long2FloatOpenHashMap inflow,
                                    Long2FloatOpenHashMap incomingFlux, long gameTime) {
        if ((data.flags & WaterData.FLAG_STREAM) != 0
                || data.level < 0.12F
                || data.surfaceArea < 0.34F) {
            return;
        }

        // The start direction changes with position and with each step, so ties between equal
        // neighbours go different ways over time.
        int directionIndex = Math.floorMod((int) (pos.asLong() + gameTime / SIMULATION_INTERVAL_TICKS), HORIZONTAL.length);
        BlockPos bestSurface = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < HORIZONTAL.length; i++) {
            Direction direction = HORIZONTAL[(directionIndex + i) % HORIZONTAL.length];
            BlockPos neighborColumn = pos.relative(direction);
            BlockPos surface = this.findSolidSurfaceNear(level, neighborColumn);
            // A neighbour must be an open surface within one block of height.
            if (surface == null || !this.isOpenVisualFlowSurface(level, surface) || Math.abs(surface.getY() - pos.getY()) > 1) {
                continue;
            }

            float neighborWater = this.virtualWaterLevel(stores, surface);
            // A neighbour above 0.32 is skipped, so spreading never adds to a full cell.
            if (neighborWater > 0.32F) {
                continue;
            }
            float topDiff = (float) Math.abs(this.surfaceTop(level, surface) - this.surfaceTop(level, pos));
            if (topDiff > 0.20F) {
                continue;
            }

            // Only neighbours holding more than 0.035 get the merge bonus of 1.25 plus their
            // level. Dry neighbours score on area, flatness and noise alone.
            float mergeBoost = neighborWater > 0.035F ? 1.25F + neighborWater : 0.0F;
            float score = mergeBoost + data.surfaceArea * 0.35F - topDiff * 2.0F
                    + this.signedNoise(surface, 283) * 0.18F;
            if (score > bestScore) {
                bestScore = score;
                bestSurface = surface;
            }
        }

        if (bestSurface == null) {
            return;
        }

        // Example: level 0.3 with area 0.5 gives 0.3 × 0.0525 = 0.01575. The amount never exceeds
        // 0.02, and amounts of 0.002 or less are skipped.
        float spread = Math.min(0.020F, data.level * (0.035F + data.surfaceArea * 0.035F));
        if (spread <= 0.002F) {
            return;
        }

        data.level = Math.max(0.0F, data.level - spread * 0.28F);
        additions.addTo(bestSurface.asLong(), spread);
        inflow.addTo(bestSurface.asLong(), spread);
        incomingFlux.addTo(bestSurface.asLong(), Math.max(0.25F, data.streamFlux * 0.20F));
    }

    /**
     * Second phase of stepVisualWater. It adds the deferred water to each target, creating cells
     * as needed, and recomputes terrain, drain, shape and flags. Each receiving cell runs a full
     * visual drain search, so every candidate there costs a route search.
     */
    private void applyVisualAdditions(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
                                      Long2FloatOpenHashMap additions, Long2FloatOpenHashMap inflow,
                                      Long2FloatOpenHashMap inflowDrop, Long2FloatOpenHashMap incomingFlux,
                                      Long2FloatOpenHashMap incomingVelocityX, Long2FloatOpenHashMap incomingVelocityZ,
                                      long gameTime, StepCounters counters) {
        for (Long2FloatMap.Entry entry : additions.long2FloatEntrySet()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            ChunkWaterStore target = this.storeFor(stores, pos);
            WaterData data = target.getOrCreate(pos, gameTime);
            float incoming = entry.getFloatValue();
            data.level = Math.min(1.0F, data.level + incoming);
            data.debugInflow = incoming;
            data.debugDrop = Math.max(data.debugDrop, inflowDrop.get(entry.getLongKey()));
            data.streamFlux = Math.max(data.streamFlux, incomingFlux.get(entry.getLongKey()));
            float incomingDirX = incomingVelocityX.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            float incomingDirZ = incomingVelocityZ.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            data.velocityX = this.blendVectorComponent(data.velocityX, incomingDirX, 0.36F);
            data.velocityZ = this.blendVectorComponent(data.velocityZ, incomingDirZ, 0.36F);
            // Example: an incoming flux of 3 lifts corridor strength to at least 0.42.
            data.corridorStrength = Math.min(1.0F,
                    Math.max(data.corridorStrength, incomingFlux.get(entry.getLongKey()) * 0.14F));
            data.streamProgress = Math.min(1.0F, Math.max(data.streamProgress, 0.16F + incoming * 1.9F));
            data.streamWidth = Math.max(data.streamWidth, this.streamWidthFor(data));
            data.surfaceArea = Math.min(1.0F, Math.max(data.surfaceArea, 0.12F + incoming * 0.9F));
            // Receiving cells get a path age of at least 24, capped at 160.
            data.pathAge = Math.min(160, Math.max(data.pathAge, 24));
            this.updateTerrainResponse(level, pos, data, config);
            this.updateVisualHydrologyShape(level, stores, pos, data, data.surfaceArea, config,
                    this.strongestTarget(this.collectVisualDrainTargets(level, stores, pos, data, config)));
            // hasDrain is false here, so a cell filled in this phase never gets FLAG_DRIP from
            // this call.
            this.updateVisualModeFlags(level, pos, data, false);
            if ((data.flags & WaterData.FLAG_BASIN) != 0) {
                counters.basinCells++;
            }
            data.lastUpdateTick = gameTime;
        }
    }

    /**
     * Flags set here are FLAG_PUDDLE for a visible puddle, FLAG_BASIN for a basin, and FLAG_DRIP
     * for a drained cell above a lower edge. Flags set earlier in the step are kept.
     */
    private void updateVisualModeFlags(ServerLevel level, BlockPos pos, WaterData data, boolean hasDrain) {
        if (data.level >= 0.09F && data.surfaceArea >= 0.14F) {
            data.flags |= WaterData.FLAG_PUDDLE;
        }
        // The basin thresholds here, 0.16 water and 0.20 capacity, are lower than those in the
        // physical-mode updateVisualFlags.
        if (data.level >= 0.16F && data.basinCapacity >= 0.20F) {
            data.flags |= WaterData.FLAG_BASIN;
        }
        if (hasDrain && data.level >= 0.1F && this.hasLowerEdge(level, pos)) {
            data.flags |= WaterData.FLAG_DRIP;
        }
    }

    /**
     * True as soon as one cardinal neighbour is an open surface holding at most 0.24, with its top
     * within 0.16 of this cell's top.
     */
    private boolean hasVisualSpreadRoom(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        for (Direction direction : HORIZONTAL) {
            BlockPos surface = this.findSolidSurfaceNear(level, pos.relative(direction));
            if (surface == null
                    || !this.isOpenVisualFlowSurface(level, surface)
                    || this.virtualWaterLevel(stores, surface) > 0.24F) {
                continue;
            }
            if (Math.abs(this.surfaceTop(level, surface) - this.surfaceTop(level, pos)) <= 0.16D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Physical-mode shape update. A drained cell shrinks towards min(0.22, max(0.05, level ×
     * 0.45)). An undrained cell aims for the larger of 98.5% of its area and its level over spill
     * plus 0.08. The area moves 5.5% of the way each step, so an area of 0.5 on a drained cell at
     * level 0.2 aims for 0.09 and becomes 0.477.
     */
    private void updateHydrologyShape(ServerLevel level, BlockPos pos, WaterData data, float previousSurfaceArea,
                                      RainfallConfig config, FlowTarget drain) {
        BasinMetrics basin = this.basinMetrics(level, pos, config.maxVisualWaterHeight);
        data.basinCapacity = basin.capacity;
        data.spillLevel = Math.max(0.08F, Math.min(config.puddleSpillLevel, basin.spillLevel));

        // Uses the same nearby-drain test as stepWater.
        boolean hasDrain = drain != null && (drain.drop >= NEARBY_DRAIN_DROP || drain.flatFlow || drain.waterfall || drain.sink);
        float targetArea;
        if (hasDrain) {
            targetArea = Math.min(0.22F, Math.max(0.05F, data.level * 0.45F));
        } else {
            targetArea = Math.min(1.0F, Math.max(previousSurfaceArea * 0.985F, data.level / Math.max(0.18F, data.spillLevel + 0.08F)));
        }

        data.surfaceArea = Math.max(0.03F, Math.min(1.0F,
                previousSurfaceArea + (targetArea - previousSurfaceArea) * 0.055F));
        if (basin.capacity >= 0.18F && data.level >= 0.08F) {
            data.flags |= WaterData.FLAG_BASIN;
        }
    }

    /**
     * Puddles are flagged only without a nearby drain. Drips need 0.18 water and a neighbour more
     * than 0.25 lower. Basins need capacity 0.24 plus enough water, inflow or flux.
     */
    private void updateVisualFlags(ServerLevel level, BlockPos pos, WaterData data, boolean hasNearbyDrain) {
        if (!hasNearbyDrain && data.level >= PUDDLE_THRESHOLD && data.surfaceArea >= 0.18F) {
            data.flags |= WaterData.FLAG_PUDDLE;
        }
        if (data.level >= 0.18F && this.hasLowerEdge(level, pos)) {
            data.flags |= WaterData.FLAG_DRIP;
        }
        if (data.basinCapacity >= 0.24F && (data.level >= 0.20F || data.debugInflow >= 0.045F
                || data.streamFlux >= STREAM_MIN_FLUX)) {
            data.flags |= WaterData.FLAG_BASIN;
        }
    }

    /**
     * Scales the base rate by the biome's base temperature: 1.35 times above 0.80 and 0.55 times
     * below 0.15. For example, a rate of 0.01 evaporates 0.0135 per step in a hot biome.
     */
    private float evaporationFor(ServerLevel level, BlockPos pos, RainfallConfig config) {
        float temperature = level.getBiome(pos).value().getBaseTemperature();
        float temperatureMultiplier = temperature > 0.80F ? 1.35F : (temperature < 0.15F ? 0.55F : 1.0F);
        return config.evaporationRate * temperatureMultiplier;
    }

    /**
     * Config spacing is clamped to 4..6 blocks.
     */
    private int visualPuddleSpacing(RainfallConfig config) {
        return Math.max(4, Math.min(6, config.visualPuddleSpacing));
    }

    /**
     * Config growth is clamped to 0.014..0.030 of the remaining gap per step.
     */
    private float visualPuddleGrowthRate(RainfallConfig config) {
        return Math.max(0.014F, Math.min(0.030F, config.visualPuddleGrowthRate));
    }

    private boolean isRainfallActive(ServerLevel level) {
        return level.isRaining();
    }

    /**
     * Asks about the block above the surface, where rain would fall, since the surface block
     * itself is solid.
     */
    private boolean canReceiveRain(ServerLevel level, BlockPos surface) {
        return level.isRainingAt(surface.above());
    }

    private float biomeRainMultiplier(ServerLevel level, BlockPos surface) {
        return 1.0F;
    }

    /**
     * A neighbour whose surface lies more than two blocks down is not found by
     * findSolidSurfaceNear, so it does not count as a lower edge.
     */
    private boolean hasLowerEdge(ServerLevel level, BlockPos pos) {
        double current = this.surfaceTop(level, pos);
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            BlockPos target = this.findSolidSurfaceNear(level, neighbor);
            if (target != null && current - this.surfaceTop(level, target) > 0.25D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the budget across targets by weight, capping each share by the target's capacity and
     * the cell's remaining level. Example: weights 0.3 and 0.1 with a budget of 0.04 give shares
     * of 0.03 and 0.01. Shares of 0.0015 or less are skipped.
     */
    private float distributeRunoff(WaterData data, List<FlowTarget> targets, Long2FloatOpenHashMap additions,
                                   Long2FloatOpenHashMap inflow, Long2FloatOpenHashMap inflowDrop,
                                   Long2FloatOpenHashMap incomingFlux, Long2FloatOpenHashMap incomingVelocityX,
                                   Long2FloatOpenHashMap incomingVelocityZ, RainfallConfig config, float sourceFlux) {
        float totalWeight = 0.0F;
        for (FlowTarget target : targets) {
            totalWeight += target.weight;
        }
        if (totalWeight <= 0.0F) {
            return 0.0F;
        }

        // Water kept in the cell, clamped to 0.10..0.28 and reduced slightly by a strong corridor.
        float retainedSurfaceFilm = Math.max(0.10F, Math.min(0.28F, data.spillLevel + 0.025F - data.corridorStrength * 0.035F));
        float available = Math.max(0.0F, data.level - retainedSurfaceFilm);
        // At most 30% of the water above the retained film moves per step, and at most flowSpeed
        // times up to 1.45.
        float flowBudget = Math.min(available * 0.30F, config.flowSpeed * Math.min(1.45F, 0.16F + totalWeight * 0.42F + data.corridorStrength * 0.30F));
        float moved = 0.0F;
        for (FlowTarget target : targets) {
            float share = flowBudget * (target.weight / totalWeight);
            float flow = Math.min(share, Math.max(0.0F, target.capacity));
            if (flow <= 0.0015F || data.level <= 0.0F) {
                continue;
            }

            flow = Math.min(flow, data.level);
            data.level -= flow;
            data.flags |= WaterData.FLAG_STREAM;
            data.streamFlux = Math.max(data.streamFlux, sourceFlux);
            if (target.waterfall) {
                data.flags |= WaterData.FLAG_WATERFALL;
            }
            if (target.sink) {
                data.flags |= WaterData.FLAG_RIVER_FEED;
            }
            // Larger flows turn the cell's velocity harder, with a blend of 0.18 plus up to 0.20.
            data.velocityX = this.blendVectorComponent(data.velocityX, target.dirX, 0.18F + Math.min(0.20F, flow * 1.2F));
            data.velocityZ = this.blendVectorComponent(data.velocityZ, target.dirZ, 0.18F + Math.min(0.20F, flow * 1.2F));
            data.corridorStrength = Math.min(1.0F, Math.max(data.corridorStrength, 0.22F + sourceFlux * 0.08F));
            data.streamWidth = Math.max(data.streamWidth, this.streamWidthFor(data));
            data.streamProgress = Math.min(1.0F, data.streamProgress + 0.080F + Math.min(0.12F, flow * 0.85F));
            data.pathAge = Math.min(96, data.pathAge + 3);
            if (!target.sink) {
                long packedTarget = target.pos.asLong();
                additions.addTo(packedTarget, flow);
                inflow.addTo(packedTarget, flow);
                inflowDrop.put(packedTarget, Math.max(inflowDrop.get(packedTarget), target.drop));
                // The flux passed on is proportional to this target's part of the budget, at least
                // 1. For example, source flux 4 with a 0.03 share of 0.04 passes 3.
                incomingFlux.addTo(packedTarget, Math.max(1.0F, sourceFlux * (flow / Math.max(0.001F, flowBudget))));
                incomingVelocityX.addTo(packedTarget, target.dirX * flow);
                incomingVelocityZ.addTo(packedTarget, target.dirZ * flow);
            }
            moved += flow;
        }
        return moved;
    }

    /**
     * Example: this cell and one neighbour at 0.23 or more, previous inflow 0.06 and previous flux
     * 7 give 1 + 1 + 1 + min(3, round(3.5)) = 6.
     */
    private int streamContributors(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, float previousInflow, float previousFlux) {
        int contributors = this.virtualWaterLevel(stores, pos) >= MATURE_PUDDLE_LEVEL ? 1 : 0;
        for (int[] offset : CARDINAL_FLOW_OFFSETS) {
            BlockPos neighbor = pos.offset(offset[0], 0, offset[1]);
            if (this.virtualWaterLevel(stores, neighbor) >= MATURE_PUDDLE_LEVEL) {
                contributors++;
            }
        }
        if (previousInflow >= STREAM_INFLOW_THRESHOLD) {
            contributors++;
        }
        if (previousFlux >= STREAM_MIN_FLUX) {
            contributors += Math.min(3, Math.max(1, Math.round(previousFlux / 2.0F)));
        }
        return contributors;
    }

    // Keeps the previous flow target unless the new candidate is clearly better, so streams don't flicker
    private FlowTarget stabilizeTarget(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos,
                                       WaterData data, long previousTarget, int previousPathAge, FlowTarget candidate,
                                       RainfallConfig config) {
        // With no stored target, or with its path age used up, the new candidate is taken as is.
        if (previousTarget == Long.MIN_VALUE || previousPathAge <= 0) {
            return candidate;
        }

        BlockPos previousPos = BlockPos.of(previousTarget);
        // The old target is re-evaluated from current terrain and water, and it is dropped if it
        // has no surface or no longer falls enough.
        FlowTarget oldTarget = this.targetForPosition(level, stores, pos, previousPos, data, config);
        if (oldTarget == null) {
            return candidate;
        }
        if (candidate == null) {
            return oldTarget;
        }

        if (candidate.pos.asLong() == previousTarget) {
            return candidate;
        }

        // Both conditions must hold to switch. For example, an old drop of 0.3 and weight of 0.2
        // need a candidate with a drop above 0.46 and a weight above 0.295.
        boolean muchBetterDrop = candidate.drop > oldTarget.drop + TARGET_SWITCH_DROP_ADVANTAGE;
        boolean muchBetterWeight = candidate.weight > oldTarget.weight * 1.35F + 0.025F;
        return (muchBetterDrop && muchBetterWeight) ? candidate : oldTarget;
    }

    /**
     * Rebuilds a flow target for a given position, considering only solid and drop surfaces and
     * using Manhattan distance and a simpler weight than the collectors. Returns null when there
     * is no surface, or when the head difference is at most 0.04 and flat flow does not apply.
     */
    private FlowTarget targetForPosition(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                         BlockPos source, BlockPos target, WaterData data, RainfallConfig config) {
        double currentHead = this.surfaceTop(level, source) + data.level * WATER_HEAD_SCALE;
        BlockPos surface = this.findSolidSurfaceNear(level, target);
        if (surface == null) {
            surface = this.findDropSurfaceBelow(level, source, target);
        }
        if (surface == null) {
            return null;
        }

        float targetWaterLevel = this.virtualWaterLevel(stores, surface);
        double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
        int dx = surface.getX() - source.getX();
        int dz = surface.getZ() - source.getZ();
        float distanceCost = Math.max(1.0F, Math.abs(dx) + Math.abs(dz));
        float dirX = dx / distanceCost;
        float dirZ = dz / distanceCost;
        float physicalDrop = (float) (currentHead - targetHead);
        float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
        boolean flatFlow = physicalDrop > FLAT_FLOW_DROP_FLOOR
                && effectiveDrop > 0.008F
                && data.level >= config.flatFlowLevel;
        if (physicalDrop <= 0.04D && !flatFlow) {
            return null;
        }
        float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
        float weight = (Math.max(0.012F, effectiveDrop) / distanceCost) * capacity;
        return new FlowTarget(surface, physicalDrop, weight, capacity, false, flatFlow,
                this.isStepDown(level, source, surface), false, dirX, dirZ, distanceCost);
    }

    /**
     * Counts as a basin only with at least two cardinal neighbours more than 0.03 higher. Example:
     * top 64, max water height 0.5 and neighbours at 64.5, 64.5, 64 and 64 give a spill of
     * min(64.5, 64.225). That makes capacity 0.225 / 0.5 = 0.45 and spill level 0.369.
     */
    private BasinMetrics basinMetrics(ServerLevel level, BlockPos pos, float maxVisualWaterHeight) {
        double current = this.surfaceTop(level, pos);
        double lowestSpill = Double.POSITIVE_INFINITY;
        int raisedNeighbors = 0;
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            BlockPos surface = this.findSolidSurfaceNear(level, neighbor);
            if (surface == null) {
                continue;
            }
            double neighborTop = this.surfaceTop(level, surface);
            if (neighborTop > current + 0.03D) {
                raisedNeighbors++;
                lowestSpill = Math.min(lowestSpill, neighborTop);
            } else {
                // A lower or level neighbour caps the spill at 45% of the max visual water height
                // above this top.
                lowestSpill = Math.min(lowestSpill, current + maxVisualWaterHeight * 0.45D);
            }
        }

        if (raisedNeighbors < 2 || lowestSpill == Double.POSITIVE_INFINITY) {
            // Not a basin: zero capacity and the configured spill level, at least 0.10.
            return new BasinMetrics(0.0F, Math.max(0.10F, RainfallConfigManager.get().puddleSpillLevel));
        }

        float capacity = (float) Math.max(0.0D, Math.min(1.0D, (lowestSpill - current) / Math.max(0.05F, maxVisualWaterHeight)));
        float spill = Math.max(0.08F, Math.min(0.92F, capacity * 0.82F));
        return new BasinMetrics(capacity, spill);
    }

    /**
     * The highest weight wins, the first one on ties, and an empty list gives null.
     */
    private FlowTarget strongestTarget(List<FlowTarget> targets) {
        FlowTarget best = null;
        for (FlowTarget target : targets) {
            if (best == null || target.weight > best.weight) {
                best = target;
            }
        }
        return best;
    }

    /**
     * Physical-mode drain search over 8 directions and 1 to maxDistance steps, at most 48 columns.
     * Each column is tested as a water sink, then a drop, then a nearby surface, and the two
     * heaviest targets are returned.
     */
    private List<FlowTarget> collectDrainTargets(ServerLevel level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                                 BlockPos pos, WaterData data, RainfallConfig config) {
        double currentHead = this.surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE;
        List<FlowTarget> targets = new ArrayList<>(12);
        // The smaller of the two config radii, clamped to 1..6.
        int maxDistance = Math.max(1, Math.min(6, Math.min(config.maxDrainSearchRadius, config.maxSimulationDistance)));

        for (int[] offset : FLOW_OFFSETS) {
            for (int step = 1; step <= maxDistance; step++) {
                BlockPos candidateColumn = pos.offset(offset[0] * step, 0, offset[1] * step);
                int dx = candidateColumn.getX() - pos.getX();
                int dz = candidateColumn.getZ() - pos.getZ();
                float distanceCost = this.gridDistance(dx, dz);
                float dirX = dx / distanceCost;
                float dirZ = dz / distanceCost;
                // Longer reach and a strong corridor add up to 55%; step 3 with corridor 0.5, for
                // example, gives 1 + 0.17 + 0.11 = 1.28.
                float reachBoost = 1.0F + Math.min(0.55F, data.corridorStrength * 0.34F + Math.max(0, step - 1) * 0.055F);
                // Directions along the current velocity get up to 45% of inertiaStrength extra.
                float alignmentBoost = 1.0F + Math.max(0.0F, data.velocityX * dirX + data.velocityZ * dirZ) * config.inertiaStrength * 0.45F;
                BlockPos waterSink = this.findVanillaWaterSinkNear(level, candidateColumn);
                if (waterSink != null) {
                    double sinkDrop = currentHead - waterSink.getY();
                    if (sinkDrop > 0.015D) {
                        float drop = (float) sinkDrop;
                        float weight = drop / distanceCost * reachBoost * alignmentBoost * 1.85F;
                        // A sink may take the whole current level as capacity.
                        targets.add(new FlowTarget(waterSink, drop, weight, data.level, true, false,
                                this.isStepDown(level, pos, waterSink), true, dirX, dirZ, distanceCost));
                    }
                    continue;
                }

                BlockPos dropSurface = this.findDropSurfaceBelow(level, pos, candidateColumn);
                if (dropSurface != null) {
                    double sinkDrop = currentHead - this.surfaceTop(level, dropSurface);
                    if (sinkDrop <= 0.025D) {
                        continue;
                    }
                    float drop = (float) sinkDrop;
                    float storageCapacity = Math.max(0.08F, 1.0F - this.virtualWaterLevel(stores, dropSurface));
                    float effective = this.effectiveDrop(data, config, dirX, dirZ, drop, distanceCost, 0.0F);
                    // Drops are weighted 2.10 times and use the larger of the physical and the
                    // effective drop.
                    float weight = Math.max(drop, effective) / distanceCost * storageCapacity * reachBoost * alignmentBoost * 2.10F;
                    targets.add(new FlowTarget(dropSurface, drop, weight, storageCapacity, false, false, true,
                            false, dirX, dirZ, distanceCost));
                    continue;
                }

                BlockPos surface = this.findSolidSurfaceNear(level, candidateColumn);
                if (surface == null) {
                    continue;
                }
                float targetWaterLevel = this.virtualWaterLevel(stores, surface);
                double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
                float physicalDrop = (float) (currentHead - targetHead);
                float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                boolean flatFlow = physicalDrop > FLAT_FLOW_DROP_FLOOR
                        && effectiveDrop > 0.008F
                        && data.level >= config.flatFlowLevel;
                if (physicalDrop <= 0.025F && !flatFlow) {
                    continue;
                }

                float storageCapacity = Math.max(0.04F, 1.0F - targetWaterLevel);
                // Targets already above 0.12 water get a boost of 1.25 to 1.60, so runoff joins
                // existing puddles.
                float convergenceBoost = targetWaterLevel > 0.12F ? 1.25F + Math.min(0.35F, targetWaterLevel) : 1.0F;
                float basinBoost = 1.0F + this.localDepressionScore(level, surface) * 0.28F;
                float dropWeight = Math.max(0.012F, effectiveDrop) / distanceCost;
                float weight = dropWeight * storageCapacity * convergenceBoost * basinBoost * reachBoost * alignmentBoost;
                targets.add(new FlowTarget(surface, physicalDrop, weight, storageCapacity, false, flatFlow,
                        this.isStepDown(level, pos, surface), false, dirX, dirZ, distanceCost));
            }
        }

        return this.selectStrongTargets(targets, 2);
    }

    /**
     * Derives the cell's preferred micro-slope direction and its roughness. The slope vector
     * points downhill, e.g. a west neighbour higher than the east one gives positive x. It is
     * mixed with per-position noise, and the result is eased in by 18% per call.
     */
    private void updateTerrainResponse(ServerLevel level, BlockPos pos, WaterData data, RainfallConfig config) {
        double current = this.surfaceTop(level, pos);
        double east = this.nearbySurfaceTopOr(level, pos.east(), current);
        double west = this.nearbySurfaceTopOr(level, pos.west(), current);
        double south = this.nearbySurfaceTopOr(level, pos.south(), current);
        double north = this.nearbySurfaceTopOr(level, pos.north(), current);
        float slopeX = (float) ((west - east) * 0.5D);
        float slopeZ = (float) ((north - south) * 0.5D);
        float slopeLength = (float) Math.sqrt(slopeX * slopeX + slopeZ * slopeZ);
        if (slopeLength > 0.001F) {
            slopeX /= slopeLength;
            slopeZ /= slopeLength;
        }

        float noiseX = this.signedNoise(pos, 11);
        float noiseZ = this.signedNoise(pos, 29);
        float noiseLength = (float) Math.sqrt(noiseX * noiseX + noiseZ * noiseZ);
        if (noiseLength > 0.001F) {
            noiseX /= noiseLength;
            noiseZ /= noiseLength;
        }

        // On nearly flat ground the noise direction dominates; on slopes the real gradient does
        float microWeight = slopeLength < 0.045F ? 0.82F : 0.22F;
        // On flat ground, with a slope length below 0.045, the mix is 18% slope and 82% noise;
        // otherwise it is 78% slope and 22% noise.
        float targetX = slopeX * (1.0F - microWeight) + noiseX * microWeight;
        float targetZ = slopeZ * (1.0F - microWeight) + noiseZ * microWeight;
        float targetLength = (float) Math.sqrt(targetX * targetX + targetZ * targetZ);
        if (targetLength > 0.001F) {
            targetX /= targetLength;
            targetZ /= targetLength;
        }
        data.microSlopeX = this.blendVectorComponent(data.microSlopeX, targetX, 0.18F);
        data.microSlopeZ = this.blendVectorComponent(data.microSlopeZ, targetZ, 0.18F);

        float heightVariance = (float) (Math.abs(east - current) + Math.abs(west - current)
                + Math.abs(south - current) + Math.abs(north - current)) * 0.25F;
        float textureNoise = 0.5F + Math.abs(this.signedNoise(pos, 47)) * 0.5F;
        // Roughness adds texture noise of 0.5..1, 0.65 of the mean height difference to the four
        // sides and twice terrainRoughness, clamped to 0.18..1.60.
        data.roughness = Math.max(0.18F, Math.min(1.60F, textureNoise + heightVariance * 0.65F + config.terrainRoughness * 2.0F));
    }

    /**
     * A missing neighbour surface counts as level with the cell.
     */
    private double nearbySurfaceTopOr(ServerLevel level, BlockPos pos, double fallback) {
        BlockPos surface = this.findSolidSurfaceNear(level, pos);
        return surface == null ? fallback : this.surfaceTop(level, surface);
    }

    /**
     * Adjusts a physical drop by micro-slope, inertia and corridor bonuses and by a roughness
     * penalty that grows with distance. For example, roughness 1.0 with terrainRoughness 0.1 at
     * distance 2 costs 0.1 × (0.38 + 0.09) = 0.047.
     */
    private float effectiveDrop(WaterData data, RainfallConfig config, float dirX, float dirZ,
                                float physicalDrop, float distanceCost, float targetWaterLevel) {
        float micro = (data.microSlopeX * dirX + data.microSlopeZ * dirZ) * config.microSlopeStrength;
        float inertia = (data.velocityX * dirX + data.velocityZ * dirZ) * config.inertiaStrength * (0.04F + Math.min(0.03F, data.streamFlux * 0.004F));
        float corridor = data.corridorStrength * 0.04F + Math.min(0.03F, targetWaterLevel * 0.06F);
        float roughnessPenalty = data.roughness * config.terrainRoughness * (0.38F + distanceCost * 0.045F);
        return physicalDrop + micro + inertia + corridor - roughnessPenalty;
    }

    /**
     * Sums the rises above 0.025 of the cardinal neighbours, each capped at 1, then scales by 0.35
     * and caps at 1. Two neighbours 0.5 higher give 0.35, and four neighbours a full block higher
     * give 1.
     */
    private float localDepressionScore(ServerLevel level, BlockPos pos) {
        double current = this.surfaceTop(level, pos);
        float score = 0.0F;
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = this.findSolidSurfaceNear(level, pos.relative(direction));
            if (neighbor == null) {
                continue;
            }
            double diff = this.surfaceTop(level, neighbor) - current;
            if (diff > 0.025D) {
                score += Math.min(1.0F, (float) diff);
            }
        }
        return Math.min(1.0F, score * 0.35F);
    }

    /**
     * Returns the list itself when it has no more than limit entries. Otherwise it picks the
     * heaviest limit entries by repeated scans.
     */
    private List<FlowTarget> selectStrongTargets(List<FlowTarget> targets, int limit) {
        if (targets.size() <= limit) {
            return targets;
        }
        List<FlowTarget> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            FlowTarget best = null;
            for (FlowTarget target : targets) {
                if (selected.contains(target)) {
                    continue;
                }
                if (best == null || target.weight > best.weight) {
                    best = target;
                }
            }
            if (best != null) {
                selected.add(best);
            }
        }
        return selected;
    }

    /**
     * Longer axis plus 0.42 of the shorter, at least 1; e.g. (3, 4) gives 5.26 and (0, 0) gives 1.
     */
    private float gridDistance(int dx, int dz) {
        int absX = Math.abs(dx);
        int absZ = Math.abs(dz);
        return Math.max(1.0F, Math.max(absX, absZ) + Math.min(absX, absZ) * 0.42F);
    }

    // Deterministic per-position hash noise in the range [-1, 1]
    private float signedNoise(BlockPos pos, int salt) {
        // The same position and salt always give the same value. The low 16 bits map 0 to -1 and
        // 65535 to 1.
        int hash = pos.getX() * 73428767 ^ pos.getY() * 912271 ^ pos.getZ() * 42317861 ^ salt * 374761393;
        hash ^= hash >>> 13;
        hash *= 1274126177;
        hash ^= hash >>> 16;
        return ((hash & 0xFFFF) / 32767.5F) - 1.0F;
    }

    /**
     * Moves current towards target by alpha, clamped to 0..1, and keeps the result within -1..1;
     * e.g. 0 towards 1 at 0.42 gives 0.42.
     */
    private float blendVectorComponent(float current, float target, float alpha) {
        return Math.max(-1.0F, Math.min(1.0F, current + (target - current) * Math.max(0.0F, Math.min(1.0F, alpha))));
    }

    /**
     * Example: flux 5, corridor 0.5, level 0.3 and inflow 0.05 give 0.03 + 0.015 + 0.009 + 0.15 +
     * 0.08 = 0.284. The width never exceeds 0.58.
     */
    private float streamWidthFor(WaterData data) {
        float flux = Math.min(0.34F, data.streamFlux * 0.030F);
        float corridor = Math.min(0.18F, data.corridorStrength * 0.16F);
        return Math.min(0.58F, 0.03F + data.level * 0.05F + data.debugInflow * 0.18F + flux + corridor);
    }

    /**
     * The block in the target column at the source's height must be air or have no collision. The
     * scan then goes down up to 16 blocks for the first block that can hold water, and any
     * unloaded position on the way returns null.
     */
    private BlockPos findDropSurfaceBelow(ServerLevel level, BlockPos source, BlockPos column) {
        BlockPos edge = new BlockPos(column.getX(), source.getY(), column.getZ());
        if (!level.hasChunkAt(edge)) {
            return null;
        }
        BlockState edgeState = level.getBlockState(edge);
        if (!edgeState.isAir() && !edgeState.getCollisionShape(level, edge).isEmpty()) {
            return null;
        }
        for (int dy = 1; dy <= MAX_DROP_SCAN_DEPTH; dy++) {
            BlockPos candidate = edge.below(dy);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (this.canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * A position with no cell reads as 0.
     */
    private float virtualWaterLevel(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        WaterData data = this.waterData(stores, pos);
        return data == null ? 0.0F : data.level;
    }

    private WaterData waterData(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        ChunkWaterStore store = stores.get(new ChunkPos(pos).toLong());
        if (store == null) {
            return null;
        }
        return store.get(pos);
    }

    /**
     * Any non-empty fluid state counts, scanning from one above to three below. An unloaded
     * position ends the scan with null.
     */
    private BlockPos findVanillaWaterSinkNear(ServerLevel level, BlockPos origin) {
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (!level.getBlockState(candidate).getFluidState().isEmpty()) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Scans from one above to two below, top first, so a block one higher in the column wins over
     * the ground below it.
     */
    private BlockPos findSolidSurfaceNear(ServerLevel level, BlockPos origin) {
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (this.canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * The MOTION_BLOCKING heightmap gives the Y above the highest motion-blocking block, so
     * subtracting 1 reaches that block. A column topped by water yields null, because water cannot
     * hold virtual water.
     */
    private BlockPos findRainSurface(ServerLevel level, int x, int z) {
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos surface = new BlockPos(x, topY - 1, z);
        return this.canHoldVirtualWater(level, surface) ? surface : null;
    }

    /**
     * Needs a non-air block with no fluid, which excludes waterlogged blocks, and a non-empty
     * collision shape.
     */
    private boolean canHoldVirtualWater(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.getFluidState().isEmpty() && !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Height of the top face. Fluids count as full blocks, bottom slabs and bottom-half stairs as
     * half blocks, and other blocks use the top of their collision shape. A block with no shape
     * gives its own Y.
     */
    private double surfaceTop(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return pos.getY() + 1.0D;
        }
        if (state.getBlock() instanceof SlabBlock && state.hasProperty(SlabBlock.TYPE)) {
            SlabType type = state.getValue(SlabBlock.TYPE);
            return type == SlabType.BOTTOM ? pos.getY() + 0.5D : pos.getY() + 1.0D;
        }
        if (state.getBlock() instanceof StairBlock && state.hasProperty(StairBlock.HALF)) {
            Half half = state.getValue(StairBlock.HALF);
            return half == Half.BOTTOM ? pos.getY() + 0.5D : pos.getY() + 1.0D;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        return shape.isEmpty() ? pos.getY() : pos.getY() + shape.max(Direction.Axis.Y);
    }

    /**
     * Needs more than 0.07 of height difference. If either end is unloaded, block Y values are
     * compared instead.
     */
    private boolean isStepDown(ServerLevel level, BlockPos source, BlockPos target) {
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
            return target.getY() < source.getY();
        }
        return this.surfaceTop(level, target) < this.surfaceTop(level, source) - 0.07D;
    }

    /**
     * Creates the chunk's store on first use, keyed by the chunk containing the block.
     */
    private ChunkWaterStore storeFor(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        return stores.computeIfAbsent(new ChunkPos(pos).toLong(), key -> new ChunkWaterStore());
    }

    /**
     * Stores are keyed by the dimension id string, so each dimension keeps its own cells.
     */
    private Long2ObjectOpenHashMap<ChunkWaterStore> stores(ServerLevel level) {
        String key = this.levelKey(level);
        return this.storesByLevel.computeIfAbsent(key, ignored -> new Long2ObjectOpenHashMap<>());
    }

    /**
     * Returns the empty stats before the first step in a dimension.
     */
    private ClientWaterCache.RainfallDebugStats statsFor(ServerLevel level) {
        return this.statsByLevel.getOrDefault(this.levelKey(level), ClientWaterCache.RainfallDebugStats.EMPTY);
    }

    /**
     * The field order must match the packet entry's constructor. snapshotEntry below passes the
     * same fields in the same order.
     */
    private RainfallDeltaPacket.Entry packetEntry(BlockPos pos, WaterData data) {
        return new RainfallDeltaPacket.Entry(
                pos,
                data.level,
                data.flags,
                data.debugFlowTarget,
                data.debugDrop,
                data.debugInflow,
                data.debugLastRain,
                data.streamFlux,
                data.surfaceArea,
                data.basinCapacity,
                data.spillLevel,
                data.flowTarget,
                data.streamProgress,
                data.pathAge,
                data.velocityX,
                data.velocityZ,
                data.microSlopeX,
                data.microSlopeZ,
                data.roughness,
                data.corridorStrength,
                data.streamWidth
        );
    }

    private ClientWaterCache.SnapshotEntry snapshotEntry(BlockPos pos, WaterData data) {
        return new ClientWaterCache.SnapshotEntry(
                pos,
                data.level,
                data.flags,
                data.debugFlowTarget,
                data.debugDrop,
                data.debugInflow,
                data.debugLastRain,
                data.streamFlux,
                data.surfaceArea,
                data.basinCapacity,
                data.spillLevel,
                data.flowTarget,
                data.streamProgress,
                data.pathAge,
                data.velocityX,
                data.velocityZ,
                data.microSlopeX,
                data.microSlopeZ,
                data.roughness,
                data.corridorStrength,
                data.streamWidth
        );
    }

    /**
     * Only on a server that is not dedicated, the cells within 64 blocks of each player are handed
     * straight to the client cache with this step's stats. The list is capped at MAX_ENTRIES in
     * total across all players.
     */
    private void enqueueIntegratedClientSnapshot(ServerLevel level, ClientWaterCache.RainfallDebugStats stats) {
        if (level.getServer().isDedicatedServer()) {
            return;
        }

        List<ClientWaterCache.SnapshotEntry> snapshot = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int radiusSquared = 64 * 64;
            for (ChunkWaterStore store : this.stores(level).values()) {
                for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                    WaterData data = entry.getValue();
                    if (data == null) {
                        continue;
                    }
                    BlockPos pos = BlockPos.of(entry.getLongKey());
                    if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > radiusSquared) {
                        continue;
                    }
                    snapshot.add(this.snapshotEntry(pos, data));
                    if (snapshot.size() >= RainfallDeltaPacket.MAX_ENTRIES) {
                        ClientWaterCache.INSTANCE.enqueueSnapshot(snapshot, stats);
                        return;
                    }
                }
            }
        }
        ClientWaterCache.INSTANCE.enqueueSnapshot(snapshot, stats);
    }

    /**
     * Uses the namespace:path form of the dimension id.
     */
    private String levelKey(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Counted after the step, so new cells created by runoff are included.
     */
    private int waterCellCount(Long2ObjectOpenHashMap<ChunkWaterStore> stores) {
        int count = 0;
        for (ChunkWaterStore store : stores.values()) {
            count += store.size();
        }
        return count;
    }

    /**
     * Totals for one step, read once into the debug stats.
     */
    private static final class StepCounters {
        private float rainAdded;
        private float flowMoved;
        private float evaporated;
        private int simulatedCells;
        private int streamCells;
        private int basinCells;
    }

    /**
     * pos is where the water goes, drop is the head difference in blocks, and weight ranks
     * targets. capacity caps what one share can send. sink marks a vanilla fluid, whose water
     * leaves the simulation, and waterfall marks a step down. dirX and dirZ are the offset divided
     * by the distance.
     */
    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity, boolean sink, boolean flatFlow,
                              boolean waterfall, boolean waterBody, float dirX, float dirZ, float distance) {
    }

    /**
     * capacity is the share, 0..1, of the max visual water height that fits before spilling, and
     * spillLevel is 82% of it, kept within 0.08..0.92.
     */
    private record BasinMetrics(float capacity, float spillLevel) {
    }
}
