// Replaces the Create mod (create:analog_lever, create:wrench) for this stand-in: a small working copy written from the mod's calls, not Create's code.
package com.simibubi.create.content.redstone.analogLever;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A lever whose 0..15 signal lives in its block entity; it powers every side. */
public class AnalogLeverBlock extends Block implements EntityBlock {
    public AnalogLeverBlock() {
        super(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnalogLeverBlockEntity(pos, state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState blockState, BlockGetter blockAccess, BlockPos pos, Direction side) {
        return blockAccess.getBlockEntity(pos) instanceof AnalogLeverBlockEntity lever ? lever.getState() : 0;
    }
}
