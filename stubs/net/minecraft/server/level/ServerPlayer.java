// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the server's copy of a player, written from the mod's calls; not the real class.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** Spectators may change nothing; adventure players may not break blocks by hand. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Ignores the held item, which the host consults before refusing a block break in
        // adventure mode.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }
}
