// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a world holding block states and block entities, written from the mod's calls; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.withDefaultNamespace("overworld"));
    /** Chunks this far from the origin are loaded; the rest of the world is not. */
    private static final int LOADED_CHUNK_RADIUS = 8;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** Every sound played here, newest last: the stand-in has no speakers. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    /**
     * Fixed at the overworld's range for every dimension; in Minecraft each dimension type sets
     * its own.
     */
    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < -64 || pos.getY() >= 320;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos)
                && Math.abs(pos.getX() >> 4) <= LOADED_CHUNK_RADIUS
                && Math.abs(pos.getZ() >> 4) <= LOADED_CHUNK_RADIUS;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Replaces the block entity when the block changes; flag 2 sends the change to clients and
     * flag 1 tells the neighbours.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        pos = pos.immutable();
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            blockEntity = null;
        }
        if (blockEntity == null && state.getBlock() instanceof EntityBlock entityBlock) {
            blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                blockEntities.put(pos, blockEntity);
            }
        }
        if (blockEntity != null) {
            blockEntity.setBlockState(state);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        // Neighbours get only neighborChanged; Minecraft also runs shape updates on them unless
        // flag 16 is set.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    /**
     * Makes no break sound or particles, which Minecraft's destroyBlock sends as a level event.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            for (ItemStack stack : Block.getDrops(state, serverLevel, pos, getBlockEntity(pos), null, ItemStack.EMPTY)) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            neighbor.handleNeighborChanged(this, neighborPos, block, pos, false);
        }
    }

    /** The signal the block at pos sends out through the given side. */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    /** The strongest signal any neighbour sends into pos. */
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    /**
     * Only records the sound; Minecraft's server level sends it to nearby players other than the
     * one given.
     */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }

    /**
     * Always true here; Minecraft's server level refuses positions under spawn protection or
     * outside the world border.
     */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /**
     * Always accepts the entity; Minecraft can refuse it, for example when an entity with the same
     * UUID already exists.
     */
    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** Takes every block and block entity of another level, as a joining client gets its chunks. */
    protected void copyBlocksFrom(Level source) {
        source.states.forEach((pos, state) -> applyBlockUpdate(pos, state,
                source.blockEntities.containsKey(pos) ? source.blockEntities.get(pos).getUpdateTag() : null));
    }

    /** Copies a block and its block entity data as they arrive from the other side. */
    public void applyBlockUpdate(BlockPos pos, BlockState state, net.minecraft.nbt.CompoundTag blockEntityData) {
        setBlock(pos, state, 0);
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null && blockEntityData != null) {
            blockEntity.handleUpdateTag(blockEntityData);
        }
    }
}
