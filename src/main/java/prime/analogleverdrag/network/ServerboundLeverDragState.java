/*
 * Opens or closes a player's drag session on a lever-like block in response to the client. A
 * closing packet ends the session without further checks. An opening packet must pass the reach,
 * loaded-chunk, supported-block and writable checks before DragSessionTracker.start records it.
 * After the session starts, the server sends the client a ClientboundLeverSync carrying the
 * block's current handle signal, its output signal after inversion and the inversion flag, so the
 * client begins dragging from the server's values.
 */
package prime.analogleverdrag.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundLeverDragState(BlockPos pos, boolean active) implements CustomPacketPayload {
    public static final Type<ServerboundLeverDragState> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("analogleverdrag", "lever_drag_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundLeverDragState> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundLeverDragState::pos,
            ByteBufCodecs.BOOL, ServerboundLeverDragState::active,
            ServerboundLeverDragState::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundLeverDragState packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Stopping needs no reach or block checks, and DragSessionTracker.stop ends the
            // session only if it is for this same position.
            if (!packet.active()) {
                DragSessionTracker.stop(player, packet.pos());
                return;
            }
            Level level = player.level();
            BlockPos pos = packet.pos();
            // The same reach rule as the other handlers applies: a squared distance of 16.0, which
            // is 4 blocks from the block centre.
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
                return;
            }
            if (!level.isLoaded(pos)) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            if (!LeverAccess.isSupported(state)) {
                return;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!LeverAccess.canWriteSignal(state, blockEntity)) {
                return;
            }

            // The session is recorded before the sync is sent, and the sync goes only to this
            // player.
            DragSessionTracker.start(player, pos);
            sendAuthoritativeSync(player, level, pos, state, blockEntity);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER active drag session started pos={} player={} and sent authoritative sync", pos, player.getScoreboardName());
        });
    }

    /**
     * Builds the sync from live state: the physical value read from the block, that value
     * converted to output under the current inversion, the inversion flag, and the
     * ALLOW_UNLOCK_CAMERA config value as it reads at send time.
     */
    private static void sendAuthoritativeSync(ServerPlayer player, Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        int physicalSignal = LeverAccess.getSignal(level, pos, state, blockEntity);
        int logicalSignal = WrenchInvertState.visualToOutput(level, pos, state, physicalSignal);
        boolean inverted = WrenchInvertState.isInverted(level, pos, state);
        PacketDistributor.sendToPlayer(player, new ClientboundLeverSync(pos, physicalSignal, logicalSignal, inverted, CommonConfig.ALLOW_UNLOCK_CAMERA.get()));
    }
}
