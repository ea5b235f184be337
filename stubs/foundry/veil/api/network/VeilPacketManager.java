// Replaces the Veil mod for this stand-in: a small working copy written from the mod's reflective calls, not Veil's code.
package foundry.veil.api.network;

import dev.simulated_team.simulated.network.packets.ThrottleLeverSignalPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends packets from the client; here the only server is the singleplayer one in this JVM. */
public final class VeilPacketManager {
    private static final PacketSink SERVER = new PacketSink();

    private VeilPacketManager() {
    }

    /** The way to the server the local player is on. */
    public static PacketSink server() {
        return SERVER;
    }

    /** One destination for packets. */
    public static final class PacketSink {
        private PacketSink() {
        }

        /**
         * Hands each packet to the server's next tick as the local player's. This Veil carries only
         * the one serverbound packet in use, Simulated's throttle signal; others are refused. With
         * no server or player, the packets go nowhere, as with no connection.
         */
        public void sendPacket(CustomPacketPayload... packets) {
            for (CustomPacketPayload packet : packets) {
                if (!(packet instanceof ThrottleLeverSignalPacket)) {
                    throw new IllegalArgumentException("No server handler for " + packet.type().id());
                }
            }
            Minecraft minecraft = Minecraft.getInstance();
            IntegratedServer server = minecraft.getSingleplayerServer();
            if (server == null || minecraft.player == null) {
                return;
            }
            ServerPlayer player = server.getPlayer(minecraft.player.getUUID());
            for (CustomPacketPayload packet : packets) {
                ThrottleLeverSignalPacket signalPacket = (ThrottleLeverSignalPacket) packet;
                server.execute(() -> signalPacket.handle(player));
            }
        }
    }
}
