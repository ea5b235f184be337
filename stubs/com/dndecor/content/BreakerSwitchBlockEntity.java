// Replaces the DnDecor mod (dndecor:stepped_lever, dndecor:breaker_switch) for this stand-in: a small working copy written from the mod's calls, not DnDecor's code.
package com.dndecor.content;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BreakerSwitchBlockEntity extends BlockEntity {
    /** The switch position: 0 off, 1 half, 2 full. */
    int state;
    int lastChange;

    public BreakerSwitchBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    /** The raw position 0..2, not the redstone level. */
    public int getState() {
        return state;
    }

    /** The redstone level of the current position. */
    public int getSignal() {
        return switch (Math.max(0, Math.min(2, state))) {
            case 0 -> 0;
            case 1 -> 8;
            default -> 15;
        };
    }

    /** Sends this block entity's data to the clients. */
    public void sendData() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public CompoundTag getUpdateTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("State", state);
        tag.putInt("LastChange", lastChange);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        state = tag.getInt("State");
        lastChange = tag.getInt("LastChange");
    }
}
