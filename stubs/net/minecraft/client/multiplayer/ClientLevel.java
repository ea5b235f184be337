// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client's copy of a level, written from the mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** Joins with the blocks of the server's level, as its chunk data would bring them. */
    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), true);
        copyBlocksFrom(serverLevel);
    }

    /** On the client this only asks for a re-render, and nothing is rendered here. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
