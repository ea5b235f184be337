// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a game server with one level and its players, written from the mod's calls; not the real class.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    /**
     * One overworld only; the host's server holds a level for each dimension.
     */
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerPlayer placeNewPlayer(UUID uuid, String name) {
        ServerPlayer player = new ServerPlayer(overworld, uuid, name);
        players.add(player);
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** Work handed over from the network, run at the start of the next tick. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public void tick() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        overworld.tick();
        afterTick();
    }

    protected void afterTick() {
    }

    /** A dedicated server has no client of its own; block updates go out through the override. */
    public void sendBlockUpdate(ServerLevel level, BlockPos pos) {
    }
}
