// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.content.blocks.throttle_lever;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the signal the lever emits; block updates carry it to the client's copy. */
public class ThrottleLeverBlockEntity extends BlockEntity {
    private int state;

    public ThrottleLeverBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    /** The emitted signal, 0..15. */
    public int getState() {
        return state;
    }

    /** Stores the emitted signal, kept within 0..15; the caller sends the update. */
    public void setState(int state) {
        this.state = Mth.clamp(state, 0, 15);
        setChanged();
    }

    @Override
    public CompoundTag getUpdateTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("State", state);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        state = tag.getInt("State");
    }
}
