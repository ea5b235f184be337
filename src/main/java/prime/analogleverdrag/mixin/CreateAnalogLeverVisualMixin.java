/*
 * Makes the analog lever's visual follow the logical state and wrench-inversion state from
 * CreateAnalogLeverVisualHooks, both for its indicator colour and for when it redraws. The block
 * entity is found reflectively by walking up the class chain for a field named blockEntity. It is
 * then passed to the colour-ratio hook inside animateLever and to the per-frame check in
 * beginFrame. The only state kept is the inversion flag from the previous frame.
 */
package prime.analogleverdrag.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.util.CreateAnalogLeverVisualHooks;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.redstone.analogLever.AnalogLeverVisual", remap = false)
public abstract class CreateAnalogLeverVisualMixin {
    /**
     * An inverted lever re-animates every frame anyway, so this flag only matters on the frame the
     * lever goes from inverted back to normal. That change triggers one final animateLever call.
     */
    @Unique
    private boolean analogleverdrag$lastWrenchInverted;

    /**
     * Shadowed so beginFrame can call the target's own animateLever, which in turn runs the
     * ModifyArg hook below.
     */
    @Shadow
    protected abstract void animateLever(float pt);

    /**
     * index = 2 is the float ratio of mixColors(int, int, float), and ordinal = 0 affects only the
     * first such call in animateLever.
     */
    @ModifyArg(method = "animateLever", at = @At(value = "INVOKE",
            target = "Lnet/createmod/catnip/theme/Color;mixColors(IIF)I", ordinal = 0), index = 2, require = 0)
    private float analogleverdrag$logicalIndicator(float ratio) {
        return CreateAnalogLeverVisualHooks.logicalIndicatorRatio(analogleverdrag$getBlockEntity(), ratio);
    }

    // Re-animate the lever when the wrench-inversion state changes, and every frame
    // while the lever is inverted.
    @Inject(method = "beginFrame", at = @At("TAIL"), require = 0)
    private void analogleverdrag$refreshSettledIndicator(@Coerce Object context, CallbackInfo ci) {
        boolean inverted = CreateAnalogLeverVisualHooks.isWrenchInverted(analogleverdrag$getBlockEntity());
        if (inverted || inverted != analogleverdrag$lastWrenchInverted) {
            // Uses the frame's partial tick so the redraw matches the frame's interpolation point.
            animateLever(analogleverdrag$partialTick(context));
        }
        analogleverdrag$lastWrenchInverted = inverted;
    }

    // Read partialTick() reflectively; falls back to 0 if it cannot be called.
    @Unique
    private float analogleverdrag$partialTick(Object context) {
        if (context == null) {
            return 0.0F;
        }
        // getMethod finds only a public no-argument partialTick on the context class or its
        // supertypes. A result that is not a Number, including null, counts as unreadable.
        try {
            Method method = context.getClass().getMethod("partialTick");
            Object value = method.invoke(context);
            if (!(value instanceof Number number)) {
                return 0.0F;
            }
            return number.floatValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    @Unique
    private Object analogleverdrag$getBlockEntity() {
        // Walks from the runtime class up to, but not including, Object, because the field may be
        // declared on a superclass. For example, if blockEntity sits on the parent class, the
        // first lookup throws NoSuchFieldException and the second finds it. An access failure
        // stops the search and returns null immediately.
        Class<?> current = getClass();
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField("blockEntity");
                field.setAccessible(true);
                return field.get(this);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (IllegalAccessException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }
}
