// Replaces the Create mod (create:analog_lever, create:wrench) for this stand-in: a small working copy written from the mod's calls, not Create's code.
package com.simibubi.create.content.redstone.analogLever;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AnalogLeverBlockEntity extends BlockEntity {
    int state;
    int lastChange;
    LerpedFloat clientState = new LerpedFloat();

    public AnalogLeverBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public int getState() {
        return state;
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
        tag.putInt("ChangeTimer", lastChange);
        return tag;
    }

    /** The client eases its handle toward the server's value. */
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        state = tag.getInt("State");
        lastChange = tag.getInt("ChangeTimer");
        clientState.chase(state, 0.2D, LerpedFloat.Chaser.EXP);
    }
}
