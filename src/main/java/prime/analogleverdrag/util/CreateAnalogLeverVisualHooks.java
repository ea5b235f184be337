package prime.analogleverdrag.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Public hook points that apply ALD wrench-invert state to analog lever
 * rendering and signals.
 */
public final class CreateAnalogLeverVisualHooks {
    private CreateAnalogLeverVisualHooks() {
    }

    /**
     * Converts a raw (physical) lever signal into the logical output signal,
     * taking wrench inversion into account.
     */
    public static int logicalSignal(
        BlockGetter level,
        BlockPos pos,
        BlockState state,
        int physicalSignal
    ) {
        // The raw signal is clamped to 0..15 first, so out-of-range input stays in range even when
        // inversion is not applied.
        int physical = Mth.clamp(physicalSignal, 0, 15);

        // Inversion is kept per dimension, which needs a real Level; other getters such as render
        // regions get the physical signal unchanged.
        if (level instanceof Level realLevel) {
            return WrenchInvertState.visualToOutput(realLevel, pos, state, physical);
        }

        return physical;
    }

    /**
     * Returns the indicator ratio to draw, mirrored when the lever is wrench-inverted.
     */
    public static float logicalIndicatorRatio(Object blockEntity, float physicalRatio) {
        if (!isWrenchInverted(blockEntity)) {
            return physicalRatio;
        }

        // Only the inverted branch clamps, so a ratio of 0.25 draws as 0.75 and 1.4 draws as 0.0.
        return 1.0F - Mth.clamp(physicalRatio, 0.0F, 1.0F);
    }

    /**
     * Returns true when the lever is wrench-inverted and its logical output is off.
     */
    public static boolean shouldSuppressCreateParticles(
        Level level,
        BlockPos pos,
        BlockState state
    ) {
        // Null inputs never suppress particles, so effects stay on by default.
        if (level == null || pos == null || state == null) {
            return false;
        }

        if (!WrenchInvertState.isInverted(level, pos, state)) {
            return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        int physicalSignal = LeverAccess.getSignal(state, blockEntity);
        int logicalSignal = WrenchInvertState.visualToOutput(level, pos, state, physicalSignal);

        // Particles are suppressed only when the inverted output is 0, i.e. when the physical
        // lever looks active but emits nothing.
        return logicalSignal <= 0;
    }

    /**
     * Small helper for call sites that only have a BlockEntity.
     */
    public static boolean isWrenchInverted(Object blockEntity) {
        // Accepts Object so callers need not cast; a detached block entity with no level counts as
        // not inverted.
        if (blockEntity instanceof BlockEntity be) {
            Level level = be.getLevel();
            return level != null && WrenchInvertState.isInverted(level, be.getBlockPos(), be.getBlockState());
        }

        return false;
    }
}
