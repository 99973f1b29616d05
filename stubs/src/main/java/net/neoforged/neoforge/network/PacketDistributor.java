// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends a payload to a player's client: it is encoded with its registered codec, decoded again as
 * the client would, and the copy handed to the registered handler.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.clientbound(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        }
        deliver(registration, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(wire, (T) payload);
        T received = registration.codec().decode(wire);
        // Runs the handler at once on this thread; NeoForge delivers it to the client later.
        registration.handler().handle(received, new IPayloadContext() {
        });
    }
}
