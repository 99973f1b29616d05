// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(new Storage());
        this.server = server;
        this.dimension = dimension;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        reloadChunkAt(pos);
        return super.getBlockState(pos);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /**
     * Only appends to the list, unlike the game, which also adds the player to the level as an
     * entity and fires its join event.
     */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /** The storage a client level of the same world reads. */
    public Storage storage() {
        return storage;
    }
}
