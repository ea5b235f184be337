// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the overridable behaviour of blocks and the state base, written from the mod's calls; not the real class.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.block();
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    /**
     * A block with its property values. Values are kept in an ordered map; setValue answers a new
     * state, so states can be shared like the host's canonical ones.
     */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = new LinkedHashMap<>(values);
        }

        public Block getBlock() {
            return owner;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            }
            if (!property.getPossibleValues().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            }
            Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
            copy.put(property, value);
            // Each call builds a new state, where the host returns one of its precomputed shared
            // states, so here two states with the same values are matched only through equals and
            // hashCode, not through ==.
            return new BlockState(owner, copy);
        }

        public boolean isAir() {
            return owner.isAir();
        }

        public boolean isSignalSource() {
            return owner.isSignalSource((BlockState) this);
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal((BlockState) this, level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal((BlockState) this, level, pos, direction);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.getShape((BlockState) this, level, pos);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged((BlockState) this, level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
            owner.spawnAfterBreak((BlockState) this, level, pos, tool, dropExperience);
        }

        @Override
        public boolean equals(Object other) {
            // The host compares states by identity, which works there because each combination of
            // values exists once; this stub compares the block and the values instead.
            return other instanceof BlockStateBase state && state.owner == owner && state.values.equals(values);
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(owner) + values.hashCode();
        }

        @Override
        public String toString() {
            return owner + values.toString();
        }
    }
}
