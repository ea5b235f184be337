// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): sound categories, written from the mod's calls; not the real class.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
