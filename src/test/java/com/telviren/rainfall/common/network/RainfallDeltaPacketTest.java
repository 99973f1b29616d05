/*
 * Encodes and decodes packets with STREAM_CODEC over a Netty buffer to check two read rules.
 * Levels outside 0 to 1 are clamped. A packet carries at most 1024 entries in either direction,
 * whatever count a sender claims.
 */
package com.telviren.rainfall.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telviren.rainfall.common.client.ClientWaterCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class RainfallDeltaPacketTest {
    private static RainfallDeltaPacket packet(int count) {
        List<RainfallDeltaPacket.Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Even entries get 1.5 and odd entries get -0.5, both outside the range 0 to 1.
            float level = i % 2 == 0 ? 1.5F : -0.5F;
            entries.add(new RainfallDeltaPacket.Entry(new BlockPos(i, 64, 0), level, (byte) 1, Long.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0,
                    Long.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        }
        return new RainfallDeltaPacket(entries, new ClientWaterCache.RainfallDebugStats(0, 0, 0, 0, 0, 0, 0, 0), 0);
    }

    @Test
    void levelsOutsideZeroToOneAreClampedNotWrapped() {
        ByteBuf bytes = Unpooled.buffer();
        RainfallDeltaPacket.STREAM_CODEC.encode(new FriendlyByteBuf(bytes), packet(2));
        RainfallDeltaPacket read = RainfallDeltaPacket.STREAM_CODEC.decode(new FriendlyByteBuf(bytes));
        assertEquals(1.0F, read.entries().get(0).level());
        assertEquals(0.0F, read.entries().get(1).level());
        // Position and the Long.MIN_VALUE target come through the round trip unchanged.
        assertEquals(new BlockPos(1, 64, 0), read.entries().get(1).pos());
        assertEquals(Long.MIN_VALUE, read.entries().get(1).flowTarget());
    }

    @Test
    void atMost1024EntriesAreWrittenOrRead() {
        ByteBuf bytes = Unpooled.buffer();
        RainfallDeltaPacket.STREAM_CODEC.encode(new FriendlyByteBuf(bytes), packet(1030));
        // The copy is taken before decoding, because decoding moves the reader index of bytes to
        // its end.
        ByteBuf copy = bytes.copy();
        assertEquals(1024, RainfallDeltaPacket.STREAM_CODEC.decode(new FriendlyByteBuf(bytes)).entries().size());
        // No bytes left over means the encoder wrote only 1024 of the 1030 entries.
        assertEquals(0, bytes.readableBytes());

        // The header of a packet with zero stats and time is 18 bytes; its count is the var-int that
        // follows. A sender claiming 2000 (0xD0 0x0F) still has only 1024 read.
        copy.setByte(18, 0xD0).setByte(19, 0x0F);
        // The encoder wrote the count 1024 as the two-byte var-int 0x80 0x08, so the patch
        // replaces it byte for byte without shifting the entries.
        assertEquals(1024, RainfallDeltaPacket.STREAM_CODEC.decode(new FriendlyByteBuf(copy)).entries().size());
    }
}
