/*
 * Carries a batch of per-block water state plus aggregate debug statistics from server to client
 * as a custom payload. The stream has no field names, so encode and decode must write and read the
 * same fields in the same order and with the same widths. The codec is built from exactly these
 * two methods. Levels travel as a single unsigned byte, which means the client sees them in steps
 * of 1/255. applyClient pushes the stats and then each entry into the shared client cache,
 * stamping every entry with the packet's game time.
 */
package com.telviren.rainfall.common.network;

import com.telviren.rainfall.common.Rainfall;
import com.telviren.rainfall.common.client.ClientWaterCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RainfallDeltaPacket(List<Entry> entries, ClientWaterCache.RainfallDebugStats stats, long gameTime) implements CustomPacketPayload {
    /**
     * Caps both the number of entries written by encode and the loop count and preallocation in
     * decode.
     */
    public static final int MAX_ENTRIES = 1024;
    public static final Type<RainfallDeltaPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(Rainfall.MOD_ID, "delta"));
    public static final StreamCodec<FriendlyByteBuf, RainfallDeltaPacket> STREAM_CODEC = StreamCodec.ofMember(RainfallDeltaPacket::encode, RainfallDeltaPacket::decode);

    @Override
    public Type<RainfallDeltaPacket> type() {
        return TYPE;
    }

    public static RainfallDeltaPacket decode(FriendlyByteBuf buf) {
        long gameTime = buf.readVarLong();
        // Java evaluates constructor arguments left to right, so these reads consume the stream in
        // the same order encode writes rainAdded through serverTickGameTime.
        ClientWaterCache.RainfallDebugStats stats = new ClientWaterCache.RainfallDebugStats(
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarLong()
        );
        int count = Math.min(MAX_ENTRIES, buf.readVarInt());
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos pos = buf.readBlockPos();
            // Turns the byte back into 0..1; for example, 128 becomes 128/255, about 0.502.
            float level = buf.readUnsignedByte() / 255.0F;
            byte flags = buf.readByte();
            long debugFlowTarget = buf.readLong();
            float debugDrop = buf.readFloat();
            float debugInflow = buf.readFloat();
            float debugLastRain = buf.readFloat();
            float streamFlux = buf.readFloat();
            float surfaceArea = buf.readFloat();
            float basinCapacity = buf.readFloat();
            float spillLevel = buf.readFloat();
            long flowTarget = buf.readLong();
            float streamProgress = buf.readFloat();
            int pathAge = buf.readVarInt();
            float velocityX = buf.readFloat();
            float velocityZ = buf.readFloat();
            float microSlopeX = buf.readFloat();
            float microSlopeZ = buf.readFloat();
            float roughness = buf.readFloat();
            float corridorStrength = buf.readFloat();
            float streamWidth = buf.readFloat();
            entries.add(new Entry(pos, level, flags, debugFlowTarget, debugDrop, debugInflow, debugLastRain, streamFlux, surfaceArea, basinCapacity, spillLevel, flowTarget, streamProgress, pathAge, velocityX, velocityZ, microSlopeX, microSlopeZ, roughness, corridorStrength, streamWidth));
        }
        return new RainfallDeltaPacket(entries, stats, gameTime);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarLong(gameTime);
        buf.writeFloat(stats.rainAdded());
        buf.writeFloat(stats.flowMoved());
        buf.writeFloat(stats.evaporated());
        buf.writeVarInt(stats.simulatedCells());
        buf.writeVarInt(stats.waterCells());
        buf.writeVarInt(stats.streamCells());
        buf.writeVarInt(stats.basinCells());
        buf.writeVarLong(stats.serverTickGameTime());
        // The count written here is exactly the number of entries the loop below emits, which is
        // what decode relies on.
        buf.writeVarInt(Math.min(entries.size(), MAX_ENTRIES));
        for (int i = 0; i < entries.size() && i < MAX_ENTRIES; i++) {
            Entry entry = entries.get(i);
            buf.writeBlockPos(entry.pos());
            // Quantizes the level to 0..255. For example, 0.5 gives round(127.5) = 128, 1.2 gives
            // 306 which is clamped to 255, and a negative level becomes 0.
            buf.writeByte(Math.max(0, Math.min(255, Math.round(entry.level() * 255.0F))));
            buf.writeByte(entry.flags());
            // Written as a fixed 8-byte long, matching readLong in decode.
            buf.writeLong(entry.debugFlowTarget());
            buf.writeFloat(entry.debugDrop());
            buf.writeFloat(entry.debugInflow());
            buf.writeFloat(entry.debugLastRain());
            buf.writeFloat(entry.streamFlux());
            buf.writeFloat(entry.surfaceArea());
            buf.writeFloat(entry.basinCapacity());
            buf.writeFloat(entry.spillLevel());
            buf.writeLong(entry.flowTarget());
            buf.writeFloat(entry.streamProgress());
            buf.writeVarInt(entry.pathAge());
            buf.writeFloat(entry.velocityX());
            buf.writeFloat(entry.velocityZ());
            buf.writeFloat(entry.microSlopeX());
            buf.writeFloat(entry.microSlopeZ());
            buf.writeFloat(entry.roughness());
            buf.writeFloat(entry.corridorStrength());
            buf.writeFloat(entry.streamWidth());
        }
    }

    /**
     * Both calls go to the singleton client cache, and every entry receives the same gameTime
     * taken from the packet.
     */
    public void applyClient() {
        ClientWaterCache.INSTANCE.setStats(stats);
        for (Entry entry : entries) {
            ClientWaterCache.INSTANCE.apply(entry.pos(), entry.level(), entry.flags(), entry.debugFlowTarget(), entry.debugDrop(), entry.debugInflow(), entry.debugLastRain(), entry.streamFlux(), entry.surfaceArea(), entry.basinCapacity(), entry.spillLevel(), entry.flowTarget(), entry.streamProgress(), entry.pathAge(), entry.velocityX(), entry.velocityZ(), entry.microSlopeX(), entry.microSlopeZ(), entry.roughness(), entry.corridorStrength(), entry.streamWidth(), gameTime);
        }
    }

    /**
     * Mirrors the WaterData fields except lastUpdateTick, which the client takes from the packet's
     * gameTime instead.
     */
    public record Entry(BlockPos pos, float level, byte flags, long debugFlowTarget, float debugDrop, float debugInflow, float debugLastRain, float streamFlux, float surfaceArea, float basinCapacity, float spillLevel, long flowTarget, float streamProgress, int pathAge, float velocityX, float velocityZ, float microSlopeX, float microSlopeZ, float roughness, float corridorStrength, float streamWidth) {}
}
