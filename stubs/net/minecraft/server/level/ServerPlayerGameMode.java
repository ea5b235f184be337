// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a server player's game mode, written from the mod's calls; not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    /**
     * Always survival here; the host's game mode can be changed.
     */
    private final GameType gameType = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameType;
    }
}
