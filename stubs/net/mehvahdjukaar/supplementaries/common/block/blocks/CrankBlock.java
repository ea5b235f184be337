// Replaces the Supplementaries mod (supplementaries:crank, supplementaries:pulley_block, supplementaries:rope) for this stand-in: a small working copy written from the mod's calls, not Supplementaries' code.
package net.mehvahdjukaar.supplementaries.common.block.blocks;

import net.mehvahdjukaar.supplementaries.Supplementaries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A crank on the face of a block: each turn moves its "power" one of sixteen positions round the
 * dial. "facing" points away from the block it sits on, which it powers directly.
 */
public class CrankBlock extends Block {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final SoundEvent CRANK_SOUND = SoundEvent.createVariableRangeEvent(Supplementaries.id("block.crank"));

    public CrankBlock() {
        super(POWER, FACING);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    /**
     * One step round the dial: +1, or -1 when counter-clockwise, wrapping 15 to 0 and 0 to 15. The
     * block behind is told too, since it is the one the crank powers directly.
     */
    public void turn(BlockState state, Level level, BlockPos pos, boolean ccw, Player player) {
        int power = Math.floorMod(state.getValue(POWER) + (ccw ? -1 : 1), 16);
        BlockState newState = state.setValue(POWER, power);
        level.setBlock(pos, newState, Block.UPDATE_ALL);
        level.updateNeighborsAt(pos.relative(newState.getValue(FACING).getOpposite()), this);
        float pitch = 0.5f + power / 15.0f * 0.5f;
        level.playSound(null, pos, CRANK_SOUND, SoundSource.BLOCKS, 0.5f, pitch);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWER);
    }

    /** Only the block it is mounted on is powered directly. */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == state.getValue(FACING) ? state.getValue(POWER) : 0;
    }
}
