// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): what a payload handler knows of where the payload came from, written from the mod's calls; not the real class.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sender on the server, the local player on the client. */
    Player player();

    PacketFlow flow();

    /** Runs the task on the receiving side's next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
