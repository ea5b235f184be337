// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the singleplayer server inside the client, written from the mod's calls; not the real class.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The block and its block entity data reach the client on its next tick, like a packet. */
    @Override
    public void sendBlockUpdate(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag data = blockEntity != null ? blockEntity.getUpdateTag() : null;
        minecraft.execute(() -> {
            if (minecraft.level != null && minecraft.level.dimension().equals(level.dimension())) {
                minecraft.level.applyBlockUpdate(pos, state, data);
            }
        });
    }

    /** The server owns inventories: the local player's slots are sent back after each tick. */
    @Override
    protected void afterTick() {
        LocalPlayer local = minecraft.player;
        ServerPlayer player = local != null ? getPlayer(local.getUUID()) : null;
        if (player == null) {
            return;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            local.getInventory().setItem(slot, player.getInventory().getItem(slot));
        }
    }
}
