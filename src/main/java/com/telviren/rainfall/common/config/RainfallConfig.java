/*
 * Holds the Rainfall tuning settings as public mutable fields with defaults, so a JSON mapper can
 * fill them in directly. clamp() pulls every numeric setting into a fixed range and leaves the
 * boolean switches as they are.
 */
package com.telviren.rainfall.common.config;

public final class RainfallConfig {
    public float rainIntensityMultiplier = 1.0F;
    public float flowSpeed = 0.032F;
    public float evaporationRate = 0.020F;
    public int maxSimulationDistance = 5;
    public boolean enablePuddles = true;
    public boolean enableStreams = true;
    public boolean enableDrips = true;
    public boolean enableDebugView = true;
    public float puddleSpillLevel = 0.24F;
    public int streamFormationContributors = 2;
    public int maxDrainSearchRadius = 5;
    public float maxVisualWaterHeight = 0.16F;
    public float microSlopeStrength = 0.055F;
    public float inertiaStrength = 0.70F;
    public float terrainRoughness = 0.035F;
    public float corridorPersistence = 0.86F;
    public float flatFlowLevel = 0.20F;
    public float streamStartFlux = 1.50F;
    public boolean visualHydrologyMode = true;
    public int visualStreamSearchRadius = 14;
    public int visualPuddleSpacing = 5;
    public float visualPuddleGrowthRate = 0.030F;

    /**
     * Forces every setting into its supported range. A NaN float is not repaired: Math.min and
     * Math.max both return NaN for it, so it stays NaN.
     */
    public void clamp() {
        rainIntensityMultiplier = clamp(rainIntensityMultiplier, 0.0F, 4.0F);
        flowSpeed = clamp(flowSpeed, 0.0F, 0.35F);
        evaporationRate = clamp(evaporationRate, 0.0F, 0.15F);
        // The integer settings are bounded inline because the float helper only takes floats; for
        // example, a maxSimulationDistance of 9 becomes 6 and 0 becomes 1.
        maxSimulationDistance = Math.max(1, Math.min(6, maxSimulationDistance));
        puddleSpillLevel = clamp(puddleSpillLevel, 0.08F, 0.45F);
        // The lower bound of 2 equals the default, so a stored value of 0 or 1 is raised to 2.
        streamFormationContributors = Math.max(2, Math.min(6, streamFormationContributors));
        maxDrainSearchRadius = Math.max(1, Math.min(6, maxDrainSearchRadius));
        maxVisualWaterHeight = clamp(maxVisualWaterHeight, 0.04F, 0.25F);
        microSlopeStrength = clamp(microSlopeStrength, 0.0F, 0.18F);
        inertiaStrength = clamp(inertiaStrength, 0.0F, 1.0F);
        terrainRoughness = clamp(terrainRoughness, 0.0F, 0.12F);
        corridorPersistence = clamp(corridorPersistence, 0.50F, 0.98F);
        flatFlowLevel = clamp(flatFlowLevel, 0.08F, 0.45F);
        streamStartFlux = clamp(streamStartFlux, 0.25F, 8.0F);
        visualStreamSearchRadius = Math.max(6, Math.min(24, visualStreamSearchRadius));
        visualPuddleSpacing = Math.max(4, Math.min(12, visualPuddleSpacing));
        visualPuddleGrowthRate = clamp(visualPuddleGrowthRate, 0.008F, 0.090F);
    }

    private static float clamp(float value, float min, float max) {
        // Caps at max first, then raises to min. For example, clamp(5, 0, 4) gives min(4, 5) = 4
        // and then max(0, 4) = 4. Every call here passes min below max.
        return Math.max(min, Math.min(max, value));
    }
}
