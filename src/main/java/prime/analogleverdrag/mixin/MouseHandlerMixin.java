/*
 * Sends mouse wheel and mouse movement to LeverDragClient while a lever drag is active, so the
 * input moves the control instead of going through vanilla handling. Movement is caught at two
 * points in turnPlayer. The HEAD hook reads the accumulated delta fields reflectively, scales
 * them, and cancels the method when the drag consumes them. The redirect on LocalPlayer.turn
 * catches movement the HEAD hook left alone. The reflective helpers never throw: a failed read or
 * call gives null and is logged once per name through a shared set.
 */
package prime.analogleverdrag.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.LeverDragClient;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    /**
     * One-shot flags, so each debug message appears once per run.
     */
    private static boolean analogleverdrag$loggedActiveHeadInject;
    private static boolean analogleverdrag$loggedActiveRedirect;
    /**
     * Keys are prefixed by kind ("read:", "method:", or the bare field name for writes), so a
     * failed read and a failed write of the same field are each logged once.
     */
    private static final Set<String> analogleverdrag$missingFieldsLogged = new HashSet<>();

    /**
     * Only the vertical wheel amount is forwarded. Returning true cancels vanilla scroll handling
     * for both axes.
     */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true, require = 0)
    private void analogleverdrag$useMouseWheelForLeverDrag(long window, double horizontal, double vertical,
                                                           CallbackInfo ci) {
        if (LeverDragClient.onMouseScroll(vertical)) {
            ci.cancel();
        }
    }

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void analogleverdrag$captureMouseDeltaBeforeCameraRedirects(CallbackInfo ci) {
        if (!LeverDragClient.isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.options == null) {
            return;
        }

        MouseHandler self = (MouseHandler) (Object) this;
        Double rawX = analogleverdrag$getAccumulatedMouseDelta(self, true);
        Double rawY = analogleverdrag$getAccumulatedMouseDelta(self, false);
        if (rawX == null || rawY == null) {
            return;
        }
        // Cancelling below skips vanilla's own reset of the delta, so the movement is only taken
        // here when this hook can zero the delta fields; a delta seen only through the velocity
        // getters is left to vanilla and the redirect below.
        if (!analogleverdrag$canClearAccumulatedMouseDelta(self)) {
            return;
        }

        // Cubic sensitivity curve. With sensitivity 0.5, the base is 0.5*0.6+0.2 = 0.5 and the
        // multiplier is 0.5³*8 = 1.0, so raw deltas pass through unchanged.
        double sensitivity = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        double multiplier = sensitivity * sensitivity * sensitivity * 8.0D;
        double yawDelta = rawX * multiplier;
        // Pitch flips sign when the invert-Y option is on. For example, a raw 2.0 at multiplier
        // 1.0 becomes -2.0.
        double pitchDelta = rawY * multiplier * (minecraft.options.invertYMouse().get() ? -1.0D : 1.0D);

        if (!analogleverdrag$loggedActiveHeadInject) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin HEAD hook is active; consuming mouse movement before camera redirects");
            analogleverdrag$loggedActiveHeadInject = true;
        }

        // The fields are zeroed only when the drag consumed the movement. Otherwise turnPlayer
        // continues, and vanilla and the redirect handle the same delta.
        if (LeverDragClient.onMouseTurn(yawDelta, pitchDelta)) {
            analogleverdrag$clearAccumulatedMouseDelta(self);
            ci.cancel();
        }
    }

    /**
     * Fallback path, which receives the deltas vanilla itself passes to turn. If the drag consumes
     * them, the player is not turned; otherwise the original call is made.
     */
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), require = 0)
    private void analogleverdrag$useMouseDeltaForLeverDrag(LocalPlayer player, double yawDelta, double pitchDelta) {
        if (LeverDragClient.isActive() && !analogleverdrag$loggedActiveRedirect) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin redirect fallback is active and receiving mouse movement");
            analogleverdrag$loggedActiveRedirect = true;
        }
        if (LeverDragClient.onMouseTurn(yawDelta, pitchDelta)) {
            return;
        }
        player.turn(yawDelta, pitchDelta);
    }

    /**
     * Returns null only when all three sources fail. A field that is not of type double counts as
     * a failure, and so does a getter result that is not a Double.
     */
    private static Double analogleverdrag$getAccumulatedMouseDelta(MouseHandler handler, boolean xAxis) {
        // Tries the readable field name first, then the obfuscated one, then a velocity getter.
        String officialField = xAxis ? "accumulatedDX" : "accumulatedDY";
        String obfuscatedField = xAxis ? "n" : "o";

        Double officialValue = analogleverdrag$tryGetDouble(handler, officialField);
        if (officialValue != null) {
            return officialValue;
        }
        Double obfuscatedValue = analogleverdrag$tryGetDouble(handler, obfuscatedField);
        if (obfuscatedValue != null) {
            return obfuscatedValue;
        }
        return analogleverdrag$tryInvokeDouble(handler, xAxis ? "getXVelocity" : "getYVelocity");
    }

    /** The delta can be zeroed only through its fields, under either name, on both axes. */
    private static boolean analogleverdrag$canClearAccumulatedMouseDelta(MouseHandler handler) {
        // Each axis needs at least one readable double field. For example, accumulatedDX present
        // but both accumulatedDY and o missing gives false.
        return (analogleverdrag$tryGetDouble(handler, "accumulatedDX") != null || analogleverdrag$tryGetDouble(handler, "n") != null)
                && (analogleverdrag$tryGetDouble(handler, "accumulatedDY") != null || analogleverdrag$tryGetDouble(handler, "o") != null);
    }

    /**
     * Writes both name pairs without checking which exist. A name absent in the running game
     * fails, is logged once, and is otherwise ignored.
     */
    private static void analogleverdrag$clearAccumulatedMouseDelta(MouseHandler handler) {
        analogleverdrag$trySetDouble(handler, "accumulatedDX", 0.0D);
        analogleverdrag$trySetDouble(handler, "accumulatedDY", 0.0D);
        analogleverdrag$trySetDouble(handler, "n", 0.0D);
        analogleverdrag$trySetDouble(handler, "o", 0.0D);
    }

    private static Double analogleverdrag$tryGetDouble(Object target, String fieldName) {
        try {
            // getDeclaredField looks only at the instance's own class, so a field inherited from a
            // superclass is not found.
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            if (field.getType() != Double.TYPE) {
                return null;
            }
            return field.getDouble(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            if (analogleverdrag$missingFieldsLogged.add("read:" + fieldName)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin could not read field '{}'; continuing fail-soft", fieldName);
            }
            return null;
        }
    }

    private static Double analogleverdrag$tryInvokeDouble(Object target, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones. A primitive double
            // return is boxed by invoke, so it passes the Double check.
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            if (!(value instanceof Double doubleValue)) {
                return null;
            }
            return doubleValue;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            if (analogleverdrag$missingFieldsLogged.add("method:" + methodName)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin could not call method '{}'; continuing fail-soft", methodName);
            }
            return null;
        }
    }

    private static void analogleverdrag$trySetDouble(Object target, String fieldName, double value) {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // A field of another type is left untouched, and no log entry is written.
            if (field.getType() == Double.TYPE) {
                field.setDouble(target, value);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            if (analogleverdrag$missingFieldsLogged.add(fieldName)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin could not access field '{}'; continuing fail-soft", fieldName);
            }
        }
    }
}
