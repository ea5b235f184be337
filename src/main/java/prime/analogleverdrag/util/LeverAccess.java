/*
 * Lets one int value drive levers, switches, a crank and gearboxes from several mods, which it
 * finds by block registry id and reaches through block-state properties or reflection. The value
 * is a 0..15 redstone signal for most blocks. For the breaker switch it is a signal of 0, 8 or 15
 * backed by a three-position raw state, and for the gearboxes it is a gear from 0 to 6. Apart from
 * the breaker switch, reads and server writes first try a "gear" or "power" integer property on
 * the block state and otherwise fall back to an int field named "state" on the block entity. A
 * gearbox controller acts on the gearbox base directly below it. The client-visual methods change
 * only what clients see, while server writes also mark, sync, notify neighbours and play a sound,
 * and reflection problems are logged at most once per key.
 */
package prime.analogleverdrag.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.config.CommonConfig;

/**
 * All state is static: the id constants and the warning set are shared by every caller.
 */
public final class LeverAccess {
    /**
     * Chosen by getControlType: CIRCULAR for the crank id, GEARBOX for the sequential gearbox and
     * controller ids, LINEAR for everything else, including unsupported blocks.
     */
    public enum ControlType { LINEAR, CIRCULAR, GEARBOX }

    /**
     * Ids are matched by equality against the block registry key, so no class from the other mods
     * is needed to recognise their blocks.
     */
    private static final ResourceLocation CREATE_ANALOG_LEVER =
        ResourceLocation.fromNamespaceAndPath("create", "analog_lever");
    private static final ResourceLocation CREATE_CONNECTED_LINKED_ANALOG_LEVER =
        ResourceLocation.fromNamespaceAndPath("create_connected", "linked_analog_lever");
    private static final ResourceLocation DNDECOR_STEPPED_LEVER =
        ResourceLocation.fromNamespaceAndPath("dndecor", "stepped_lever");
    private static final ResourceLocation DNDECOR_BREAKER_SWITCH =
        ResourceLocation.fromNamespaceAndPath("dndecor", "breaker_switch");
    private static final ResourceLocation COMPACT_GEARBOX_SEQUENTIAL =
        ResourceLocation.fromNamespaceAndPath("compactgearbox", "sequential_gearbox");
    private static final ResourceLocation COMPACT_GEARBOX_CONTROLLER =
        ResourceLocation.fromNamespaceAndPath("compactgearbox", "gearbox_controller");
    /**
     * The base gearbox is left out of SUPPORTED_BLOCKS; the methods here reach it through a
     * controller placed directly above it.
     */
    private static final ResourceLocation COMPACT_GEARBOX_BLOCK =
        ResourceLocation.fromNamespaceAndPath("compactgearbox", "compact_gearbox");
    private static final ResourceLocation SUPPLEMENTARIES_CRANK =
        ResourceLocation.fromNamespaceAndPath("supplementaries", "crank");
    /**
     * Vanilla vault sounds built straight from their ids; playBreakerSwitchClick layers them over
     * the lever click.
     */
    private static final SoundEvent VAULT_INSERT_ITEM_FAIL_SOUND =
        SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block.vault.insert_item_fail"));
    private static final SoundEvent VAULT_CLOSE_SHUTTER_SOUND =
        SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block.vault.close_shutter"));
    /**
     * Seven ids treated as known regardless of config; isSupported additionally consults the
     * per-mod enable flags.
     */
    private static final Set<ResourceLocation> SUPPORTED_BLOCKS = Set.of(
        CREATE_ANALOG_LEVER,
        CREATE_CONNECTED_LINKED_ANALOG_LEVER,
        DNDECOR_STEPPED_LEVER,
        DNDECOR_BREAKER_SWITCH,
        COMPACT_GEARBOX_SEQUENTIAL,
        COMPACT_GEARBOX_CONTROLLER,
        SUPPLEMENTARIES_CRANK
    );

    /**
     * Keys already logged by warnOnce. A concurrent set makes add atomic, so a key warns once even
     * when several threads reach it together, and since entries are only ever added, a warning
     * never repeats while the process runs.
     */
    private static final Set<String> WARNED_ONCE = ConcurrentHashMap.newKeySet();

    private LeverAccess() {}

    /**
     * Returns the config flag of the matching mod, so a recognised block can still be switched
     * off; unknown ids, including the air id given for a null state, return false. The two
     * Create-namespace levers share one flag, as do the two gearbox ids.
     */
    public static boolean isSupported(BlockState state) {
        ResourceLocation id = getBlockId(state);

        if (CREATE_ANALOG_LEVER.equals(id) || CREATE_CONNECTED_LINKED_ANALOG_LEVER.equals(id))
            return CommonConfig.ENABLE_CREATE_ANALOG_LEVER.get();
        if (DNDECOR_STEPPED_LEVER.equals(id))
            return CommonConfig.ENABLE_DNDECOR_STEPPED_LEVER.get();
        if (DNDECOR_BREAKER_SWITCH.equals(id))
            return CommonConfig.ENABLE_DNDECOR_BREAKER_SWITCH.get();
        if (COMPACT_GEARBOX_SEQUENTIAL.equals(id) || COMPACT_GEARBOX_CONTROLLER.equals(id))
            return CommonConfig.ENABLE_COMPACT_GEARBOX.get();
        if (SUPPLEMENTARIES_CRANK.equals(id))
            return CommonConfig.ENABLE_SUPPLEMENTARIES_CRANK.get();

        return false;
    }

