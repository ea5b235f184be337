// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the render buffer source, written from the mod's calls; not the real class.
package net.minecraft.client.renderer;

/** Only named in a mixin handler signature; the mod never calls it. */
public interface MultiBufferSource {
}
