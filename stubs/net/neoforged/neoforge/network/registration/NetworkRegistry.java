// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the registered payloads and their delivery across the connection; not the real class.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps registered payloads in a map keyed by id and delivers each one within a single process:
 * the codec writes the payload to a buffer and reads it back, then the handler runs at once on the
 * calling thread with the given player and executor, where the real registry sends payloads over a
 * network connection.
 */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, flow)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    public static boolean hasPayload(ResourceLocation id, PacketFlow flow) {
        Registration<?> registration = PAYLOADS.get(id);
        return registration != null && registration.flow == flow;
    }

    /**
     * Writes the payload with its codec, reads it back as the other side would, and hands the copy
     * to the handler with that side's player and task queue.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, PacketFlow flow, Player receiver, Executor receiverThread) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null || registration.flow != flow) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent " + flow);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec.encode(buffer, payload);
        T received = registration.codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        registration.handler.handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // A failing task fails that side's tick, so a broken handler cannot go unnoticed.
                CompletableFuture<Void> done = new CompletableFuture<>();
                receiverThread.execute(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, PacketFlow flow) {
    }
}
