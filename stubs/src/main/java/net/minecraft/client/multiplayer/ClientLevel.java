// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's view of a world, reading the same storage as the integrated server's level. */
public class ClientLevel extends Level {
    public ClientLevel(Storage storage) {
        super(storage);
    }
}
