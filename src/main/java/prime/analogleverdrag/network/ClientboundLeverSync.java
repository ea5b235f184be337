/*
 * Carries a lever's server-side state to one client: its position, the raw handle signal, the
 * output signal after wrench inversion, the inversion flag and a camera-unlock setting.
 * STREAM_CODEC writes the five fields in declaration order and rebuilds the record through its
 * constructor, so both sides must agree on that order. When the packet arrives, handle defers the
 * work to the game thread, and applyOnClient forwards the values by reflection to a static
 * client-side method.
 */
package prime.analogleverdrag.network;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundLeverSync(BlockPos pos, int physicalSignal, int logicalSignal, boolean wrenchInverted, boolean allowUnlockCamera) implements CustomPacketPayload {
    public static final Type<ClientboundLeverSync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("analogleverdrag", "lever_sync"));
    /**
     * Field order here is the wire format; adding, removing or reordering an entry changes the
     * bytes every peer expects.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLeverSync> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClientboundLeverSync::pos,
            ByteBufCodecs.VAR_INT, ClientboundLeverSync::physicalSignal,
            ByteBufCodecs.VAR_INT, ClientboundLeverSync::logicalSignal,
            ByteBufCodecs.BOOL, ClientboundLeverSync::wrenchInverted,
            ByteBufCodecs.BOOL, ClientboundLeverSync::allowUnlockCamera,
            ClientboundLeverSync::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientboundLeverSync packet, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(packet));
    }

    private static void applyOnClient(ClientboundLeverSync packet) {
        try {
            // The client class is looked up by name at run time, so this record has no
            // compile-time reference to it; the class name, method name, parameter types and
            // argument order below must all match the target method exactly.
            Class<?> clientClass = Class.forName("prime.analogleverdrag.client.LeverDragClient");
            Method method = clientClass.getMethod(
                    "applyServerSync",
                    BlockPos.class,
                    int.class,
                    int.class,
                    boolean.class,
                    boolean.class,
                    String.class
            );
            // The null receiver means the target must be static; the trailing string is a fixed
            // label that marks this sync path.
            method.invoke(null,
                    packet.pos(),
                    packet.physicalSignal(),
                    packet.logicalSignal(),
                    packet.wrenchInverted(),
                    packet.allowUnlockCamera(),
                    "server open sync");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Client class unavailable or call failed; the sync is silently dropped.
        }
    }
}
