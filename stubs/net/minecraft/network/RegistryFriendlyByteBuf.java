// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the play-phase packet buffer, written from the mod's calls; not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The host's constructor also takes the registry access.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
