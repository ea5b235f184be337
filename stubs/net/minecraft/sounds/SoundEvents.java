// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the vanilla sounds the mod plays, written from the mod's calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent LEVER_CLICK = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.lever.click"));

    private SoundEvents() {
    }
}
