// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): sends payloads across the singleplayer connection, written from the mod's calls; not the real class.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the local player to the singleplayer server; nothing is sent before joining. */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        // This stub drops the payload unless playing singleplayer; NeoForge also sends to a remote
        // server.
        if (server == null || minecraft.player == null) {
            return;
        }
        ServerPlayer sender = server.getPlayer(minecraft.player.getUUID());
        NetworkRegistry.deliver(payload, PacketFlow.SERVERBOUND, sender, server::execute);
    }

    /** Reaches the player only when it is this client's own player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !minecraft.player.getUUID().equals(player.getUUID())) {
            return;
        }
        NetworkRegistry.deliver(payload, PacketFlow.CLIENTBOUND, minecraft.player, minecraft::execute);
    }
}
