// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a mod payload and its type id, written from the mod's calls; not the real class.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
