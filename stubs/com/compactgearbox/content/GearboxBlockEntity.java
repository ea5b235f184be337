// Replaces the Compact Gearbox mod (compactgearbox:sequential_gearbox, compactgearbox:compact_gearbox, compactgearbox:gearbox_controller) for this stand-in: a small working copy written from the mod's calls, not Compact Gearbox's code.
package com.compactgearbox.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shifting gears must happen with the gearbox cut off from the kinetic network. There is no
 * network here, so this keeps a plain record of the attach state and of the last gear change.
 */
public class GearboxBlockEntity extends BlockEntity {
    private boolean kineticsAttached = true;
    private boolean lastGearChangeDetached;

    public GearboxBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public void detachKinetics() {
        kineticsAttached = false;
    }

    public void attachKinetics() {
        kineticsAttached = true;
    }

    /** Notes each gear change and whether the gearbox was detached when it happened. */
    @Override
    public void setBlockState(BlockState blockState) {
        BlockState old = getBlockState();
        if (old.hasProperty(GearboxBlock.GEAR) && blockState.hasProperty(GearboxBlock.GEAR)
                && !old.getValue(GearboxBlock.GEAR).equals(blockState.getValue(GearboxBlock.GEAR))) {
            lastGearChangeDetached = !kineticsAttached;
        }
        super.setBlockState(blockState);
    }

    /** Sends this block entity's data to the clients. */
    public void sendData() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public boolean isKineticsAttached() {
        return kineticsAttached;
    }

    /** True when the latest gear change was written while kinetics were detached. */
    public boolean wasLastGearChangeDetached() {
        return lastGearChangeDetached;
    }
}
