package prime.analogleverdrag.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

/**
 * Both redstone signal queries on Level are rewritten after vanilla computes them, so neighbours
 * read the lever's logical value instead of its physical pose.
 */
@Mixin(Level.class)
public abstract class LevelRedstoneSignalMixin {
    /**
     * require = 0 lets the game load if the target is absent; the lever then just reports its
     * physical signal.
     */
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true, require = 0)
    private void analogleverdrag$logicalLeverSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        analogleverdrag$applyLogicalLeverSignal(pos, null, cir);
    }

    @Inject(method = "getDirectSignal", at = @At("RETURN"), cancellable = true, require = 0)
    private void analogleverdrag$logicalLeverDirectSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        analogleverdrag$applyLogicalLeverSignal(pos, direction, cir);
    }

    /**
     * Leaves the return value untouched unless the block at pos is invertible and currently marked
     * inverted. A direct query passes its side: a lever strongly powers only the block it is
     * attached to, so every other side keeps the vanilla answer.
     */
    private void analogleverdrag$applyLogicalLeverSignal(BlockPos pos, Direction directSide, CallbackInfoReturnable<Integer> cir) {
        Level level = (Level) (Object) this;

        if (pos == null) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        if (!WrenchInvertState.isInvertible(state) || !WrenchInvertState.isInverted(level, pos, state)) {
            return;
        }
        Direction attached = LeverAccess.getAttachedDirection(state);
        if (directSide != null && attached != null && attached != directSide) {
            return;
        }

        // Replace the physical lever output with its inverted logical value.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The physical signal is recomputed from the lever itself rather than taken from cir,
        // because the queried position is the lever's own.
        int physicalSignal = LeverAccess.getSignal(state, blockEntity);
        int logicalSignal = WrenchInvertState.visualToOutput(level, pos, state, physicalSignal);
        cir.setReturnValue(logicalSignal);
    }
}
