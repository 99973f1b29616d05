// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host side: the folder the game runs in. */
    public static void setGameDir(Path directory) {
        gameDir = directory;
    }

    public Path get() {
        return gameDir.resolve(relative).toAbsolutePath().normalize();
    }
}
