/*
 * A mutable per-block water record that the store and its callers share by reference. Flags are
 * single bits in one byte, the two target fields use Long.MIN_VALUE as "none", and copy() produces
 * an independent duplicate.
 */
package com.telviren.rainfall.common.simulation;

public final class WaterData {
    /**
     * Each flag is a distinct bit, combined with OR in the flags byte. The highest bit used is 64,
     * so all seven flags together give 127 and the byte stays non-negative.
     */
    public static final byte FLAG_PUDDLE = 1;
    public static final byte FLAG_STREAM = 2;
    public static final byte FLAG_DRIP = 4;
    public static final byte FLAG_BASIN = 8;
    public static final byte FLAG_POTENTIAL_STREAM = 16;
    public static final byte FLAG_WATERFALL = 32;
    public static final byte FLAG_RIVER_FEED = 64;

    public float level;
    public long lastUpdateTick;
    public byte flags;
    /**
     * Long.MIN_VALUE marks "no target", because 0 is the packed position of block 0,0,0.
     */
    public long debugFlowTarget = Long.MIN_VALUE;
    public float debugDrop;
    public float debugInflow;
    public float debugLastRain;
    public float streamFlux;
    public float surfaceArea;
    public float basinCapacity;
    public float spillLevel;
    public long flowTarget = Long.MIN_VALUE;
    public float streamProgress;
    public int pathAge;
    public float velocityX;
    public float velocityZ;
    public float microSlopeX;
    public float microSlopeZ;
    public float roughness;
    public float corridorStrength;
    public float streamWidth;

    /**
     * Every other field starts at zero, except the two target fields, which start at
     * Long.MIN_VALUE.
     */
    public WaterData(float level, long lastUpdateTick) {
        this.level = level;
        this.lastUpdateTick = lastUpdateTick;
    }

    /**
     * Each field is copied by hand, so a field left out here would fall back to its default in the
     * copy.
     */
    public WaterData copy() {
        WaterData copy = new WaterData(this.level, this.lastUpdateTick);
        copy.flags = this.flags;
        copy.debugFlowTarget = this.debugFlowTarget;
        copy.debugDrop = this.debugDrop;
        copy.debugInflow = this.debugInflow;
        copy.debugLastRain = this.debugLastRain;
        copy.streamFlux = this.streamFlux;
        copy.surfaceArea = this.surfaceArea;
        copy.basinCapacity = this.basinCapacity;
        copy.spillLevel = this.spillLevel;
        copy.flowTarget = this.flowTarget;
        copy.streamProgress = this.streamProgress;
        copy.pathAge = this.pathAge;
        copy.velocityX = this.velocityX;
        copy.velocityZ = this.velocityZ;
        copy.microSlopeX = this.microSlopeX;
        copy.microSlopeZ = this.microSlopeZ;
        copy.roughness = this.roughness;
        copy.corridorStrength = this.corridorStrength;
        copy.streamWidth = this.streamWidth;
        return copy;
    }
}
