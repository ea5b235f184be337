/*
 * Changes the analog lever renderer's indicator colour. The block entity being drawn is stored in
 * a per-thread slot at the start of renderSafe, read at the first Color.mixColors call inside it,
 * and removed on return. The mix ratio passed to that call is replaced by logicalIndicatorRatio.
 * The capture must happen before the ModifyArg hook runs, or the ratio would be computed for the
 * wrong lever.
 */
package prime.analogleverdrag.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.util.CreateAnalogLeverVisualHooks;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.redstone.analogLever.AnalogLeverRenderer", remap = false)
public abstract class CreateAnalogLeverRendererMixin {
    /**
     * A ThreadLocal keeps the captured lever separate for each thread. If the capture hook did not
     * run, get() returns null and logicalIndicatorRatio receives null.
     */
    @Unique
    private static final ThreadLocal<Object> analogleverdrag$currentAnalogLever = new ThreadLocal<>();

    // Remember the block entity being rendered so the indicator color hook can read it.
    @Inject(method = "renderSafe", at = @At("HEAD"), require = 0)
    private void analogleverdrag$capture(@Coerce Object blockEntity, float partialTicks, PoseStack poseStack,
                                          MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        analogleverdrag$currentAnalogLever.set(blockEntity);
    }

    /**
     * Removing the value on RETURN stops a stale lever leaking into a later render on the same
     * thread. Only normal returns reach this hook; if renderSafe throws, the value stays set until
     * the next capture overwrites it.
     */
    @Inject(method = "renderSafe", at = @At("RETURN"), require = 0)
    private void analogleverdrag$clear(@Coerce Object blockEntity, float partialTicks, PoseStack poseStack,
                                        MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        analogleverdrag$currentAnalogLever.remove();
    }

    /**
     * index = 2 selects the float ratio argument of mixColors(int, int, float), and ordinal = 0
     * limits the change to the first such call in renderSafe.
     */
    @ModifyArg(method = "renderSafe", at = @At(value = "INVOKE",
            target = "Lnet/createmod/catnip/theme/Color;mixColors(IIF)I", ordinal = 0), index = 2, require = 0)
    private float analogleverdrag$logicalIndicator(float ratio) {
        return CreateAnalogLeverVisualHooks.logicalIndicatorRatio(analogleverdrag$currentAnalogLever.get(), ratio);
    }
}
