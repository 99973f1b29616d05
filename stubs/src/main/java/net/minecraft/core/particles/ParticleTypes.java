// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType("dripping_water");

    private ParticleTypes() {
    }
}
