// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.server;

public class MinecraftServer {
    private final boolean dedicated;

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }
}
