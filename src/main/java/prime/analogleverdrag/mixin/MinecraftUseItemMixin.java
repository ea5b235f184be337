/*
 * Gives ClientEvents the first say over Minecraft.startUseItem. When beforeMinecraftStartUseItem
 * returns true, the whole use routine is skipped for that click. With require = 0, the game still
 * loads if the hook cannot be applied.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.client.ClientEvents;

@Mixin(Minecraft.class)
public abstract class MinecraftUseItemMixin {
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void analogleverdrag$cancelHeldHoverDefaultUse(CallbackInfo ci) {
        if (ClientEvents.beforeMinecraftStartUseItem()) {
            ci.cancel();
        }
    }
}
