// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the two hands, written from the mod's calls; not the real class.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
