// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the random source in a block's animateTick signature, written from the mod's calls; not the real class.
package net.minecraft.util;

public interface RandomSource {
    int nextInt(int bound);
}
