/*
 * Drives a Supplementaries crank block toward a requested redstone power by turning it one step at
 * a time, and winds a pulley that sits directly behind the crank on each step. applyCrankPower
 * picks the shorter way around the 16-value power ring and passes a direction and step count to
 * applyCrankSteps. applyCrankSteps re-reads the block each step and turns it through the crank's
 * own turn method, reached by reflection, when effects are allowed. Otherwise it writes the power
 * directly, and it then winds the pulley. Reflected Method handles are cached in static fields and
 * looked up again when the block class stops matching. After the loop, forceSync may resend block
 * updates around the crank and the last wound pulley.
 */
package prime.analogleverdrag.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;

public final class SupplementariesCrankPulleyCompat {
    /**
     * Cached handle for the crank's public turn method, shared by all calls; it is replaced
     * whenever the current block's class is not a subtype of the class that declares it.
     */
    private static Method turnMethod;
    /**
     * Cached handle for the pulley's public windPulley method, refreshed under the same class
     * check as turnMethod.
     */
    private static Method windPulleyMethod;
    /**
     * Last game tick that effects were played, keyed by player, dimension and position. Only the
     * current tick's entries can hold back a repeat, so older ones are dropped as ticks pass.
     */
    private static final Map<String, Long> EFFECT_TICKS = new ConcurrentHashMap<>();

    private SupplementariesCrankPulleyCompat() {
    }

    /**
     * Returns false only when the level or position is null or the block is not a crank, so the
     * caller can fall back to other handling; every other outcome, including a skipped or no-op
     * turn, returns true.
     */
    public static boolean applyCrankPower(Level level, BlockPos pos, int targetPower, Player player) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (!isBlock(state, "supplementaries:crank")) {
            return false;
        }

