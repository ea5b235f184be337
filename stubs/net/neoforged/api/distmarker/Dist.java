// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the two physical sides, written from the mod's calls; not the real class.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
