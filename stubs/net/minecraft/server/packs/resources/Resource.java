// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): one resource file, written from the mod's calls; not the real class.
package net.minecraft.server.packs.resources;

import java.net.URL;

public record Resource(URL url) {
}
