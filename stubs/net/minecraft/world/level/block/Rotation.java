// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): block rotations, written from the mod's calls; not the real class.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
