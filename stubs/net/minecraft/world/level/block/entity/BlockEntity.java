// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): per-block data, written from the mod's calls; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /** Nothing is saved to disk here, so marking dirty has nothing to schedule. */
    public void setChanged() {
    }

    /** What a block update carries to the client copy of this block entity. */
    public CompoundTag getUpdateTag() {
        return new CompoundTag();
    }

    /**
     * Ignores the tag here, unlike NeoForge, whose default loads it.
     */
    public void handleUpdateTag(CompoundTag tag) {
    }
}
