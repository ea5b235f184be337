// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): packet directions, written from the mod's calls; not the real class.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
