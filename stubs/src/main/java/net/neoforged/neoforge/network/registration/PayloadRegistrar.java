// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payloads; client-bound ones are kept by id for PacketDistributor. */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> CLIENTBOUND = new HashMap<>();

    /**
     * Stored but never compared; NeoForge checks it against the other side's version.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        CLIENTBOUND.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    /** The client-bound registration for a payload id, or null when none was registered. */
    public static Registration<?> clientbound(ResourceLocation id) {
        return CLIENTBOUND.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
