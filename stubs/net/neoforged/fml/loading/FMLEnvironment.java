// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the side this game runs on, written from the mod's calls; not the real class.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** A client, as in singleplayer; a dedicated-server start sets DEDICATED_SERVER first. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
