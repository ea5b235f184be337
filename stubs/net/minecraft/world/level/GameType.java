// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): game modes, written from the mod's calls; not the real class.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
