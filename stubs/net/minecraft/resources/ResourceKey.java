// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a typed registry key (used for dimensions), written from the mod's calls; not the real class.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    /**
     * Takes no registry key, unlike the host's, so equal locations always give equal keys.
     */
    public static <T> ResourceKey<T> create(ResourceLocation location) {
        return new ResourceKey<>(location);
    }
}