        Property<Integer> powerProperty = findIntegerProperty(state, "power");
        if (powerProperty == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] Supplementaries crank compat skipped: missing power pos={} block={}", pos, LeverAccess.getBlockId(state));
            return true;
        }

        int target = clampSignal(targetPower);
        int current = clampSignal(state.getValue(powerProperty));
        if (current == target) {
            return true;
        }

        // Picks the shorter way around the ring: current 14 and target 2 give 4 clockwise steps
        // against 12 counter-clockwise, so it turns 4 clockwise; at a tie of 8 each the strict
        // comparison chooses clockwise.
        int clockwiseSteps = Math.floorMod(target - current, 16);
        int counterClockwiseSteps = Math.floorMod(current - target, 16);
        boolean counterClockwise = counterClockwiseSteps < clockwiseSteps;
        int steps = counterClockwise ? counterClockwiseSteps : clockwiseSteps;
        int direction = counterClockwise ? -1 : 1;
        return applyCrankSteps(level, pos, direction, steps, player);
    }

    /**
     * Only the sign of direction matters: negative turns counter-clockwise, and zero or positive
     * turns clockwise.
     */
    public static boolean applyCrankSteps(Level level, BlockPos pos, int direction, int requestedSteps, Player player) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (!isBlock(state, "supplementaries:crank")) {
            return false;
        }

        Property<Integer> powerProperty = findIntegerProperty(state, "power");
        Property<Direction> facingProperty = findDirectionProperty(state, "facing");
        if (powerProperty == null || facingProperty == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] Supplementaries crank step compat skipped: missing power/facing pos={} block={}", pos, LeverAccess.getBlockId(state));
            return true;
        }

        int sign = direction < 0 ? -1 : 1;
        // Caps the count at 64 steps: requesting -100 yields 64, and Integer.MIN_VALUE, whose
        // absolute value stays negative, becomes 0 and returns early.
        int steps = Math.max(0, Math.min(Math.abs(requestedSteps), 64));
        if (steps <= 0) {
            return true;
        }
        boolean counterClockwise = sign < 0;

        // Checked once per call, before the loop, so the effect decision covers the whole batch of
        // steps.
        boolean allowEffectsThisTick = markEffectsThisServerTick(level, pos, player);
        BlockPos lastPulleyPos = null;
        for (int i = 0; i < steps; i++) {
            // The state is read fresh on each pass because the previous step changed the power,
            // and the loop stops if the crank is gone.
            BlockState currentState = level.getBlockState(pos);
            if (!isBlock(currentState, "supplementaries:crank")) {
                break;
            }
            Direction backDirection = currentState.getValue(facingProperty).getOpposite();
            // Only the first step of an allowed call plays the crank's own sound and effects; a
            // 5-step jump therefore makes one sound rather than five.
            boolean playEffects = allowEffectsThisTick && i == 0;
            if (playEffects) {
                turnCrankOneStep(level, pos, currentState, counterClockwise, player);
            } else {
                turnCrankOneStepSilently(level, pos, currentState, counterClockwise);
            }

            BlockPos pulleyPos = windConnectedPulley(level, pos, backDirection, counterClockwise);
            if (pulleyPos != null) {
                lastPulleyPos = pulleyPos;
            }
        }

        // Syncs around the last pulley that was actually wound, or just the crank if none was.
        forceSync(level, pos, lastPulleyPos);
        return true;
    }

    /**
     * Returns true the first time a player, dimension and position key is seen in the current game
     * tick, and false for repeats within that tick. Entries from any other tick are removed first,
     * so the map holds at most the current tick's keys.
     */
    private static boolean markEffectsThisServerTick(Level level, BlockPos pos, Player player) {
        long tick = level.getGameTime();
        // Calls without a player share the literal key prefix "noplayer", so they limit one
        // another at the same position.
        String key = (player == null ? "noplayer" : player.getUUID().toString()) + "|" + level.dimension().location() + "|" + pos.asLong();
        EFFECT_TICKS.values().removeIf(entryTick -> entryTick != tick);
        Long oldTick = EFFECT_TICKS.put(key, tick);
        return oldTick == null || oldTick != tick;
    }

    /**
     * If the lookup fails or turn throws, the step is still applied through the silent path, and a
     * quiet lever click plays in place of the crank's own effects.
     */
    private static void turnCrankOneStep(Level level, BlockPos pos, BlockState state, boolean counterClockwise, Player player) {
        Block block = state.getBlock();
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types.
            if (turnMethod == null || !turnMethod.getDeclaringClass().isAssignableFrom(block.getClass())) {
                turnMethod = block.getClass().getMethod("turn", BlockState.class, Level.class, BlockPos.class, boolean.class, Player.class);
            }
            turnMethod.invoke(block, state, level, pos, counterClockwise, player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            turnCrankOneStepSilently(level, pos, state, counterClockwise);
            playFallbackCrankSound(level, pos, counterClockwise);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] Supplementaries crank turn reflection failed; used silent fallback pos={}", pos, e);
        }
    }

    private static void playFallbackCrankSound(Level level, BlockPos pos, boolean counterClockwise) {
        float pitch = counterClockwise ? 0.8f : 1.05f;
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.25f, pitch);
    }

    /**
     * Moves power by one and wraps around: 0 turned counter-clockwise becomes 15, and 15 turned
     * clockwise becomes 0. Neighbours are notified at the crank and at the block behind it, which
     * is where a pulley would sit.
     */
    private static void turnCrankOneStepSilently(Level level, BlockPos pos, BlockState state, boolean counterClockwise) {
        Property<Integer> powerProperty = findIntegerProperty(state, "power");
        if (powerProperty == null) {
            return;
        }
        int current = clampSignal(state.getValue(powerProperty));
        int next = Math.floorMod(current + (counterClockwise ? -1 : 1), 16);
        BlockState newState = state.setValue(powerProperty, next);
        level.setBlock(pos, newState, Block.UPDATE_ALL);
        level.updateNeighborsAt(pos, newState.getBlock());

        Property<Direction> facingProperty = findDirectionProperty(newState, "facing");
        if (facingProperty != null) {
            level.updateNeighborsAt(pos.relative(newState.getValue(facingProperty).getOpposite()), newState.getBlock());
        }
    }

    /**
     * Returns the pulley position only when a wind call succeeded, and null otherwise. A crank
     * facing up or down has a vertical back side and is skipped, and the pulley's axis must equal
     * the back direction's axis.
     */
    private static BlockPos windConnectedPulley(Level level, BlockPos crankPos, Direction backDirection, boolean counterClockwise) {
        if (backDirection == null || backDirection.getAxis() == Direction.Axis.Y) {
            return null;
        }

        BlockPos pulleyPos = crankPos.relative(backDirection);
        BlockState pulleyState = level.getBlockState(pulleyPos);
        if (!isBlock(pulleyState, "supplementaries:pulley_block")) {
            return null;
        }
        Property<Direction.Axis> axisProperty = findAxisProperty(pulleyState, "axis");
        if (axisProperty == null || pulleyState.getValue(axisProperty) != backDirection.getAxis()) {
            return null;
        }

        Block pulleyBlock = pulleyState.getBlock();
        try {
            if (windPulleyMethod == null || !windPulleyMethod.getDeclaringClass().isAssignableFrom(pulleyBlock.getClass())) {
                windPulleyMethod = pulleyBlock.getClass().getMethod("windPulley", BlockState.class, BlockPos.class, LevelAccessor.class, Rotation.class, Direction.class);
            }
            // Clockwise crank steps wind with CLOCKWISE_90 and counter-clockwise steps with
            // COUNTERCLOCKWISE_90.
            Rotation rotation = counterClockwise ? Rotation.COUNTERCLOCKWISE_90 : Rotation.CLOCKWISE_90;
            windPulleyMethod.invoke(pulleyBlock, pulleyState, pulleyPos, level, rotation, backDirection);
            return pulleyPos;
        } catch (ReflectiveOperationException | RuntimeException e) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] Supplementaries pulley wind reflection failed pos={} pulleyPos={}", crankPos, pulleyPos, e);
            return null;
        }
    }

    /**
     * Runs only when the common config enables it. It resends the crank, the pulley and its six
     * neighbours, then every non-air block up to 16 above and below the pulley.
     */
    private static void forceSync(Level level, BlockPos crankPos, BlockPos pulleyPos) {
        if (!CommonConfig.FORCE_PULLEY_SYNC.get()) {
            return;
        }

        syncBlock(level, crankPos);
        if (pulleyPos == null) {
            return;
        }

        syncBlock(level, pulleyPos);
        for (Direction direction : Direction.values()) {
            syncBlock(level, pulleyPos.relative(direction));
        }

        // This covers 32 positions in the pulley's column; the pulley itself at dy 0 was already
        // sent above.
        for (int dy = -16; dy <= 16; dy++) {
            if (dy == 0) {
                continue;
            }
            BlockPos check = pulleyPos.offset(0, dy, 0);
            BlockState state = level.getBlockState(check);
            if (!state.isAir()) {
                syncBlock(level, check);
            }
        }
    }

    /**
     * Skips unloaded positions so syncing never forces a chunk load. Passing the same state as
     * both old and new makes the block update get sent again without changing anything.
     */
    private static void syncBlock(Level level, BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        level.updateNeighborsAt(pos, state.getBlock());
    }

    private static boolean isBlock(BlockState state, String id) {
        // String.valueOf turns a null id into the text "null", which matches neither expected id,
        // so an unknown block counts as a mismatch.
        return state != null && id.equals(String.valueOf(LeverAccess.getBlockId(state)));
    }

    /**
     * Limits a value to the redstone range 0 to 15, so out-of-range input or block values cannot
     * push the step arithmetic past the 16-value ring.
     */
    private static int clampSignal(int value) {
        return Math.max(0, Math.min(15, value));
    }

    /**
     * Returns the first property with this name whose values are Integer, or null if there is
     * none; the unchecked cast holds because the value class was checked.
     */
    @SuppressWarnings("unchecked")
    private static Property<Integer> findIntegerProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (name.equals(property.getName()) && Integer.class.equals(property.getValueClass())) {
                return (Property<Integer>) property;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Property<Direction> findDirectionProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (name.equals(property.getName()) && Direction.class.equals(property.getValueClass())) {
                return (Property<Direction>) property;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Property<Direction.Axis> findAxisProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (name.equals(property.getName()) && Direction.Axis.class.equals(property.getValueClass())) {
                return (Property<Direction.Axis>) property;
            }
        }
        return null;
    }
}
