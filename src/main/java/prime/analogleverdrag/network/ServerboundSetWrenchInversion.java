/*
 * Sets or clears the wrench inversion of a lever-like block at a client's request, which changes
 * how the block's handle position maps to its output signal. The handler runs on the game thread
 * and requires reach, a create:wrench in the main hand, permission to act on the block, an
 * invertible block and a writable block entity. It reads the old handle and output values under
 * the previous inversion, stores the new flag, and keeps the handle's raw state while
 * reinterpreting it. It then notifies clients of the block and updates the neighbours, so redstone
 * around it sees the new output.
 */
package prime.analogleverdrag.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundSetWrenchInversion(BlockPos pos, boolean inverted, boolean preserveHandlePosition) implements CustomPacketPayload {
    public static final Type<ServerboundSetWrenchInversion> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("analogleverdrag", "set_wrench_inversion"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetWrenchInversion> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundSetWrenchInversion::pos,
            ByteBufCodecs.BOOL, ServerboundSetWrenchInversion::inverted,
            ByteBufCodecs.BOOL, ServerboundSetWrenchInversion::preserveHandlePosition,
            ServerboundSetWrenchInversion::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundSetWrenchInversion packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion ignored: context player is not ServerPlayer: {}", context.player());
                return;
            }

            Level level = player.level();
            BlockPos pos = packet.pos();
            // This is the squared distance to the block centre; the limit of 16.0 allows up to 4
            // blocks.
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion ignored: too far pos={}", pos);
                return;
            }

            // The client only supplies a position, so the wrench, the game mode and the block's
            // protection are checked here again, as the pickup handler does.
            if (!"create:wrench".equals(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString())) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion ignored: main hand is not create:wrench pos={}", pos);
                return;
            }
            // blockActionRestricted covers game-mode limits for this position, and mayInteract
            // covers areas the level protects, such as spawn protection; failing either drops the
            // request.
            if (player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer()) || !level.mayInteract(player, pos)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion ignored: player may not modify block pos={}", pos);
                return;
            }

            BlockState state = level.getBlockState(pos);
            if (!WrenchInvertState.isInvertible(state)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion ignored: block is not invertible pos={} block={}", pos, state.getBlock());
                return;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!LeverAccess.canWriteSignal(state, blockEntity)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion ignored: cannot write signal pos={} block={} blockEntity={}", pos, LeverAccess.getBlockId(state), LeverAccess.describeBlockEntity(blockEntity));
                return;
            }

            // These values are read before the inversion flag changes, so oldLogicalSignal is the
            // output under the previous inversion; moving these lines below the set call would
            // make the old and new logical values come from the same mapping.
            int oldPhysicalSignal = LeverAccess.getSignal(state, blockEntity);
            int oldLogicalSignal = WrenchInvertState.visualToOutput(level, pos, state, oldPhysicalSignal);

            boolean preserveHandlePosition = true;
            // The new flag is stored before the new logical value is computed, so the
            // visualToOutput call that follows applies the new mapping to the unchanged handle
            // value.
            WrenchInvertState.set(level, pos, state, packet.inverted());
            boolean ok = true;
            int newPhysicalSignal;
            int newLogicalSignal;

            if (preserveHandlePosition) {
                // Visual-only mode: keep the lever handle / crank position at the exact same raw block state,
                // and only reinterpret the logical signal represented by that visual position.
                newPhysicalSignal = oldPhysicalSignal;
                newLogicalSignal = WrenchInvertState.visualToOutput(level, pos, state, newPhysicalSignal);
                if (blockEntity != null) {
                    // Marks the block entity as changed so that its chunk is saved with the
                    // change; a block with no block entity skips this.
                    blockEntity.setChanged();
                }
                // UPDATE_CLIENTS sends the update to clients without the neighbour update that
                // UPDATE_NEIGHBORS would trigger; neighbours are updated afterwards by updateAllNeighbors.
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            } else {
                // Alternate mode: keep the logical output stable and recompute the raw state.
                newLogicalSignal = oldLogicalSignal;
                newPhysicalSignal = WrenchInvertState.outputToVisual(level, pos, state, oldLogicalSignal);
                ok = LeverAccess.setSignal(blockEntity, state, level, pos, newPhysicalSignal);
            }
            // This runs after the flag has changed, so neighbours re-read the block's output even
            // though its block state is the same as before.
            updateAllNeighbors(level, pos, state.getBlock());
            AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench inversion set pos={} inverted={} preserveHandle={} oldPhysical={} oldLogical={} newPhysical={} newLogical={} result={}", pos, packet.inverted(), preserveHandlePosition, oldPhysicalSignal, oldLogicalSignal, newPhysicalSignal, newLogicalSignal, ok);
        });
    }

    /**
     * Notifies the neighbours of the block and of each of its six adjacent positions, so blocks up
     * to two steps away, such as components powered through an adjacent solid block, re-evaluate
     * their input.
     */
    private static void updateAllNeighbors(Level level, BlockPos pos, Block block) {
        level.updateNeighborsAt(pos, block);
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), block);
        }
    }
}
