// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): event hooks the game calls, written from the mod's calls; not the real class.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Posts the break event a player's block break fires; listeners may cancel it. */
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        // Ignores gameType; the host may cancel before posting.
        return NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
    }
}
