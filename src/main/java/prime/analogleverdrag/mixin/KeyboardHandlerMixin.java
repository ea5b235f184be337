/*
 * Intercepts raw key events at the start of KeyboardHandler.keyPress so gearbox keys reach
 * LeverDragClient before normal key handling. Only press and repeat actions pass through, and only
 * while the gearbox helper reports itself active. A key is swallowed only when
 * handleDirectGearKeyPress claims it.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.client.KeyboardHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.client.LeverDragClient;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void analogleverdrag$compactGearboxDirectKeys(long windowPointer, int key, int scanCode, int action,
                                                          int modifiers, CallbackInfo ci) {
        // Release actions always go through to vanilla unchanged, even for keys whose press this
        // hook cancelled.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return;
        }
        if (!LeverDragClient.isCompactGearboxActive()) {
            return;
        }
        if (LeverDragClient.handleDirectGearKeyPress(key, scanCode)) {
            ci.cancel();
        }
    }
}
