// Replaces the DnDecor mod (dndecor:stepped_lever, dndecor:breaker_switch) for this stand-in: a small working copy written from the mod's calls, not DnDecor's code.
package com.dndecor.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A three-position switch (off, half, full); the position lives in its block entity. */
public class BreakerSwitchBlock extends Block implements EntityBlock {
    public BreakerSwitchBlock() {
        super(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BreakerSwitchBlockEntity(pos, state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /** Position 0, 1 or 2 sends 0, 8 or 15 to every side. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return level.getBlockEntity(pos) instanceof BreakerSwitchBlockEntity breaker ? breaker.getSignal() : 0;
    }
}
