// Replaces the DnDecor mod (dndecor:stepped_lever, dndecor:breaker_switch) for this stand-in: a small working copy written from the mod's calls, not DnDecor's code.
package com.dndecor.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A lever with sixteen notches; the notch is the block state's "power", so no block entity is needed. */
public class SteppedLeverBlock extends Block {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public SteppedLeverBlock() {
        super(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING, POWER);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWER);
    }
}
