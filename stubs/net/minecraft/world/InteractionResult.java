// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): interaction outcomes, written from the mod's calls; not the real class.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS
}