    /**
     * Pure membership test that ignores CommonConfig, unlike isSupported.
     */
    public static boolean isKnownSupportedBlock(BlockState state) {
        return SUPPORTED_BLOCKS.contains(getBlockId(state));
    }

    /**
     * True for both the create analog lever id and the create_connected linked analog lever id.
     */
    public static boolean isCreateAnalogLever(BlockState state) {
        ResourceLocation id = getBlockId(state);
        return CREATE_ANALOG_LEVER.equals(id) || CREATE_CONNECTED_LINKED_ANALOG_LEVER.equals(id);
    }
    public static boolean isCreateConnectedLinkedAnalogLever(BlockState state) {
        return CREATE_CONNECTED_LINKED_ANALOG_LEVER.equals(getBlockId(state));
    }
    public static boolean isDnDecorSteppedLever(BlockState state) { return DNDECOR_STEPPED_LEVER.equals(getBlockId(state)); }
    public static boolean isDnDecorBreakerSwitch(BlockState state) { return DNDECOR_BREAKER_SWITCH.equals(getBlockId(state)); }
    public static boolean isCompactGearbox(BlockState state) {
        ResourceLocation id = getBlockId(state);
        return COMPACT_GEARBOX_SEQUENTIAL.equals(id) || COMPACT_GEARBOX_CONTROLLER.equals(id);
    }
    public static boolean isCompactGearboxController(BlockState state) { return COMPACT_GEARBOX_CONTROLLER.equals(getBlockId(state)); }
    /**
     * The base gearbox, which carries the "gear" property that controllers read and write.
     */
    public static boolean isCompactGearboxBase(BlockState state) { return COMPACT_GEARBOX_BLOCK.equals(getBlockId(state)); }
    public static boolean isDnDecorLinearLever(BlockState state) {
        ResourceLocation id = getBlockId(state);
        return DNDECOR_STEPPED_LEVER.equals(id) || DNDECOR_BREAKER_SWITCH.equals(id);
    }

    /**
     * Brings a requested value into the block's legal range: for the breaker switch 10 buckets to
     * state 1 and comes back as 8, for a gearbox 9 becomes gear 6, and for other blocks -3 becomes
     * 0.
     */
    public static int normalizeSignalForBlock(BlockState state, int signal) {
        if (isDnDecorBreakerSwitch(state))
            return breakerStateToSignal(breakerSignalToState(signal));
        if (isCompactGearbox(state))
            return Mth.clamp(signal, 0, 6);
        return Mth.clamp(signal, 0, 15);
    }

    /**
     * Moves by stepDelta from the current value: a breaker at 8 (state 1) with +1 reaches state 2
     * and returns 15, and at 15 with +1 stays at 15 because the state is clamped to 2; other
     * non-gearbox blocks clamp to 0..15.
     */
    public static int stepSignalForBlock(BlockState state, int currentSignal, int stepDelta) {
        if (isDnDecorBreakerSwitch(state)) {
            int current = breakerSignalToState(currentSignal);
            return breakerStateToSignal(Mth.clamp(current + stepDelta, 0, 2));
        }
        if (isCompactGearbox(state)) {
            return stepCompactGear(currentSignal, stepDelta);
        }
        return Mth.clamp(currentSignal + stepDelta, 0, 15);
    }

