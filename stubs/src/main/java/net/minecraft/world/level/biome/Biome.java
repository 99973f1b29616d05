// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;
    private final int waterColor;

    public Biome(float baseTemperature, int waterColor) {
        this.baseTemperature = baseTemperature;
        this.waterColor = waterColor;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
