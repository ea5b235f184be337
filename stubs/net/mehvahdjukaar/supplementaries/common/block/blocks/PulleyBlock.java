// Replaces the Supplementaries mod (supplementaries:crank, supplementaries:pulley_block, supplementaries:rope) for this stand-in: a small working copy written from the mod's calls, not Supplementaries' code.
package net.mehvahdjukaar.supplementaries.common.block.blocks;

import net.mehvahdjukaar.supplementaries.Supplementaries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A wheel on an "axis" that winds the rope hanging straight below it. */
public class PulleyBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public PulleyBlock() {
        super(AXIS);
    }

    /**
     * Turns the wheel a quarter: CLOCKWISE_90 pulls the rope up one block, COUNTERCLOCKWISE_90
     * lets it down one block into air. The side it is turned from does not matter here. Answers
     * whether the rope changed.
     */
    public boolean windPulley(BlockState state, BlockPos pos, LevelAccessor level, Rotation rotation, Direction direction) {
        // Rope here is made from nothing and removed to nothing. The Supplementaries pulley
        // instead takes rope from its own slot and stores it back there.
        BlockPos lowest = lowestRope(pos, level);
        if (rotation == Rotation.CLOCKWISE_90) {
            return lowest != null && level.setBlock(lowest, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (rotation == Rotation.COUNTERCLOCKWISE_90) {
            BlockPos target = lowest != null ? lowest.below() : pos.below();
            return level.getBlockState(target).isAir()
                    && level.setBlock(target, Supplementaries.ROPE.defaultBlockState(), Block.UPDATE_ALL);
        }
        return false;
    }

    /** The bottom of the unbroken rope column under the pulley, or null when none hangs there. */
    private static BlockPos lowestRope(BlockPos pulleyPos, LevelAccessor level) {
        BlockPos lowest = null;
        for (BlockPos pos = pulleyPos.below(); level.getBlockState(pos).getBlock() == Supplementaries.ROPE; pos = pos.below()) {
            lowest = pos;
        }
        return lowest;
    }
}
