/*
 * Handles a client request to turn a crank a number of steps in one direction. The handler runs on
 * the game thread and rejects requests from beyond reach, in unloaded chunks, or for blocks that
 * are not a supported, writable crank. It then normalises the direction and step count, renews the
 * player's drag session and passes the turn to the Supplementaries crank compatibility layer.
 */
package prime.analogleverdrag.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.compat.SupplementariesCrankPulleyCompat;
import prime.analogleverdrag.util.LeverAccess;

public record ServerboundCrankStep(BlockPos pos, int direction, int steps) implements CustomPacketPayload {
    public static final Type<ServerboundCrankStep> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("analogleverdrag", "crank_step"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCrankStep> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundCrankStep::pos,
            ByteBufCodecs.VAR_INT, ServerboundCrankStep::direction,
            ByteBufCodecs.VAR_INT, ServerboundCrankStep::steps,
            ServerboundCrankStep::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundCrankStep packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            Level level = player.level();
            BlockPos pos = packet.pos();
            // This is the squared distance to the block centre; the limit of 16.0 means the player
            // must be within 4 blocks.
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
                return;
            }
            if (!level.isLoaded(pos)) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            if (!LeverAccess.isSupported(state) || !LeverAccess.isCrank(state)) {
                return;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!LeverAccess.canWriteSignal(state, blockEntity)) {
                return;
            }
            // Only the sign matters: any negative value becomes -1, and zero or any positive value
            // becomes 1.
            int direction = packet.direction() < 0 ? -1 : 1;
            // The count is clamped to 1..64: 0 becomes 1 and -100 becomes 64, while
            // Integer.MIN_VALUE, whose absolute value overflows back to itself, becomes 1.
            int steps = Mth.clamp(Math.abs(packet.steps()), 1, 64);
            // The session is renewed before the crank is applied, so it stays live even when
            // applyCrankSteps reports false.
            DragSessionTracker.refresh(player, pos);
            // The log line is written only when the compat layer reports that it applied the
            // steps.
            if (SupplementariesCrankPulleyCompat.applyCrankSteps(level, pos, direction, steps, player)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER crank step packet pos={} direction={} steps={}", pos, direction, steps);
            }
        });
    }
}
