/*
 * Client-side store of water cells, keyed by packed block position, plus the latest debug stats.
 * Cells arrive either directly through apply or as a whole snapshot: enqueueSnapshot replaces the
 * queued batch, and drainPendingSnapshots later pushes each entry through apply, which either
 * updates a cell or drops it when it holds too little water. Only the pending queue is a
 * concurrent collection; the map and the stats field are plain fields. Readers iterate through
 * snapshotEntries or look up single cells with get.
 */
package com.telviren.rainfall.common.client;

import com.telviren.rainfall.common.simulation.ChunkWaterStore;
import com.telviren.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;

public final class ClientWaterCache {
    public static final ClientWaterCache INSTANCE = new ClientWaterCache();

    /**
     * Keys come from BlockPos.asLong, so callers of get must pack positions the same way.
     */
    private final Long2ObjectOpenHashMap<WaterData> water = new Long2ObjectOpenHashMap<>();
    /**
     * Holds at most one snapshot batch at a time, because enqueueSnapshot clears it before adding.
     */
    private final Queue<SnapshotEntry> pendingSnapshots = new ConcurrentLinkedQueue<>();
    private RainfallDebugStats stats = RainfallDebugStats.EMPTY;

    private ClientWaterCache() {
    }

    public void apply(
            BlockPos pos,
            float level,
            byte flags,
            long debugFlowTarget,
            float debugDrop,
            float debugInflow,
            float debugLastRain,
            float streamFlux,
            float surfaceArea,
            float basinCapacity,
            float spillLevel,
            long flowTarget,
            float streamProgress,
            int pathAge,
            float velocityX,
            float velocityZ,
            float microSlopeX,
            float microSlopeZ,
            float roughness,
            float corridorStrength,
            float streamWidth,
            long gameTime
    ) {
        // A cell with little water is still kept if any stream marker or FLAG_STREAM is set,
        // so thin streams don't vanish from the cache.
        boolean hasStreamMarker = streamProgress > 0.01F || streamFlux > 0.10F || corridorStrength > 0.05F || (flags & WaterData.FLAG_STREAM) != 0;
        // For example, level 0 with streamFlux 0.2 is kept because the marker is set, while level
        // 0 with all markers at zero and no FLAG_STREAM removes the entry.
        if (level <= ChunkWaterStore.CLEANUP_LEVEL && !hasStreamMarker) {
            this.water.remove(pos.asLong());
            return;
        }

        // The constructor values are overwritten just below, so new and existing cells end up with
        // the same fields; an existing cell keeps its object, so entries already handed out by
        // snapshotEntries see the update.
        WaterData data = this.water.computeIfAbsent(pos.asLong(), ignored -> new WaterData(level, gameTime));
        data.level = level;
        data.flags = flags;
        data.debugFlowTarget = debugFlowTarget;
        data.debugDrop = debugDrop;
        data.debugInflow = debugInflow;
        data.debugLastRain = debugLastRain;
        data.streamFlux = streamFlux;
        data.surfaceArea = surfaceArea;
        data.basinCapacity = basinCapacity;
        data.spillLevel = spillLevel;
        data.flowTarget = flowTarget;
        data.streamProgress = streamProgress;
        data.pathAge = pathAge;
        data.velocityX = velocityX;
        data.velocityZ = velocityZ;
        data.microSlopeX = microSlopeX;
        data.microSlopeZ = microSlopeZ;
        data.roughness = roughness;
        data.corridorStrength = corridorStrength;
        data.streamWidth = streamWidth;
        // Stamped with the gameTime passed in, which for drained snapshots is the client tick of
        // the drain, not the server tick.
        data.lastUpdateTick = gameTime;
    }

    public void setStats(RainfallDebugStats stats) {
        this.stats = stats;
    }

    /**
     * A new batch replaces any entries not yet drained, and the stats change at once, before its
     * cells are applied.
     */
    public void enqueueSnapshot(List<SnapshotEntry> entries, RainfallDebugStats stats) {
        this.pendingSnapshots.clear();
        this.pendingSnapshots.addAll(entries);
        this.stats = stats;
    }

    /**
     * Polls until the queue is empty, so every entry in the batch gets the same gameTime; cells
     * absent from the batch are left untouched, not removed.
     */
    public void drainPendingSnapshots(long gameTime) {
        SnapshotEntry entry;
        while ((entry = this.pendingSnapshots.poll()) != null) {
            this.apply(
                    entry.pos(),
                    entry.level(),
                    entry.flags(),
                    entry.debugFlowTarget(),
                    entry.debugDrop(),
                    entry.debugInflow(),
                    entry.debugLastRain(),
                    entry.streamFlux(),
                    entry.surfaceArea(),
                    entry.basinCapacity(),
                    entry.spillLevel(),
                    entry.flowTarget(),
                    entry.streamProgress(),
                    entry.pathAge(),
                    entry.velocityX(),
                    entry.velocityZ(),
                    entry.microSlopeX(),
                    entry.microSlopeZ(),
                    entry.roughness(),
                    entry.corridorStrength(),
                    entry.streamWidth(),
                    gameTime
            );
        }
    }

    public RainfallDebugStats stats() {
        return this.stats;
    }

    /**
     * The water map, queued snapshots and stats are all cleared, so nothing from the last world is
     * drained into the next one.
     */
    public void clear() {
        this.water.clear();
        this.pendingSnapshots.clear();
        this.stats = RainfallDebugStats.EMPTY;
    }

    /**
     * Returns a new list so callers can loop over it while apply changes the map; the WaterData
     * objects in it are the same ones the map holds. Null values are left out.
     */
    public List<Long2ObjectMap.Entry<WaterData>> snapshotEntries() {
        List<Long2ObjectMap.Entry<WaterData>> entries = new ArrayList<>(this.water.size());
        for (Long2ObjectMap.Entry<WaterData> entry : this.water.long2ObjectEntrySet()) {
            WaterData value = entry.getValue();
            if (value != null) {
                entries.add(new AbstractLong2ObjectMap.BasicEntry<>(entry.getLongKey(), value));
            }
        }
        return entries;
    }

    /**
     * Returns null when no cell is stored at that position.
     */
    public WaterData get(long packedPos) {
        return this.water.get(packedPos);
    }

    public int size() {
        return this.water.size();
    }

    /**
     * Carries the same values as apply's parameters except gameTime, which is supplied when the
     * batch is drained.
     */
    public record SnapshotEntry(
            BlockPos pos,
            float level,
            byte flags,
            long debugFlowTarget,
            float debugDrop,
            float debugInflow,
            float debugLastRain,
            float streamFlux,
            float surfaceArea,
            float basinCapacity,
            float spillLevel,
            long flowTarget,
            float streamProgress,
            int pathAge,
            float velocityX,
            float velocityZ,
            float microSlopeX,
            float microSlopeZ,
            float roughness,
            float corridorStrength,
            float streamWidth
    ) {
    }

    public record RainfallDebugStats(
            float rainAdded,
            float flowMoved,
            float evaporated,
            int simulatedCells,
            int waterCells,
            int streamCells,
            int basinCells,
            long serverTickGameTime
    ) {
        /**
         * serverTickGameTime of -1 marks that no stats have arrived yet.
         */
        public static final RainfallDebugStats EMPTY = new RainfallDebugStats(0f, 0f, 0f, 0, 0, 0, 0, -1L);
    }
}
