// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.content.blocks.throttle_lever;

import dev.simulated_team.simulated.network.packets.ThrottleLeverSignalPacket;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;
import foundry.veil.api.network.VeilPacketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The client side of holding a throttle lever: dragging the mouse moves the handle, and each new
 * signal is sent to the server. Values are logical (the handle position, before inversion).
 */
public class ThrottleLeverHoldInteraction extends BlockHoldInteraction {
    /** Vertical mouse travel, in pixels, that moves the handle through its whole range. */
    private static final float FULL_RANGE_PIXELS = 120.0F;

    /** Handle position as a signal, 0..15; public so a test can read what the hold holds. */
    public int signal;
    /** The signal last sent to the server, so an unchanged position is not sent again. */
    public int lastSignal;
    /** Handle position, 0 (bottom) to 1 (top). */
    public float value;

    /** Starts from the lever's current handle position. */
    @Override
    protected void onStartHold(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        int physical = blockEntity instanceof ThrottleLeverBlockEntity lever ? lever.getState() : 0;
        signal = ThrottleLeverBlock.applyInversion(level.getBlockState(pos), physical);
        lastSignal = signal;
        value = signal / 15.0F;
    }

    /** Moving the mouse up raises the handle; a changed signal goes to the server. */
    @Override
    protected void onHeldMouseMove(double deltaX, double deltaY) {
        value = Mth.clamp(value - (float) (deltaY / FULL_RANGE_PIXELS), 0.0F, 1.0F);
        signal = Math.round(value * 15.0F);
        if (signal != lastSignal) {
            lastSignal = signal;
            VeilPacketManager.server().sendPacket(new ThrottleLeverSignalPacket(getInteractionPos(), signal));
        }
    }
}
