// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a payload handler, written from the mod's calls; not the real class.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
