// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.content.blocks.throttle_lever;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A throttle whose 0..15 signal lives in its block entity and powers every side. An inverted
 * lever stores and emits the mirror (15 - s) of the position its handle is pulled to.
 */
public class ThrottleLeverBlock extends Block implements EntityBlock {
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");

    public ThrottleLeverBlock() {
        super(INVERTED);
    }

    /** Turns a handle position into the stored signal and back: the mirror when inverted. */
    public static int applyInversion(BlockState state, int signal) {
        return state.hasProperty(INVERTED) && state.getValue(INVERTED) ? 15 - signal : signal;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ThrottleLeverBlockEntity(pos, state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState blockState, BlockGetter blockAccess, BlockPos pos, Direction side) {
        return blockAccess.getBlockEntity(pos) instanceof ThrottleLeverBlockEntity lever ? lever.getState() : 0;
    }
}
