// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.network.packets;

import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverBlock;
import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The client's request to pull the throttle lever at pos to a handle position (logical signal). */
public record ThrottleLeverSignalPacket(BlockPos pos, int signal) implements CustomPacketPayload {
    public static final Type<ThrottleLeverSignalPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "throttle_lever_signal"));

    @Override
    public Type<ThrottleLeverSignalPacket> type() {
        return TYPE;
    }

    /**
     * Runs on the server: stores the signal (mirrored on an inverted lever), sends the block to
     * clients and tells the neighbours their input changed. Anything but a loaded lever is ignored.
     */
    public void handle(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Level level = player.level();
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof ThrottleLeverBlockEntity lever)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        lever.setState(ThrottleLeverBlock.applyInversion(state, Mth.clamp(signal, 0, 15)));
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, state.getBlock());
    }
}