    /**
     * Gears cycle in the order 1, 2, 3, 4, 5, 6, 0 and wrap in both directions; unlike the other
     * blocks, stepping past an end does not clamp.
     */
    public static int stepCompactGear(int currentGear, int stepDelta) {
        int[] order = new int[] { 1, 2, 3, 4, 5, 6, 0 };
        int current = Mth.clamp(currentGear, 0, 6);
        // The gear is clamped first and the order array holds every value 0..6, so the loop always
        // finds a match and this default is only a starting value.
        int currentIndex = 0;

        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                currentIndex = i;
                break;
            }
        }

        // floorMod keeps the index in 0..6 for negative deltas: gear 1 (index 0) with -1 gives
        // index 6, which is gear 0; gear 0 (index 6) with +1 gives index 0, which is gear 1; gear
        // 6 with +1 lands on gear 0.
        return order[Math.floorMod(currentIndex + stepDelta, order.length)];
    }

    /**
     * Display name for a gear: 0 is "R", 1 is "N", and 2..6 are shown as 1..5, so gear 4 reads
     * "3"; out-of-range gears are clamped first.
     */
    public static String compactGearLabel(int gear) {
        int clamped = Mth.clamp(gear, 0, 6);
        if (clamped == 0) return "R";
        if (clamped == 1) return "N";
        return Integer.toString(clamped - 1);
    }

    /**
     * Mirrors the value across its range: a breaker at 15 (state 2) becomes state 0 and signal 0,
     * while 8 stays 8; any other block uses 15 minus the clamped signal, so 3 becomes 12.
     */
    public static int invertSignalForBlock(BlockState state, int signal) {
        if (isDnDecorBreakerSwitch(state)) {
            return breakerStateToSignal(2 - breakerSignalToState(signal));
        }
        return 15 - Mth.clamp(signal, 0, 15);
    }

    /**
     * Raw breaker state to signal: state 0 maps to 0, 1 to 8 and 2 to 15, with out-of-range input
     * clamped to 0..2 first.
     */
    public static int breakerStateToSignal(int rawState) {
        int state = Mth.clamp(rawState, 0, 2);
        if (state == 0) return 0;
        if (state == 1) return 8;
        return 15;
    }

    /**
     * Buckets a signal into a breaker state: 0..4 is state 0, 5..11 is state 1, 12..15 is state 2,
     * so each of the signals 0, 8 and 15 maps back to the state that produced it.
     */
    public static int breakerSignalToState(int signal) {
        int clamped = Mth.clamp(signal, 0, 15);
        if (clamped <= 4) return 0;
        if (clamped <= 11) return 1;
        return 2;
    }

    /**
     * Decides whether setSignal has a way to change this block. A "power" property or a gearbox id
     * is enough; otherwise the block entity must have an int field named "state" somewhere in its
     * class chain. A getState() method alone does not qualify here, although getSignal reads
     * through it.
     */
    public static boolean canWriteSignal(BlockState state, BlockEntity blockEntity) {
        if (!isSupported(state))
            return false;
        if (findIntegerProperty(state, "power") != null)
            return true;
        // Gearbox ids pass without checking for a "gear" property; setCompactGearboxGear warns
        // about its absence at write time.
        if (isCompactGearbox(state))
            return true;
        if (blockEntity == null)
            return false;

        // Warnings here are keyed by entity class, so each class is reported once per kind of
        // problem.
        var stateField = findField(blockEntity.getClass(), "state");
        if (stateField == null) {
            warnOnce(
                "missing-state-field:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] compat disabled for {}: no field 'state'",
                describeBlockEntity(blockEntity)
            );
            return false;
        }

        if (stateField.getType() != int.class) {
            warnOnce(
                "bad-state-type:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] compat disabled for {}: field 'state' has type {} instead of int",
                describeBlockEntity(blockEntity), stateField.getType().getName()
            );
            return false;
        }
        return true;
    }

    public static ControlType getControlType(BlockState state) {
        if (isCrank(state)) return ControlType.CIRCULAR;
        if (isCompactGearbox(state)) return ControlType.GEARBOX;
        return ControlType.LINEAR;
    }

    /**
     * The side a face-attached lever strongly powers, as vanilla levers do: up from the floor,
     * down from the ceiling, else its facing. Null when the block has no attach face.
     */
    public static Direction getAttachedDirection(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.ATTACH_FACE) || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return null;
        }
        return switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        };
    }

    public static boolean isCrank(BlockState state) { return SUPPLEMENTARIES_CRANK.equals(getBlockId(state)); }

    /**
     * A null state maps to the air id, which equals none of the constants, so every is...
     * predicate and isSupported return false for it.
     */
    public static ResourceLocation getBlockId(BlockState state) {
        if (state == null)
            return ResourceLocation.fromNamespaceAndPath("minecraft", "air");
        return BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }

    /**
     * Class name plus identity hash in hex, so log lines can tell two entities of the same class
     * apart.
     */
    public static String describeBlockEntity(BlockEntity blockEntity) {
        if (blockEntity == null) return "null";
        return blockEntity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(blockEntity));
    }

    /**
     * Entry point when the position is known; a gearbox controller has no value of its own and
     * reports the gear of the compact_gearbox directly below.
     */
    public static int getSignal(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        if (isCompactGearboxController(state)) {
            BlockPos gearboxPos = pos.below();
            BlockState gearboxState = level.getBlockState(gearboxPos);
            BlockEntity gearboxBe = level.getBlockEntity(gearboxPos);
            if (!isCompactGearboxBase(gearboxState)) {
                warnOnce(
                    "compact-controller-no-base:" + getBlockId(state),
                    "[ALD-DEBUG] Compact Gearbox controller at {} has no compact_gearbox below: belowBlock={}",
                    pos, getBlockId(gearboxState)
                );
                // With no base below, gear 1 is reported, which compactGearLabel shows as "N". The
                // warning key uses the controller's id, so it fires once for all controllers
                // together.
                return 1;
            }
            int gear = getSignal(gearboxState, gearboxBe);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] getSignal via Compact Gearbox controller pos={} gearboxPos={} gear={}", pos, gearboxPos, gear);
            return gear;
        }

        return getSignal(state, blockEntity);
    }

    /**
     * Read order matters. The breaker switch goes straight to its entity because the stored value
     * is a raw state 0..2 that must be converted. Gearboxes then use their "gear" property, other
     * blocks a "power" property, and the entity is the last resort.
     */
    public static int getSignal(BlockState state, BlockEntity be) {
        if (isDnDecorBreakerSwitch(state)) {
            // The entity reader clamps only to 0..15, so a stored raw state of 2 passes through
            // unchanged and breakerStateToSignal turns it into 15.
            int rawState = getSignal(be);
            int signal = breakerStateToSignal(rawState);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] getSignal via DnDecor breaker_switch rawState={} signal={}", rawState, signal);
            return signal;
        }

        // A gearbox block without a "gear" property falls through to the power and entity paths
        // below.
        if (isCompactGearbox(state) || isCompactGearboxBase(state)) {
            IntegerProperty gearProperty = findIntegerProperty(state, "gear");
            if (gearProperty != null) {
                int gear = Mth.clamp(state.getValue(gearProperty), 0, 6);
                AnalogLeverDrag.debugLog("[ALD-DEBUG] getSignal via Compact Gearbox gear block={} gear={}", getBlockId(state), gear);
                return gear;
            }
        }

        IntegerProperty powerProperty = findIntegerProperty(state, "power");
        if (powerProperty != null) {
            int signal = Mth.clamp(state.getValue(powerProperty), 0, 15);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] getSignal via BlockState power block={} signal={}", getBlockId(state), signal);
            return signal;
        }

        return getSignal(be);
    }

    /**
     * Reads the value from an entity alone: first a no-argument getState() returning any Number,
     * then an int field "state"; each failure yields 0 rather than throwing.
     */
    public static int getSignal(BlockEntity blockEntity) {
        if (blockEntity == null)
            return 0;

        Object fromGetter = invokeNoArg(blockEntity, "getState");
        // invokeNoArg returns null when the method is missing, void or throws, so any result that
        // is not a Number falls through to the field.
        if (fromGetter instanceof Number number) {
            int signal = Mth.clamp(number.intValue(), 0, 15);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] getSignal via getState be={} signal={}", describeBlockEntity(blockEntity), signal);
            return signal;
        }

        var stateField = findField(blockEntity.getClass(), "state");
        if (stateField != null) {
            if (stateField.getType() != int.class) {
                warnOnce(
                    "get-bad-state-type:" + blockEntity.getClass().getName(),
                    "[ALD-DEBUG] getSignal failed on {}: field 'state' has type {} instead of int",
                    describeBlockEntity(blockEntity), stateField.getType().getName()
                );
                return 0;
            }
            try {
                stateField.setAccessible(true);
                int signal = Mth.clamp(stateField.getInt(blockEntity), 0, 15);
                AnalogLeverDrag.debugLog("[ALD-DEBUG] getSignal via field state be={} signal={}", describeBlockEntity(blockEntity), signal);
                return signal;
            } catch (ReflectiveOperationException | RuntimeException e) {
                warnOnce(
                    "get-field-failed:" + blockEntity.getClass().getName(),
                    "[ALD-DEBUG] getSignal failed reading field state on {}",
                    describeBlockEntity(blockEntity), e
                );
                return 0;
            }
        }

        warnOnce(
            "get-no-state:" + blockEntity.getClass().getName(),
            "[ALD-DEBUG] getSignal failed: no getState() and no field 'state' on {}",
            describeBlockEntity(blockEntity)
        );
        return 0;
    }

    /**
     * Server-side write. The value is normalised first so every branch gets an in-range value,
     * then dispatched in this order: breaker switch, gearbox controller, gearbox, "power"
     * property, and last the entity's int field "state". Returns false when no path can apply the
     * value.
     */
    public static boolean setSignal(BlockEntity blockEntity, BlockState state, Level level, BlockPos pos, int signal) {
        signal = normalizeSignalForBlock(state, signal);

        if (isDnDecorBreakerSwitch(state))
            return setBreakerSwitchSignal(blockEntity, state, level, pos, signal);

        if (isCompactGearboxController(state))
            return setCompactGearboxControllerGear(level, pos, signal);

        if (isCompactGearbox(state))
            return setCompactGearboxGear(blockEntity, state, level, pos, signal);

        IntegerProperty powerProperty = findIntegerProperty(state, "power");
        if (powerProperty != null)
            return setBlockStateSignal(state, powerProperty, level, pos, signal);

        if (blockEntity == null) {
            warnOnce(
                "set-null-be:" + getBlockId(state),
                "[ALD-DEBUG] setSignal failed: blockEntity null pos={} signal={}",
                pos, signal
            );
            return false;
        }

        // An unchanged value returns true at once, with no sync, neighbour update or sound.
        int oldSignal = getSignal(blockEntity);
        if (oldSignal == signal)
            return true;

        var stateField = findField(blockEntity.getClass(), "state");
        if (stateField == null) {
            warnOnce(
                "set-no-state:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] setSignal failed: no field 'state' on {}",
                describeBlockEntity(blockEntity)
            );
            return false;
        }

        if (stateField.getType() != int.class) {
            warnOnce(
                "set-bad-state-type:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] setSignal failed on {}: field 'state' has type {} instead of int",
                describeBlockEntity(blockEntity), stateField.getType().getName()
            );
            return false;
        }

        try {
            stateField.setAccessible(true);
            // The field is written first, so the marking, syncing, block update and neighbour
            // updates that follow all see the new value.
            stateField.setInt(blockEntity, signal);
            // An int field named "lastChange", if present, is reset to 0 together with the state;
            // a field of another type is left alone.
            var lastChangeField = findField(blockEntity.getClass(), "lastChange");
            if (lastChangeField != null) {
                lastChangeField.setAccessible(true);
                if (lastChangeField.getType() == int.class)
                    lastChangeField.setInt(blockEntity, 0);
            }
            blockEntity.setChanged();
            invokeNoArg(blockEntity, "sendData");
            // Passing the same state as old and new makes the level resend the block to clients
            // without changing it, since the value lives in the entity rather than the block
            // state.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            updateNeighbors(level, pos, state.getBlock());
            playClick(level, pos, signal);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] setSignal success pos={} old={} new={} be={}", pos, oldSignal, signal, describeBlockEntity(blockEntity));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(
                "set-field-failed:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] setSignal failed setting field state on {}",
                describeBlockEntity(blockEntity), e
            );
            return false;
        }
    }

    /**
     * Same reflective path as the end of setSignal, but the field holds the raw state 0..2, so the
     * incoming signal is bucketed into a state and the change is compared on states.
     */
    private static boolean setBreakerSwitchSignal(BlockEntity blockEntity, BlockState state, Level level, BlockPos pos, int signal) {
        int newRawState = breakerSignalToState(signal);
        int newSignal = breakerStateToSignal(newRawState);

        if (blockEntity == null) {
            warnOnce(
                "set-breaker-null-be:" + getBlockId(state),
                "[ALD-DEBUG] setBreakerSwitchSignal failed: blockEntity null pos={} signal={}",
                pos, newSignal
            );
            return false;
        }

        // getSignal clamps the field only to 0..15; the extra clamp to 0..2 keeps the old value
        // inside the breaker range. A requested 10 gives state 1, so if the field already holds 1,
        // nothing is written and true is returned.
        int oldRawState = Mth.clamp(getSignal(blockEntity), 0, 2);
        int oldSignal = breakerStateToSignal(oldRawState);
        if (oldRawState == newRawState)
            return true;

        var stateField = findField(blockEntity.getClass(), "state");
        if (stateField == null) {
            warnOnce(
                "set-breaker-no-state:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] setBreakerSwitchSignal failed: no field 'state' on {}",
                describeBlockEntity(blockEntity)
            );
            return false;
        }

        if (stateField.getType() != int.class) {
            warnOnce(
                "set-breaker-bad-state-type:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] setBreakerSwitchSignal failed on {}: field 'state' has type {} instead of int",
                describeBlockEntity(blockEntity), stateField.getType().getName()
            );
            return false;
        }

        try {
            stateField.setAccessible(true);
            stateField.setInt(blockEntity, newRawState);
            var lastChangeField = findField(blockEntity.getClass(), "lastChange");
            if (lastChangeField != null) {
                lastChangeField.setAccessible(true);
                if (lastChangeField.getType() == int.class)
                    lastChangeField.setInt(blockEntity, 0);
            }
            blockEntity.setChanged();
            invokeNoArg(blockEntity, "sendData");
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            updateNeighbors(level, pos, state.getBlock());
            // The pitch follows the new raw state, not the signal.
            playBreakerSwitchClick(level, pos, newRawState);
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] setBreakerSwitchSignal success pos={} oldRaw={} oldSignal={} newRaw={} newSignal={} be={}",
                pos, oldRawState, oldSignal, newRawState, newSignal, describeBlockEntity(blockEntity)
            );
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(
                "set-breaker-field-failed:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] setBreakerSwitchSignal failed setting field state on {}",
                describeBlockEntity(blockEntity), e
            );
            return false;
        }
    }

    /**
     * A controller stores no gear itself, so the request goes to the compact_gearbox directly
     * below. If another block is there, it fails with a warning given once per id of that block.
     */
    private static boolean setCompactGearboxControllerGear(Level level, BlockPos controllerPos, int gear) {
        BlockPos gearboxPos = controllerPos.below();
        BlockState gearboxState = level.getBlockState(gearboxPos);
        BlockEntity gearboxBe = level.getBlockEntity(gearboxPos);

        if (!isCompactGearboxBase(gearboxState)) {
            warnOnce(
                "set-compact-controller-no-base:" + getBlockId(gearboxState),
                "[ALD-DEBUG] setCompactGearboxControllerGear failed: controller={} below={} belowBlock={}",
                controllerPos, gearboxPos, getBlockId(gearboxState)
            );
            return false;
        }

        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] setCompactGearboxControllerGear controller={} gearbox={} gear={}",
            controllerPos, gearboxPos, gear
        );

        return setCompactGearboxGear(gearboxBe, gearboxState, level, gearboxPos, gear);
    }

    /**
     * The gear lives in the block state, so a change replaces the block state rather than writing
     * a field.
     */
    private static boolean setCompactGearboxGear(BlockEntity blockEntity, BlockState state, Level level, BlockPos pos, int gear) {
        IntegerProperty gearProperty = findIntegerProperty(state, "gear");
        if (gearProperty == null) {
            warnOnce(
                "set-compact-gearbox-no-gear:" + getBlockId(state),
                "[ALD-DEBUG] setCompactGearboxGear failed: no integer property 'gear' on {}",
                getBlockId(state)
            );
            return false;
        }

        // Both gears are clamped to 0..6 before comparing, so an equal pair returns true with no
        // block change, sync or sound.
        int oldGear = Mth.clamp(state.getValue(gearProperty), 0, 6);
        int newGear = Mth.clamp(gear, 0, 6);
        if (oldGear == newGear)
            return true;

        BlockState newState = state.setValue(gearProperty, newGear);

        // detachKinetics runs on the old entity before the state swap and attachKinetics after it.
        // Both are looked up by name and skipped without a warning when absent.
        if (blockEntity != null)
            invokeNoArg(blockEntity, "detachKinetics");

        // UPDATE_CLIENTS | UPDATE_NEIGHBORS sends the new state to clients and notifies
        // neighbours. The method returns this result, but the follow-up steps below run whether or
        // not it succeeded.
        boolean ok = level.setBlock(pos, newState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);

        // The entity is re-read after setBlock, so attach and sync go to whatever entity is now at
        // pos, falling back to the one passed in when the level has none.
        BlockEntity updatedBe = level.getBlockEntity(pos);
        BlockEntity targetBe = updatedBe != null ? updatedBe : blockEntity;
        if (targetBe != null) {
            invokeNoArg(targetBe, "attachKinetics");
            targetBe.setChanged();
            invokeNoArg(targetBe, "sendData");
        }

        // updateNeighbors also reaches the positions one step beyond the direct neighbours that
        // setBlock notifies.
        updateNeighbors(level, pos, newState.getBlock());
        playCompactGearboxClick(level, pos, newGear);
        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] setCompactGearboxGear result={} pos={} oldGear={} newGear={}",
            ok, pos, oldGear, newGear
        );
        return ok;
    }

    /**
     * Writes the "power" property; setSignal has already normalised the signal to 0..15. An
     * unchanged value returns true with no block change, neighbour update or sound.
     */
    private static boolean setBlockStateSignal(BlockState state, IntegerProperty powerProperty, Level level, BlockPos pos, int signal) {
        int oldSignal = Mth.clamp(state.getValue(powerProperty), 0, 15);
        if (oldSignal == signal)
            return true;

        BlockState newState = state.setValue(powerProperty, signal);
        boolean ok = level.setBlock(pos, newState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        updateNeighbors(level, pos, newState.getBlock());
        playClick(level, pos, signal);
        AnalogLeverDrag.debugLog("[ALD-DEBUG] setSignal via BlockState power result={} pos={} old={} new={} block={}", ok, pos, oldSignal, signal, getBlockId(newState));
        return ok;
    }

    /**
     * Client-only preview: it writes with UPDATE_CLIENTS alone and plays no sound or neighbour
     * update. Each branch returns after its write, so only one representation of the value is
     * touched.
     */
    public static void setClientVisualSignal(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, int signal) {
        signal = normalizeSignalForBlock(state, signal);

        // For a controller, the gear shown belongs to the base below; nothing happens when that
        // base or its "gear" property is missing, and the controller's own entity is not used.
        if (isCompactGearboxController(state)) {
            BlockPos gearboxPos = pos.below();
            BlockState gearboxState = level.getBlockState(gearboxPos);
            if (isCompactGearboxBase(gearboxState)) {
                IntegerProperty gearProperty = findIntegerProperty(gearboxState, "gear");
                if (gearProperty != null)
                    level.setBlock(gearboxPos, gearboxState.setValue(gearProperty, Mth.clamp(signal, 0, 6)), Block.UPDATE_CLIENTS);
            }
            return;
        }

        // A sequential gearbox keeps its gear in the block state, like the base below a controller;
        // normalizeSignalForBlock has already limited the signal to gears 0..6.
        IntegerProperty gearProperty = isCompactGearbox(state) ? findIntegerProperty(state, "gear") : null;
        if (gearProperty != null) {
            level.setBlock(pos, state.setValue(gearProperty, signal), Block.UPDATE_CLIENTS);
            return;
        }

        IntegerProperty powerProperty = findIntegerProperty(state, "power");
        if (powerProperty != null) {
            level.setBlock(pos, state.setValue(powerProperty, signal), Block.UPDATE_CLIENTS);
            return;
        }
        // Breaker entities hold the raw state, so the normalised signal is bucketed back before it
        // reaches the field: 15 becomes state 2.
        setClientVisualSignal(blockEntity, isDnDecorBreakerSwitch(state) ? breakerSignalToState(signal) : signal);
    }

    public static void setClientVisualSignal(BlockEntity blockEntity, int signal) {
        setClientVisualSignalInternal(blockEntity, signal, false);
    }

    /**
     * Like setClientVisualSignal, but the entity path animates towards the value through chase
     * instead of setting it. It has no controller or gear branches.
     */
    public static void setClientVisualSignalSmoothly(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, int signal) {
        signal = normalizeSignalForBlock(state, signal);
        IntegerProperty powerProperty = findIntegerProperty(state, "power");
        if (powerProperty != null) {
            level.setBlock(pos, state.setValue(powerProperty, signal), Block.UPDATE_CLIENTS);
            return;
        }
        setClientVisualSignalInternal(blockEntity, isDnDecorBreakerSwitch(state) ? breakerSignalToState(signal) : signal, true);
    }

    /**
     * Shared end of both client paths: it writes the value into the entity's int field "state",
     * then updates the animated clientState either instantly or by chasing. A null entity does
     * nothing, and failures warn once per class.
     */
    private static void setClientVisualSignalInternal(BlockEntity blockEntity, int signal, boolean smooth) {
        if (blockEntity == null)
            return;

        // A clamp to 0..15 for every block kind; a breaker raw state of 0..2 is already inside it.
        signal = Mth.clamp(signal, 0, 15);

        var stateField = findField(blockEntity.getClass(), "state");
        if (stateField == null) {
            warnOnce(
                "client-no-state:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] CLIENT visual update failed: no field 'state' on {}",
                describeBlockEntity(blockEntity)
            );
            return;
        }

        if (stateField.getType() != int.class) {
            warnOnce(
                "client-bad-state-type:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] CLIENT visual update failed on {}: field 'state' has type {} instead of int",
                describeBlockEntity(blockEntity), stateField.getType().getName()
            );
            return;
        }

        try {
            stateField.setAccessible(true);
            stateField.setInt(blockEntity, signal);
            if (smooth)
                chaseClientState(blockEntity, signal);
            else
                updateClientStateLerp(blockEntity, signal);
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(
                "client-set-failed:" + blockEntity.getClass().getName(),
                "[ALD-DEBUG] CLIENT visual update failed on {}",
                describeBlockEntity(blockEntity), e
            );
        }
    }

    /**
     * Sets clientState as directly as the object allows: setValue first, then startWithValue, then
     * a chase call. Each later step runs only when the earlier method was missing or threw.
     */
    private static void updateClientStateLerp(BlockEntity blockEntity, int signal) {
        Field clientStateField = findField(blockEntity.getClass(), "clientState");
        if (clientStateField == null)
            return;
        try {
            clientStateField.setAccessible(true);
            Object clientState = clientStateField.get(blockEntity);
            if (clientState == null)
                return;

            if (invokeNumericOneArg(clientState, "setValue", signal))
                return;
            if (invokeNumericOneArg(clientState, "startWithValue", signal))
                return;

            // chase takes two numbers and an enum mode. The constant named "EXP" is preferred,
            // otherwise the first constant is used, and with no constants no call is made; 0.2f is
            // passed as the second number, converted to its declared type.
            Method chase = findCompatibleChaseMethod(clientState.getClass());
            if (chase != null) {
                Object chaser = null;
                Class<?> chaserType = chase.getParameterTypes()[2];
                if (chaserType.isEnum()) {
                    Object[] consts = chaserType.getEnumConstants();
                    if (consts != null) {
                        for (Object c : consts) {
                            if ("EXP".equals(String.valueOf(c))) {
                                chaser = c;
                                break;
                            }
                        }
                        if (chaser == null && consts.length > 0)
                            chaser = consts[0];
                    }
                }
                if (chaser != null) {
                    chase.setAccessible(true);
                    chase.invoke(clientState,
                        castNumberFor(chase.getParameterTypes()[0], signal),
                        castNumberFor(chase.getParameterTypes()[1], 0.2f),
                        chaser);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Always animates through chase and never snaps. It returns quietly when clientState, a
     * matching chase method or an enum constant is missing.
     */
    private static void chaseClientState(BlockEntity blockEntity, int signal) {
        Field clientStateField = findField(blockEntity.getClass(), "clientState");
        if (clientStateField == null)
            return;
        try {
            clientStateField.setAccessible(true);
            Object clientState = clientStateField.get(blockEntity);
            if (clientState == null)
                return;

            Method chase = findCompatibleChaseMethod(clientState.getClass());
            if (chase == null)
                return;
            Object chaser = null;
            Class<?> chaserType = chase.getParameterTypes()[2];
            if (chaserType.isEnum()) {
                Object[] consts = chaserType.getEnumConstants();
                if (consts != null) {
                    for (Object c : consts) {
                        if ("EXP".equals(String.valueOf(c))) {
                            chaser = c;
                            break;
                        }
                    }
                    if (chaser == null && consts.length > 0)
                        chaser = consts[0];
                }
            }
            if (chaser == null)
                return;

            chase.setAccessible(true);
            chase.invoke(
                clientState,
                castNumberFor(chase.getParameterTypes()[0], signal),
                castNumberFor(chase.getParameterTypes()[1], 0.2f),
                chaser
            );
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    // -------- Reflection helpers --------
    private static boolean invokeNumericOneArg(Object target, String name, int intValue) {
        // Searches the target's class and then its superclasses for a one-parameter method with
        // this name and a numeric parameter, and invokes the first found. A failed invocation
        // returns false at once without trying other overloads, and the order within one class
        // follows getDeclaredMethods, which is unspecified.
        for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method m : cls.getDeclaredMethods()) {
                if (!name.equals(m.getName()) || m.getParameterCount() != 1)
                    continue;
                Class<?> type = m.getParameterTypes()[0];
                if (!isNumericType(type))
                    continue;
                try {
                    m.setAccessible(true);
                    m.invoke(target, castNumberFor(type, intValue));
                    return true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Picks the first "chase" method taking two numbers and an enum, walking from the class up to
     * but not including Object; callers read the enum's constants from that method's third
     * parameter.
     */
    private static Method findCompatibleChaseMethod(Class<?> cls) {
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method m : current.getDeclaredMethods()) {
                if (!"chase".equals(m.getName()) || m.getParameterCount() != 3)
                    continue;
                Class<?>[] p = m.getParameterTypes();
                if (isNumericType(p[0]) && isNumericType(p[1]) && p[2].isEnum())
                    return m;
            }
        }
        return null;
    }

    /**
     * Only int, float, double and their wrappers count; long, short and other numeric types are
     * rejected, matching the three kinds castNumberFor can produce.
     */
    private static boolean isNumericType(Class<?> c) {
        return c == int.class || c == float.class || c == double.class
            || c == Integer.class || c == Float.class || c == Double.class;
    }

    /**
     * Converts to the parameter's declared type so Method.invoke receives a matching box: an int
     * parameter rounds (7.6f gives 8), a double widens, and any other type keeps the float.
     */
    private static Object castNumberFor(Class<?> targetType, float value) {
        if (targetType == int.class || targetType == Integer.class) return Math.round(value);
        if (targetType == double.class || targetType == Double.class) return (double) value;
        return value;
    }

    /**
     * Finds a property by both name and integer type, so a property named "power" or "gear" of
     * another type is ignored; a null state gives null.
     */
    private static IntegerProperty findIntegerProperty(BlockState state, String name) {
        if (state == null)
            return null;
        for (var property : state.getProperties()) {
            if (property instanceof IntegerProperty intProperty && property.getName().equals(name))
                return intProperty;
        }
        return null;
    }

    /**
     * Pitch rises with the signal: 0 gives about 0.417 and 15 about 0.917. The sound plays at
     * volume 0.15, and the null player means no one is left out of hearing it.
     */
    private static void playClick(Level level, BlockPos pos, int signal) {
        float pitch = 0.25f + ((signal + 5) / 15.0f) * 0.5f;
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.15f, pitch);
    }

    /**
     * Three layered sounds share one pitch taken from the raw state: state 0 gives 0.75, 1 gives
     * 0.875 and 2 gives 1.0.
     */
    private static void playBreakerSwitchClick(Level level, BlockPos pos, int rawState) {
        float pitch = 0.75f + (Mth.clamp(rawState, 0, 2) / 2.0f) * 0.25f;
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.02f, pitch);
        level.playSound(null, pos, VAULT_INSERT_ITEM_FAIL_SOUND, SoundSource.BLOCKS, 0.2f, pitch);
        level.playSound(null, pos, VAULT_CLOSE_SHUTTER_SOUND, SoundSource.BLOCKS, 0.03f, pitch);
    }

    /**
     * Pitch spans 0.75 at gear 0 to 1.1 at gear 6; gear 3 gives 0.925.
     */
    private static void playCompactGearboxClick(Level level, BlockPos pos, int gear) {
        float pitch = 0.75f + (Mth.clamp(gear, 0, 6) / 6.0f) * 0.35f;
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.12f, pitch);
    }

    /**
     * Notifies the neighbours of pos and of each of its six adjacent positions, which also covers
     * the neighbours of whatever block the lever touches on any side.
     */
    private static void updateNeighbors(Level level, BlockPos pos, Block block) {
        level.updateNeighborsAt(pos, block);
        for (Direction d : Direction.values())
            level.updateNeighborsAt(pos.relative(d), block);
    }

    /**
     * Calls a no-argument method found by name in the class chain and returns its result. The
     * result is null when the method is missing, void or throws, and only the throwing case warns,
     * once per method name and class.
     */
    private static Object invokeNoArg(Object target, String name) {
        Method m = findMethod(target.getClass(), name);
        if (m == null)
            return null;
        try {
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            String desc = target instanceof BlockEntity be ? describeBlockEntity(be) : target.getClass().getName();
            warnOnce(
                "invoke:" + name + ":" + target.getClass().getName(),
                "[ALD-DEBUG] invokeNoArg failed: {} on {}",
                name, desc, e
            );
            return null;
        }
    }

    /**
     * Returns the most-derived declared field with this name, of any visibility. A
     * SecurityException ends the search with a warning and null.
     */
    private static Field findField(Class<?> cls, String name) {
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (SecurityException e) {
                warnOnce(
                    "find-field-security:" + cls.getName() + ":" + name,
                    "[ALD-DEBUG] cannot access field {} on {}",
                    name, cls.getName(), e
                );
                return null;
            }
        }
        return null;
    }

    /**
     * Same walk as findField for a method with no parameters; overloads that take parameters are
     * not matched, because getDeclaredMethod is asked for an empty parameter list.
     */
    private static Method findMethod(Class<?> cls, String name) {
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (SecurityException e) {
                warnOnce(
                    "find-method-security:" + cls.getName() + ":" + name,
                    "[ALD-DEBUG] cannot access method {} on {}",
                    name, cls.getName(), e
                );
                return null;
            }
        }
        return null;
    }

    /**
     * Set.add returns true only for a new key, so each message logs once per key. The keys combine
     * a kind of failure with a class name or block id.
     */
    private static void warnOnce(String key, String message, Object... args) {
        if (WARNED_ONCE.add(key))
            AnalogLeverDrag.LOGGER.warn(message, args);
    }
}
