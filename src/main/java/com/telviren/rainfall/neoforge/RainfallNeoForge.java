/*
 * Wires the simulation into NeoForge. The constructor loads the config and registers the payload
 * plus four game-bus listeners. Every server level tick advances the simulation. On ticks whose
 * game time is a multiple of the simulation interval, each player in that level is sent a snapshot
 * of the water within 64 blocks. A chunk save writes the chunk's store under the mod id key only
 * when a store exists. A chunk load creates a store only when that key is present.
 */
package com.telviren.rainfall.neoforge;

import com.telviren.rainfall.common.Rainfall;
import com.telviren.rainfall.common.network.RainfallDeltaPacket;
import com.telviren.rainfall.common.simulation.ChunkWaterStore;
import com.telviren.rainfall.common.simulation.RainfallSimulationManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Loader entry point: loads the config, syncs water to players after each simulation step and
 * keeps deep water in the chunk's saved data under the mod id.
 */
@Mod(Rainfall.MOD_ID)
public final class RainfallNeoForge {
    /**
     * Passed to snapshotForPlayer as the radius, in blocks, of the water sent to each player.
     */
    private static final int SYNC_RADIUS_BLOCKS = 64;

    public RainfallNeoForge(IEventBus modBus) {
        // Runs at construction so the config exists before any world starts; onServerStarting runs
        // it again for each world.
        Rainfall.init(FMLPaths.CONFIGDIR.get());
        modBus.addListener(RainfallNeoForge::registerPayloads);
        NeoForge.EVENT_BUS.addListener(RainfallNeoForge::onServerStarting);
        NeoForge.EVENT_BUS.addListener(RainfallNeoForge::onLevelTick);
        NeoForge.EVENT_BUS.addListener(RainfallNeoForge::onChunkSave);
        NeoForge.EVENT_BUS.addListener(RainfallNeoForge::onChunkLoad);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar version is "1". Each packet that arrives applies itself on the client.
        event.registrar("1").playToClient(RainfallDeltaPacket.TYPE, RainfallDeltaPacket.STREAM_CODEC,
                (packet, context) -> packet.applyClient());
    }

    private static void onServerStarting(ServerStartingEvent event) {
        Rainfall.init(FMLPaths.CONFIGDIR.get());
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels fire this event too, but only server levels are simulated.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        RainfallSimulationManager.INSTANCE.serverTick(level);
        // serverTick runs on every tick, while packets go out only on ticks whose game time
        // divides evenly by SIMULATION_INTERVAL_TICKS.
        if (level.getGameTime() % RainfallSimulationManager.SIMULATION_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, RainfallSimulationManager.INSTANCE.snapshotForPlayer(level, player, SYNC_RADIUS_BLOCKS));
        }
    }

    private static void onChunkSave(ChunkDataEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ChunkWaterStore store = RainfallSimulationManager.INSTANCE.getStore(level, event.getChunk().getPos());
            if (store != null) {
                event.getData().put(Rainfall.MOD_ID, store.savePersistent());
            }
        }
    }

    private static void onChunkLoad(ChunkDataEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getData().contains(Rainfall.MOD_ID)) {
            RainfallSimulationManager.INSTANCE.getOrCreateStore(level, event.getChunk().getPos())
                    .loadPersistent(event.getData().getCompound(Rainfall.MOD_ID));
        }
    }
}
