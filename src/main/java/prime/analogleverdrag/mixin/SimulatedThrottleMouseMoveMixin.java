/*
 * Hooks the hold-interaction handler of an optional throttle block so that, when
 * SimulatedThrottleWheelCompat asks for it, mouse movement is swallowed and releasing the use key
 * does not end the hold. Both hooks answer with the same consumed result built by the compat
 * class. If that result cannot be built and comes back null, the original method runs as normal.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.client.compat.SimulatedThrottleWheelCompat;

@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction", remap = false)
public abstract class SimulatedThrottleMouseMoveMixin {
    @Inject(method = "onMouseMove", at = @At("HEAD"), cancellable = true, require = 0)
    private void analogleverdrag$suppressThrottleMouseMove(double mouseX, double mouseY,
                                                           CallbackInfoReturnable<Object> cir) {
        if (!SimulatedThrottleWheelCompat.shouldSuppressSimulatedMouseMove()) {
            return;
        }
        Object consumed = SimulatedThrottleWheelCompat.createConsumedMouseMoveResult();
        // setReturnValue on a cancellable callback also cancels the method, so a non-null result
        // skips the original onMouseMove entirely.
        if (consumed != null) {
            cir.setReturnValue(consumed);
        }
    }

    @Inject(method = "onUse", at = @At("HEAD"), cancellable = true, require = 0)
    private void analogleverdrag$keepThrottleOpenOnUseRelease(int key, int action, KeyMapping mapping,
                                                                CallbackInfoReturnable<Object> cir) {
        // Only the release action is intercepted; presses and repeats always reach the original
        // onUse.
        if (action == com.mojang.blaze3d.platform.InputConstants.RELEASE && SimulatedThrottleWheelCompat.shouldKeepThrottleOpenOnUseRelease()) {
            Object consumed = SimulatedThrottleWheelCompat.createConsumedMouseMoveResult();
            if (consumed != null) {
                cir.setReturnValue(consumed);
            }
        }
    }
}
