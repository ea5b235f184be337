// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): where a lever-like block is attached, written from the mod's calls; not the real class.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR,
    WALL,
    CEILING
}
