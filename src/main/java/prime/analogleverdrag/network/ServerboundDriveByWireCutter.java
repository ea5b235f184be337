/*
 * Carries one block position from client to server. On the server thread it asks the Drive-By-Wire
 * bridge to remove every wire source at that block. The handler checks, in order, that the sender
 * is a ServerPlayer, that the block is within reach, that a cutter is in the main hand, and that
 * the target block is supported. Any failed check logs and drops the request.
 */
package prime.analogleverdrag.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.compat.DriveByWireCompat;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.ReachUtil;

/**
 * Client -> server request to remove Drive-by-Wire signals feeding a target.
 */
public record ServerboundDriveByWireCutter(BlockPos pos) implements CustomPacketPayload {

    /**
     * Identifies this payload; client and server must register it under the same ID.
     */
    public static final Type<ServerboundDriveByWireCutter> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("analogleverdrag", "dbw_cutter")
    );

    /**
     * Only the position is serialized, so the server re-reads the held item and block itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundDriveByWireCutter> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            ServerboundDriveByWireCutter::pos,
            ServerboundDriveByWireCutter::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundDriveByWireCutter packet, IPayloadContext context) {
        // enqueueWork defers the checks to the main server thread, where reading world and player
        // state is expected.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            final Level level = player.level();
            final BlockPos pos = packet.pos();

            // The position comes from the client, so reach bounds which blocks a request can
            // touch.
            if (!ReachUtil.canReachBlock(player, pos)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER DBW cutter ignored: too far pos={}", pos);
                return;
            }

            if (!DriveByWireCompat.isWireCutterItem(player.getMainHandItem())) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER DBW cutter ignored: held item is not DBW cutter pos={}", pos);
                return;
            }

            final BlockState state = level.getBlockState(pos);
            if (!LeverAccess.isSupported(state)) {
                AnalogLeverDrag.debugLog(
                    "[ALD-DEBUG] SERVER DBW cutter ignored: unsupported target pos={} block={}",
                    pos,
                    LeverAccess.getBlockId(state));
                return;
            }

            // The bridge result is ignored here; failures appear only in its debug log.
            DriveByWireCompat.removeAllFromSource(player, level, pos, "server_packet:" + LeverAccess.getBlockId(state));
        });
    }
}
