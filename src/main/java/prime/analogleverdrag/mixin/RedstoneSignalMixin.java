/*
 * Hooks block-state redstone queries so that a linear lever which WrenchInvertState reports as
 * inverted returns its converted output instead of the computed value. Both the weak and the
 * direct signal query run after the original method returns and pass into one shared helper. The
 * helper exits early for non-Level lookups, other blocks or non-inverted levers, and otherwise
 * reads the lever's physical signal from its block entity and converts it.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class RedstoneSignalMixin {
    /**
     * require = 0 makes the injection optional, so a missing getSignal target does not stop the
     * game from loading.
     */
    @Inject(
        method = "getSignal",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void analogleverdrag$invertDnDecorSignal(BlockGetter blockGetter, BlockPos pos, Direction direction,
                                                      CallbackInfoReturnable<Integer> cir) {
        // A null side skips the attachment check, so the weak signal is inverted on every side.
        analogleverdrag$applyDnDecorWrenchInversion(blockGetter, pos, null, cir);
    }

    @Inject(
        method = "getDirectSignal",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void analogleverdrag$invertDnDecorDirectSignal(BlockGetter blockGetter, BlockPos pos, Direction direction,
                                                            CallbackInfoReturnable<Integer> cir) {
        analogleverdrag$applyDnDecorWrenchInversion(blockGetter, pos, direction, cir);
    }

    // For wrench-inverted linear levers, replace the returned signal with the inverted logical
    // output; a direct query passes its side, and only the side the lever is attached to is
    // strongly powered, so other sides keep the vanilla answer.
    private void analogleverdrag$applyDnDecorWrenchInversion(BlockGetter blockGetter, BlockPos pos, Direction directSide,
                                                              CallbackInfoReturnable<Integer> cir) {
        // The inverted-state lookup needs a Level, so any other BlockGetter keeps the original
        // return value.
        if (!(blockGetter instanceof Level level) || pos == null) {
            return;
        }

        // At runtime this is the mixed-in state instance, so the cast through Object is valid.
        BlockState state = (BlockState) (Object) this;
        if (!LeverAccess.isDnDecorLinearLever(state) || !WrenchInvertState.isInverted(level, pos, state)) {
            return;
        }
        Direction attached = LeverAccess.getAttachedDirection(state);
        // A lever with no attached direction is inverted on every queried side.
        if (directSide != null && attached != null && attached != directSide) {
            return;
        }

        // The block entity may hold the lever's level, so it is passed along with the state when
        // reading the physical signal.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        int physicalSignal = LeverAccess.getSignal(state, blockEntity);
        int logicalSignal = WrenchInvertState.visualToOutput(level, pos, state, physicalSignal);
        cir.setReturnValue(logicalSignal);
    }
}
