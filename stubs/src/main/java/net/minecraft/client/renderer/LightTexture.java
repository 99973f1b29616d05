// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Packed light with full block and sky light. */
    public static final int FULL_BRIGHT = 15728880;

    private LightTexture() {
    }
}
