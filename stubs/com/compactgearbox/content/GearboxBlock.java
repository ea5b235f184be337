// Replaces the Compact Gearbox mod (compactgearbox:sequential_gearbox, compactgearbox:compact_gearbox, compactgearbox:gearbox_controller) for this stand-in: a small working copy written from the mod's calls, not Compact Gearbox's code.
package com.compactgearbox.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A gearbox whose selected gear is the block state's "gear": 0 is reverse, 1 neutral, 2..6 the
 * forward gears. It starts in neutral.
 */
public class GearboxBlock extends Block implements EntityBlock {
    public static final IntegerProperty GEAR = IntegerProperty.create("gear", 0, 6);

    public GearboxBlock() {
        super(GEAR);
        registerDefaultState(defaultBlockState().setValue(GEAR, 1));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GearboxBlockEntity(pos, state);
    }
}
