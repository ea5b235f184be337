/*
 * Keeps an in-memory set of block positions per dimension, marking analog levers whose signal is
 * wrench-inverted. toggle and set add or remove marks, while clear and clearIfKnownSupported
 * remove a mark when a block goes away or changes. isInverted decides whether visualToOutput and
 * outputToVisual flip a normalized signal. Only invertible states can be marked or read as
 * inverted: wrench inversion must be enabled in config, and the block must be a supported linear
 * lever that is not a crank. A leftover mark under a non-invertible block therefore reads as not
 * inverted.
 */
package prime.analogleverdrag.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import prime.analogleverdrag.config.CommonConfig;

/**
 * In-memory wrench invert state for ALD-supported analog lever models, keyed by
 * dimension. Signals are converted between their visual and output values.
 */
public final class WrenchInvertState {
    /**
     * Maps a dimension id to a lazily created synchronized HashSet of marked positions, and
     * entries remain only until they are cleared.
     */
    private static final Map<ResourceLocation, Set<BlockPos>> INVERTED = new ConcurrentHashMap<>();

    private WrenchInvertState() {
    }

    /**
     * The config flag is read on every call, so turning it off makes isInverted false everywhere
     * while the stored marks stay in place.
     */
    public static boolean isInvertible(BlockState state) {
        return state != null
            && CommonConfig.ALLOW_WRENCH_INVERSION.get()
            && LeverAccess.isSupported(state)
            && LeverAccess.getControlType(state) == LeverAccess.ControlType.LINEAR
            && !LeverAccess.isCrank(state);
    }

    public static boolean isInverted(Level level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || !isInvertible(state)) {
            return false;
        }

        // Uses get rather than computeIfAbsent, so a read never creates an empty set for the
        // dimension.
        Set<BlockPos> dimensionState = INVERTED.get(level.dimension().location());
        return dimensionState != null && dimensionState.contains(pos);
    }

    /**
     * Returns the new state: true when the position is now inverted, false when the mark was
     * removed or the state cannot be inverted.
     */
    public static boolean toggle(Level level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || !isInvertible(state)) {
            return false;
        }

        ResourceLocation dimension = level.dimension().location();
        Set<BlockPos> dimensionState = INVERTED.computeIfAbsent(
            dimension,
            ignored -> Collections.synchronizedSet(new HashSet<>())
        );

        // Stores an immutable copy so that a mutable position passed in by a caller cannot change
        // after it has been hashed into the set.
        BlockPos immutable = pos.immutable();
        // remove returns true only if the mark was present, so this single call both tests for the
        // mark and removes it.
        if (dimensionState.remove(immutable)) {
            return false;
        }

        dimensionState.add(immutable);
        return true;
    }

    public static void set(Level level, BlockPos pos, BlockState state, boolean inverted) {
        if (level == null || pos == null || !isInvertible(state)) {
            return;
        }

        ResourceLocation dimension = level.dimension().location();
        Set<BlockPos> dimensionState = INVERTED.computeIfAbsent(
            dimension,
            ignored -> Collections.synchronizedSet(new HashSet<>())
        );

        BlockPos immutable = pos.immutable();
        // Idempotent in both directions: setting true twice leaves one entry, and setting false on
        // an unmarked position does nothing.
        if (inverted) {
            dimensionState.add(immutable);
        } else {
            dimensionState.remove(immutable);
        }
    }

    /**
     * There is no invertibility check here, so a mark is removed even after the block has become
     * unsupported.
     */
    public static void clear(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        Set<BlockPos> dimensionState = INVERTED.get(level.dimension().location());
        if (dimensionState != null) {
            dimensionState.remove(pos);
        }
    }

    /**
     * Only clears the runtime state when either the current or the replacement
     * block is ALD-supported.
     */
    public static void clearIfKnownSupported(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || pos == null) {
            return;
        }

        // A replacement between two unrelated blocks leaves the set untouched.
        if (LeverAccess.isKnownSupportedBlock(oldState) || LeverAccess.isKnownSupportedBlock(newState)) {
            clear(level, pos);
        }
    }

    /**
     * Both conversions apply the same normalize-then-conditionally-invert steps and differ only in
     * which value they treat as the input.
     */
    public static int visualToOutput(Level level, BlockPos pos, BlockState state, int visualSignal) {
        int visual = LeverAccess.normalizeSignalForBlock(state, visualSignal);
        return isInverted(level, pos, state) ? LeverAccess.invertSignalForBlock(state, visual) : visual;
    }

    public static int outputToVisual(Level level, BlockPos pos, BlockState state, int outputSignal) {
        int output = LeverAccess.normalizeSignalForBlock(state, outputSignal);
        return isInverted(level, pos, state) ? LeverAccess.invertSignalForBlock(state, output) : output;
    }
}
