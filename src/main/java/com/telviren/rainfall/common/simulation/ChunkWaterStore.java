/*
 * Holds per-block water state in a primitive-keyed hash map, keyed by BlockPos.asLong. Callers add
 * rain into cells, read or create cells, and walk a snapshot list while removing cells. The store
 * saves to and loads from NBT. Only cells at or above PERSIST_LEVEL are saved, so shallower water
 * does not survive a save and reload. loadPersistent replaces the whole map.
 */
package com.telviren.rainfall.common.simulation;

import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ChunkWaterStore {
    public static final float CLEANUP_LEVEL = 0.02F;
    /**
     * Cutoff for saving: a cell at level 0.65 is written, while one at 0.64 is skipped.
     */
    public static final float PERSIST_LEVEL = 0.65F;

    private final Long2ObjectOpenHashMap<WaterData> water = new Long2ObjectOpenHashMap<>();

    public WaterData get(BlockPos pos) {
        return water.get(pos.asLong());
    }

    public WaterData getOrCreate(BlockPos pos, long gameTime) {
        // A new cell starts at level 0 with the given tick. An existing cell is returned
        // unchanged, including its older tick.
        return water.computeIfAbsent(pos.asLong(), key -> new WaterData(0.0F, gameTime));
    }

    public void add(BlockPos pos, float amount, long gameTime) {
        // Zero or negative amounts return before getOrCreate, so they never insert an empty cell.
        if (amount <= 0.0F) {
            return;
        }
        WaterData data = getOrCreate(pos, gameTime);
        // Levels saturate at 1.0; for example, 0.9 plus 0.3 stores 1.0 and the excess is
        // discarded.
        data.level = Math.min(1.0F, data.level + amount);
        data.lastUpdateTick = gameTime;
    }

    /**
     * Returns a separate list of fresh BasicEntry pairs, so callers can remove() from the map
     * while walking it. The WaterData values are the live objects, not copies, so changes to them
     * act on the store.
     */
    public List<Long2ObjectMap.Entry<WaterData>> snapshotEntries() {
        List<Long2ObjectMap.Entry<WaterData>> entries = new ArrayList<>(water.size());
        ObjectIterator<Long2ObjectMap.Entry<WaterData>> iterator = water.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<WaterData> entry = iterator.next();
            // Cells whose value is null are left out of the snapshot.
            if (entry.getValue() != null) {
                entries.add(new AbstractLong2ObjectMap.BasicEntry<>(entry.getLongKey(), entry.getValue()));
            }
        }
        return entries;
    }

    public void remove(long packedPos) {
        water.remove(packedPos);
    }

    public int size() {
        return water.size();
    }

    public CompoundTag savePersistent() {
        CompoundTag root = new CompoundTag();
        ListTag entries = new ListTag();
        ObjectIterator<Long2ObjectMap.Entry<WaterData>> iterator = water.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<WaterData> entry = iterator.next();
            WaterData data = entry.getValue();
            // Skips null cells and any cell below PERSIST_LEVEL.
            if (data == null || data.level < PERSIST_LEVEL) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", entry.getLongKey());
            tag.putFloat("level", data.level);
            tag.putLong("lastUpdateTick", data.lastUpdateTick);
            tag.putByte("flags", data.flags);
            tag.putLong("debugFlowTarget", data.debugFlowTarget);
            tag.putFloat("debugDrop", data.debugDrop);
            tag.putFloat("debugInflow", data.debugInflow);
            tag.putFloat("debugLastRain", data.debugLastRain);
            tag.putFloat("streamFlux", data.streamFlux);
            tag.putFloat("surfaceArea", data.surfaceArea);
            tag.putFloat("basinCapacity", data.basinCapacity);
            tag.putFloat("spillLevel", data.spillLevel);
            tag.putLong("flowTarget", data.flowTarget);
            tag.putFloat("streamProgress", data.streamProgress);
            tag.putInt("pathAge", data.pathAge);
            tag.putFloat("velocityX", data.velocityX);
            tag.putFloat("velocityZ", data.velocityZ);
            tag.putFloat("microSlopeX", data.microSlopeX);
            tag.putFloat("microSlopeZ", data.microSlopeZ);
            tag.putFloat("roughness", data.roughness);
            tag.putFloat("corridorStrength", data.corridorStrength);
            tag.putFloat("streamWidth", data.streamWidth);
            entries.add(tag);
        }
        root.put("water", entries);
        return root;
    }

    public void loadPersistent(CompoundTag root) {
        water.clear();
        // Reads only compound entries under "water"; a missing or differently typed key gives an
        // empty list, so the map ends up empty.
        ListTag entries = root.getList("water", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag tag = entries.getCompound(i);
            WaterData data = new WaterData(tag.getFloat("level"), tag.getLong("lastUpdateTick"));
            data.flags = tag.getByte("flags");
            // An absent key falls back to Long.MIN_VALUE, the same value WaterData starts with.
            // Plain getLong would return 0, which is the packed position of block 0,0,0.
            data.debugFlowTarget = tag.contains("debugFlowTarget") ? tag.getLong("debugFlowTarget") : Long.MIN_VALUE;
            // Float keys that are absent read as 0.
            data.debugDrop = tag.getFloat("debugDrop");
            data.debugInflow = tag.getFloat("debugInflow");
            data.debugLastRain = tag.getFloat("debugLastRain");
            data.streamFlux = tag.getFloat("streamFlux");
            data.surfaceArea = tag.getFloat("surfaceArea");
            data.basinCapacity = tag.getFloat("basinCapacity");
            data.spillLevel = tag.getFloat("spillLevel");
            data.flowTarget = tag.contains("flowTarget") ? tag.getLong("flowTarget") : Long.MIN_VALUE;
            data.streamProgress = tag.getFloat("streamProgress");
            data.pathAge = tag.getInt("pathAge");
            data.velocityX = tag.getFloat("velocityX");
            data.velocityZ = tag.getFloat("velocityZ");
            data.microSlopeX = tag.getFloat("microSlopeX");
            data.microSlopeZ = tag.getFloat("microSlopeZ");
            data.roughness = tag.getFloat("roughness");
            data.corridorStrength = tag.getFloat("corridorStrength");
            data.streamWidth = tag.getFloat("streamWidth");
            // If two saved entries share a position, the later one replaces the earlier.
            water.put(tag.getLong("pos"), data);
        }
    }
}
