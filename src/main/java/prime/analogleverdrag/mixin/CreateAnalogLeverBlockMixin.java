/*
 * Hooks the analog lever block so its redstone output and ambient particles follow the logical
 * state kept by CreateAnalogLeverVisualHooks, not the block's own. Both injections are optional
 * (@Pseudo with require = 0). If the target class or methods are absent, the game still loads and
 * the hooks do nothing.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.util.CreateAnalogLeverVisualHooks;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.redstone.analogLever.AnalogLeverBlock", remap = false)
public abstract class CreateAnalogLeverBlockMixin {
    /**
     * Runs after the original getSignal has computed its value, then passes that value to
     * logicalSignal along with the position and state. Whatever logicalSignal returns becomes the
     * emitted signal.
     */
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true, require = 0)
    private void analogleverdrag$logicalSignal(BlockState blockState, BlockGetter blockAccess, BlockPos pos,
                                                Direction side, CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CreateAnalogLeverVisualHooks.logicalSignal(blockAccess, pos, blockState, cir.getReturnValue()));
    }

    /**
     * Injected at HEAD, so cancelling skips the whole particle routine whenever
     * shouldSuppressCreateParticles returns true for this position and state.
     */
    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true, require = 0)
    private void analogleverdrag$suppressLogicalZeroParticles(BlockState state, Level level, BlockPos pos,
                                                               RandomSource random, CallbackInfo ci) {
        if (CreateAnalogLeverVisualHooks.shouldSuppressCreateParticles(level, pos, state)) {
            ci.cancel();
        }
    }
}
