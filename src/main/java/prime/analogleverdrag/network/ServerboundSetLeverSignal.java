/*
 * Applies an analog signal that a client requests for a lever-like block. The handler runs on the
 * game thread and clamps the requested value to the redstone range 0..15. It drops the request,
 * with a debug log naming the reason, if the player is not a server player, is out of reach, the
 * position is unloaded, or the block is unsupported or not writable. A request that passes is
 * converted from its output value to a handle value and renews the player's drag session. It is
 * then written by the Supplementaries crank/pulley compat layer, or by LeverAccess.setSignal when
 * that layer declines.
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
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundSetLeverSignal(BlockPos pos, int signal) implements CustomPacketPayload {
    public static final Type<ServerboundSetLeverSignal> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("analogleverdrag", "set_lever_signal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetLeverSignal> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundSetLeverSignal::pos,
            ByteBufCodecs.VAR_INT, ServerboundSetLeverSignal::signal,
            ServerboundSetLeverSignal::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundSetLeverSignal packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER packet ignored: context player is not ServerPlayer: {}", context.player());
                return;
            }

            Level level = player.level();
            BlockPos pos = packet.pos();
            // Clamping happens before any check, so the logs and every later step see the bounded
            // value: 20 becomes 15 and -3 becomes 0.
            int logicalSignal = Mth.clamp(packet.signal(), 0, 15);

            // This is the squared distance to the block centre; the limit of 16.0 allows up to 4
            // blocks.
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER packet ignored: too far pos={} signal={} player={}", pos, logicalSignal, player.getScoreboardName());
                return;
            }

            if (!level.isLoaded(pos)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER packet ignored: level not loaded pos={} signal={}", pos, logicalSignal);
                return;
            }

            BlockState state = level.getBlockState(pos);
            if (!LeverAccess.isSupported(state)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER packet ignored: unsupported block pos={} block={} signal={}", pos, LeverAccess.getBlockId(state), logicalSignal);
                return;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A block that isSupported accepts is still rejected here when its block entity cannot
            // take the write.
            if (!LeverAccess.canWriteSignal(state, blockEntity)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER packet ignored: compat cannot write signal pos={} block={} blockEntity={} signal={}", pos, LeverAccess.getBlockId(state), LeverAccess.describeBlockEntity(blockEntity), logicalSignal);
                return;
            }

            // Convert the requested output signal to the physical handle value
            // stored by the underlying block before saving.
            int physicalSignal = WrenchInvertState.outputToVisual(level, pos, state, logicalSignal);
            // Each accepted signal packet renews the drag session, which resets its 5 second
            // timeout in DragSessionTracker.
            DragSessionTracker.refresh(player, pos);
            // The compat layer gets the first attempt; when it returns true the generic write
            // below is skipped, and when it returns false the same physical value goes to
            // LeverAccess.setSignal.
            if (SupplementariesCrankPulleyCompat.applyCrankPower(level, pos, physicalSignal, player)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER setSignal handled by Supplementaries crank/pulley compat pos={} block={} blockEntity={} logicalSignal={} physicalSignal={}", pos, LeverAccess.getBlockId(state), LeverAccess.describeBlockEntity(blockEntity), logicalSignal, physicalSignal);
                return;
            }

            // The result is only logged, so a failed write is not reported back to the client.
            boolean ok = LeverAccess.setSignal(blockEntity, state, level, pos, physicalSignal);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER setSignal result={} pos={} block={} blockEntity={} logicalSignal={} physicalSignal={}", ok, pos, LeverAccess.getBlockId(state), LeverAccess.describeBlockEntity(blockEntity), logicalSignal, physicalSignal);
        });
    }
}
