/*
 * Runs one client-side drag of an analog lever-like block at a time, using only static fields.
 * start() reads the block, converts its rendered (physical) signal into a logical signal and locks
 * the camera. After that, tick() runs each client tick and stops the drag if anything no longer
 * holds; while the drag lasts it drives the fair crank, keyboard stepping, gearbox visual sync and
 * the raw-cursor fallback. Mouse, wheel and key input is routed by control type to the linear,
 * circular crank or gearbox handlers. Each accepted change is written to the local block visual
 * and sent to the server. applyServerSync() feeds server state back in, and stop() clears the
 * per-drag state.
 */
package prime.analogleverdrag.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.compat.SimulatedThrottleWheelCompat;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.ServerboundCrankStep;
import prime.analogleverdrag.network.ServerboundLeverDragState;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.network.ServerboundSetWrenchInversion;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

/**
 * Holds only static state and static methods, so every caller sees the same single active drag.
 */
public final class LeverDragClient {
    /**
     * Pitch delta that sweeps a linear lever across its whole 0..1 range at sensitivity 1; it is
     * divided by the linear sensitivity, so at 0.65 the full range takes about 276.9 units. The
     * gearbox scale also derives from it (180 × 0.4 = 72).
     */
    private static final double BASE_PITCH_PER_FULL_RANGE = 180.0D;
    /**
     * The crank vector is pushed by the mouse delta and then rescaled back to this length, so a
     * larger radius needs more mouse movement for the same change of angle.
     */
    private static final double CRANK_RADIUS = 54.0D;
    /**
     * Multiplied by the configured circular sensitivity before any mouse delta is applied to the
     * crank.
     */
    private static final double BASE_CRANK_MOUSE_SCALE = 0.80D;
    /**
     * Sixteen crank positions around a full turn: 16 × 22.5 = 360 degrees.
     */
    private static final double CRANK_STEP_DEGREES = 22.5D;
    /**
     * Caps how many signal steps a single mouse event, wheel or fair-crank tick can commit.
     */
    private static final int MAX_CRANK_STEPS_PER_INPUT = 15;

    // Fair Crank Mode: repeating hold is time-based, not raw-input based.
    private static final double FAIR_CRANK_STEP_TICKS = 4.0D;

    /**
     * True from start() until stop(); most entry points return early when it is false.
     */
    private static boolean active;
    /**
     * Overwritten by every applyServerSync call, including syncs for levers that are not being
     * dragged, and not reset by stop().
     */
    private static boolean serverAllowsUnlockCamera = true;
    /**
     * Read from config once at start, so a config change during a drag only applies to the next
     * drag; in toggle mode tick() skips the held-button check.
     */
    private static boolean activeToggleMode;
    /**
     * Immutable copy of the dragged position, null while idle; tick() stops the drag if it is
     * null.
     */
    private static BlockPos activePos;
    /**
     * Selects the mouse, wheel and key handler; stop() resets it to LINEAR.
     */
    private static LeverAccess.ControlType activeControlType = LeverAccess.ControlType.LINEAR;
    /**
     * Registry id string of the dragged block, used only to recognise the two specially rendered
     * linear blocks; empty while idle.
     */
    private static String activeBlockId = "";

    /**
     * Client-side read-only cache for whether linear lever right/left is visually inverted.
     *
     * Inversion source is kept separate:
     * - Wall mount: automatic, detected by orientation_aware_linear_ui.
     * - Create Wrench / designated sneak-use: per-lever toggle via activeWrenchInvertedUi.
     */
    private static boolean linearInvertedForWall;

    /**
     * UI-only reverse flag from the designated wrench action.
     */
    private static boolean activeWrenchInvertedUi;
    /**
     * Client-side set of wrench-inverted lever positions.
     */
    private static final Set<BlockPos> wrenchInvertedUiPositions = new HashSet<>();
    /**
     * Last gear chosen for each gearbox position, kept across drags; start and server syncs prefer
     * it over the gear read from the block.
     */
    private static final Map<BlockPos, Integer> compactGearboxRememberedGears = new HashMap<>();

    /**
     * Position and time of the last wrench toggle, used to absorb a repeated toggle of the same
     * block within 150 ms.
     */
    private static BlockPos lastWrenchInvertPos;
    private static long lastWrenchInvertAtMs;

    /**
     * Normalised handle position in 0..1. Linear levers use it as a continuous accumulator between
     * steps, and it is snapped to signal/15 (signal/6 for gearboxes) whenever the signal changes.
     */
    private static float value;
    /**
     * Logical output signal: 0..15 for levers, or gear 0..6 for gearboxes.
     */
    private static int signal;
    /**
     * Number of tick() calls since start; drives the two-tick grace period and stamps local
     * changes.
     */
    private static int activeTicks;
    /**
     * Stays -1 until the first local signal change; once it is 0 or more, applyServerSync stops
     * overwriting the local signal.
     */
    private static int lastLocalSignalChangeActiveTick;
    /**
     * Limits mouse-turn debug logging to the first 8 events of each drag.
     */
    private static int mouseTurnLogCount;

    /**
     * Circular lever virtual crank vector of length CRANK_RADIUS.
     *
     * Signal 0 sits at 270 degrees and each signal step adds 22.5 degrees.
     */
    private static double crankX;
    /**
     * With signal 0 at 270 degrees, the vector starts at (0, -54).
     */
    private static double crankY;
    /**
     * Gearbox handle target in a -1..1 square. X picks the lane (-1 left, 0 centre, 1 right);
     * negative Y is the upper gears, positive Y the lower gears, and 0 the neutral rail.
     */
    private static double gearboxShiftX;
    private static double gearboxShiftY;
    /**
     * Rendered copy of the shift vector, set equal to the target by syncGearboxVisualToTarget.
     */
    private static double gearboxVisualShiftX;
    private static double gearboxVisualShiftY;
    /**
     * Gate input accumulated across mouse events; thresholds on these decide lane changes and gear
     * commits in the manual gate modes.
     */
    private static double gearboxGateAccumX;
    private static double gearboxGateAccumY;

    /**
     * Fair, time-based mouse-hold rotation mode for circular levers.
     *
     * In this mode we do not rotate from total mouse movement directly and we do not rotate from cursor angle either.
     * We only store the direction of repeated input. While the mouse keeps moving/holding, 22.5 degrees is committed
     * every fixed number of ticks so right/left move the crank at the same pace.
     */
    private static int fairCrankDirection;
    /**
     * Long.MIN_VALUE means no fair-crank input has been recorded since the last reset.
     */
    private static long fairCrankLastInputTick = Long.MIN_VALUE;
    /**
     * Game tick at which the accumulator last gained time.
     */
    private static long fairCrankLastProgressTick = Long.MIN_VALUE;
    /**
     * Ticks of held input not yet turned into steps; the remainder carries over after each commit.
     */
    private static double fairCrankAccumulatedTicks;
    /**
     * Unwrapped angle that grows by 22.5 per committed step and is only used to derive the tangent
     * direction of mouse input.
     */
    private static double fairCrankVisualAngleDegrees;

    /**
     * Last sampled cursor position for the raw fallback; when hasLastCursor is false, the next
     * sample only seeds it.
     */
    private static double lastCursorX;
    private static double lastCursorY;
    private static boolean hasLastCursor;
    /**
     * Set by onMouseTurn and cleared by the fallback, so one movement is not applied twice through
     * both paths.
     */
    private static boolean mouseMixinHandledSinceLastTick;
    /**
     * Set from outside through setControllableUseButtonHeld; while true, hold mode does not stop
     * the drag when the GLFW use-button check fails.
     */
    private static boolean controllableUseButtonHeld;
    /**
     * Wall-clock time of the last mixin mouse event; the raw fallback stays idle for 100 ms after
     * it.
     */
    private static long lastMixinMouseAtMs;

    /**
     * Visual lock, independent from the controllable mouse button.
     *
     * This lets a lever stop visually following the player's camera without requiring the player
     * to keep rmb/mouse4/mouse5 held afterwards.
     */
    private static float lockedYaw;
    /**
     * Camera rotation captured at start, restored on every locked tick, frame and mouse event.
     */
    private static float lockedPitch;

    /**
     * Keyboard-only signal stepping for both toggle mode and normal hold mode.
     */
    private static int heldKeyboardStepDirection;
    /**
     * Counts consecutive ticks that the same step key has been held; it drives the first step and
     * the auto-repeat timing.
     */
    private static int heldKeyboardStepTicks;

    /**
     * Static-only holder; never instantiated.
     */
    private LeverDragClient() {
    }

    /**
     * Begins a drag unless there is no player or level, or a screen is open. It reads the block at
     * pos, converts the supplied physical signal into the logical signal, and seeds the crank and
     * gearbox vectors from it. It then tells the server the drag started, swings the hand and
     * clears the vanilla use key.
     */
    public static void start(BlockPos pos, int startingSignal, String source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] LeverDragClient.start refused from {}: player/level null", source);
            return;
        }
        if (minecraft.screen != null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] LeverDragClient.start refused from {}: screen open {}", source, minecraft.screen.getClass().getName());
            return;
        }

        BlockState state = minecraft.level.getBlockState(pos);
        activeControlType = LeverAccess.getControlType(state);
        activeBlockId = LeverAccess.getBlockId(state).toString();
        // Both inversion flags are computed before the first mouse event, since
        // isLinearVisuallyInverted reads them on every linear delta.
        linearInvertedForWall = shouldInvertLinearUiForState(state);
        activeWrenchInvertedUi = isWrenchUiInverted(pos);
        active = true;
        activeToggleMode = ClientConfig.TOGGLE_INTERACTION.get();
        // Stores an immutable copy so that a mutable position passed by a caller cannot change
        // later.
        activePos = pos.immutable();
        // Clamps or snaps the incoming value to what this block supports before converting it.
        int startingPhysicalSignal = LeverAccess.normalizeSignalForBlock(state, startingSignal);
        // Convert the rendered (physical) signal into the logical output signal.
        signal = WrenchInvertState.visualToOutput(minecraft.level, pos, state, startingPhysicalSignal);
        // A gearbox may start in its remembered gear instead of the one read from the block, and a
        // read of 0 starts in neutral.
        if (activeControlType == LeverAccess.ControlType.GEARBOX) {
            signal = compactGearboxStartGear(pos, signal);
        }
        // Gear 3 gives value 0.5; a linear signal of 6 gives 0.4.
        value = activeControlType == LeverAccess.ControlType.GEARBOX ? signal / 6.0F : signal / 15.0F;
        // Both the gearbox and crank vectors are seeded whatever the control type, so whichever
        // handler runs starts from a position that matches the signal.
        setGearboxVectorFromGear(signal);
        activeTicks = 0;
        // -1 lets server syncs that arrive before the first local change still update the signal.
        lastLocalSignalChangeActiveTick = -1;
        mouseTurnLogCount = 0;
        mouseMixinHandledSinceLastTick = false;
        lastMixinMouseAtMs = 0L;
        setCrankVectorFromSignal(signal);
        fairCrankVisualAngleDegrees = crankAngleDegreesForSignal(signal);
        // Clears any direction or accumulated time left over from an earlier drag.
        resetFairCrankAccumulator();
        // Captures the current view so lockCamera can hold it for the whole drag.
        lockedYaw = minecraft.player.getYRot();
        lockedPitch = minecraft.player.getXRot();
        captureCursorPosition(minecraft);
        // Asks the mouse handler to skip its next cursor move, so the first event after start does
        // not turn into a large delta.
        minecraft.mouseHandler.setIgnoreFirstMove();

        AnalogLeverDrag.debugLog("[ALD-DEBUG] DRAG START source={} pos={} signal={} value={} controlType={}", source, activePos, signal, value, activeControlType);
        // Informs the server first, then swings the hand and releases the use key so vanilla
        // interaction does not also fire.
        sendDragState(true);
        swingMainHand(minecraft, "drag start: " + source);
        releaseVanillaUseKey("drag start: " + source);
    }

    /**
     * Toggles the wrench inversion of a lever within reach, keeping the handle where it is and
     * reinterpreting its output. Returns false when the lever is out of range, not invertible or
     * not writable. Returns true after a toggle, and also for a repeat on the same position within
     * 150 ms, which is absorbed without toggling again.
     */
    public static boolean toggleWrenchInversion(BlockPos pos, BlockState clickedState, String source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || pos == null) {
            return false;
        }
        // 16 is a squared distance, so the lever's centre must be within 4 blocks.
        if (minecraft.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (pos.equals(lastWrenchInvertPos) && now - lastWrenchInvertAtMs < 150L) {
            return true;
        }
        // The debounce stamp is recorded before the block checks, so a rejected attempt also
        // starts the 150 ms window.
        lastWrenchInvertPos = pos.immutable();
        lastWrenchInvertAtMs = now;

        // Prefers the state the caller passed in, which may be more current than the level's copy.
        BlockState state = clickedState != null ? clickedState : minecraft.level.getBlockState(pos);
        if (!WrenchInvertState.isInvertible(state)) {
            return false;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (!LeverAccess.canWriteSignal(state, blockEntity)) {
            return false;
        }

        // The handle keeps its physical position; only the logical output is
        // reinterpreted under the toggled inversion.
        int oldPhysicalSignal = LeverAccess.getSignal(state, blockEntity);
        // The logical value before toggling is kept for the debug log and for the branch that maps
        // a logical value back to a handle position.
        int oldLogicalSignal = WrenchInvertState.visualToOutput(minecraft.level, pos, state, oldPhysicalSignal);
        boolean preserveHandlePosition = true;
        // Flips the stored inversion and returns the new state; the conversions below already see
        // the toggled state.
        boolean inverted = WrenchInvertState.toggle(minecraft.level, pos, state);
        int newPhysicalSignal;
        int newLogicalSignal;
        // With the handle kept in place, the physical signal stays the same and only the logical
        // output computed from it changes.
        if (preserveHandlePosition) {
            newPhysicalSignal = oldPhysicalSignal;
            newLogicalSignal = WrenchInvertState.visualToOutput(minecraft.level, pos, state, newPhysicalSignal);
        } else {
            newLogicalSignal = oldLogicalSignal;
            newPhysicalSignal = WrenchInvertState.outputToVisual(minecraft.level, pos, state, oldLogicalSignal);
        }
        // If this lever is being dragged, the local signal, crank vector and visual angle are
        // re-seeded so the next input continues from the new logical value.
        if (isActiveAt(pos)) {
            signal = newLogicalSignal;
            value = signal / 15.0F;
            activeWrenchInvertedUi = isWrenchUiInverted(pos);
            setCrankVectorFromSignal(signal);
            fairCrankVisualAngleDegrees = crankAngleDegreesForSignal(signal);
        }
        // The block is written and re-rendered locally before the server packet goes out, so the
        // change shows without waiting for a round trip.
        LeverAccess.setClientVisualSignal(minecraft.level, pos, state, blockEntity, newPhysicalSignal);
        requestLocalRenderRefresh(minecraft, pos, state);
        sendWrenchInversion(pos, inverted, preserveHandlePosition);
        releaseVanillaUseKey("Create wrench toggled lever inversion: " + source);
        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Create wrench toggled inversion pos={} oldPhysical={} oldLogical={} newPhysical={} newLogical={} inverted={} preserveHandle={} uiInverted={} source={}", pos, oldPhysicalSignal, oldLogicalSignal, newPhysicalSignal, newLogicalSignal, inverted, preserveHandlePosition, isWrenchUiInverted(pos), source);
        return true;
    }

    /**
     * Returns the client config switch for each recognised block id; any other id is treated as
     * enabled.
     */
    private static boolean isClientControlEnabledForActiveBlock(BlockState state) {
        String id = LeverAccess.getBlockId(state).toString();
        if ("create:analog_lever".equals(id) || "create_connected:linked_analog_lever".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.get();
        }
        if ("dndecor:stepped_lever".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_DNDECOR_STEPPED_LEVER.get();
        }
        if ("dndecor:breaker_switch".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_DNDECOR_BREAKER_SWITCH.get();
        }
        if ("compactgearbox:sequential_gearbox".equals(id) || "compactgearbox:gearbox_controller".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_COMPACT_GEARBOX.get();
        }
        if ("supplementaries:crank".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_SUPPLEMENTARIES_CRANK.get();
        }
        return true;
    }

    /**
     * Plays the main-hand swing locally when a player exists.
     */
    private static void swingMainHand(Minecraft minecraft, String reason) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.swing(InteractionHand.MAIN_HAND);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] client hand swing: {}", reason);
        }
    }

    /**
     * True only when the config lets the wrench invert the interface and the stored inversion for
     * that position is set.
     */
    private static boolean isWrenchUiInverted(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null && pos != null
                && ClientConfig.WRENCH_INVERTS_INTERFACE.get()
                && WrenchInvertState.isInverted(minecraft.level, pos, minecraft.level.getBlockState(pos));
    }

    /**
     * Overload for syncs that carry no camera permission; it treats unlocking as allowed.
     */
    public static void applyServerSync(BlockPos pos, int physicalSignal, int logicalSignal, boolean wrenchInverted, String source) {
        applyServerSync(pos, physicalSignal, logicalSignal, wrenchInverted, true, source);
    }

    /**
     * Applies a server-confirmed lever state. The camera permission is stored before any early
     * return, so even a sync for an unloaded or unsupported block updates it. Values are clamped
     * to 0..15, and the local drag only adopts the logical value until its first local change.
     */
    public static void applyServerSync(BlockPos pos, int physicalSignal, int logicalSignal, boolean wrenchInverted, boolean allowUnlockCamera, String source) {
        serverAllowsUnlockCamera = allowUnlockCamera;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || pos == null) {
            return;
        }
        BlockState state = minecraft.level.getBlockState(pos);
        if (!LeverAccess.isKnownSupportedBlock(state)) {
            return;
        }
        // The inversion flag is written only for blocks that support inversion.
        if (WrenchInvertState.isInvertible(state)) {
            WrenchInvertState.set(minecraft.level, pos, state, wrenchInverted);
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        // Out-of-range server values are clamped instead of rejected, for example 20 becomes 15.
        int serverPhysicalSignal = Mth.clamp(physicalSignal, 0, 15);
        int serverLogicalSignal = Mth.clamp(logicalSignal, 0, 15);

        // Always keep the client-visible block entity in the server-confirmed physical state,
        // even when that lever is not currently being dragged by this player.
        LeverAccess.setClientVisualSignal(minecraft.level, pos, state, blockEntity, serverPhysicalSignal);
        // The state is read again so the render refresh uses the state as it stands after the
        // visual write.
        requestLocalRenderRefresh(minecraft, pos, minecraft.level.getBlockState(pos));

        if (!isActiveAt(pos)) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT server sync applied to inactive lever source={} pos={} physical={} logical={} inverted={}", source, pos, serverPhysicalSignal, serverLogicalSignal, wrenchInverted);
            return;
        }

        // Once the local drag has changed the signal, ignore server syncs so they do not
        // snap it back; syncs before the first local change are accepted.
        if (lastLocalSignalChangeActiveTick >= 0) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT server open sync ignored because local drag already changed signal source={} pos={} physical={} logical={} localSignal={}", source, pos, serverPhysicalSignal, serverLogicalSignal, signal);
            return;
        }

        // For a gearbox the remembered gear still takes precedence over the server's value.
        signal = activeControlType == LeverAccess.ControlType.GEARBOX
                ? compactGearboxStartGear(pos, serverLogicalSignal)
                : serverLogicalSignal;
        value = activeControlType == LeverAccess.ControlType.GEARBOX ? signal / 6.0F : signal / 15.0F;
        activeWrenchInvertedUi = isWrenchUiInverted(pos);
        setCrankVectorFromSignal(signal);
        setGearboxVectorFromGear(signal);
        fairCrankVisualAngleDegrees = crankAngleDegreesForSignal(signal);
        resetFairCrankAccumulator();
        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT active drag synced from server source={} pos={} physical={} logical={} inverted={}", source, pos, serverPhysicalSignal, serverLogicalSignal, wrenchInverted);
    }

    public static void start(BlockPos pos, int startingSignal) {
        start(pos, startingSignal, "unknown");
    }

    /**
     * Runs once per client tick during a drag. It stops the drag, with a logged reason, when the
     * player or level disappears, a screen opens, the use button is released in hold mode, the
     * player moves out of range, or the block becomes unsupported or disabled. Otherwise it
     * advances the time-based controls and holds the camera.
     */
    public static void tick() {
        if (!active) {
            return;
        }

        activeTicks++;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            stop("player or level became null");
            return;
        }
        if (minecraft.screen != null) {
            stop("screen opened: " + minecraft.screen.getClass().getName());
            return;
        }

        // Hold mode gives the first two ticks of grace before the held-button check applies.
        if (!activeToggleMode && activeTicks > 2) {
            int useButton = getUseMouseButton(minecraft);
            // -1 means use is not bound to a mouse button, or shares its button with attack; only
            // the controllable-button flag keeps the drag alive then.
            if (useButton < 0) {
                if (!controllableUseButtonHeld) {
                    stop("use key is not bound to a mouse button");
                    return;
                }
            } else {
                long window = minecraft.getWindow().getWindow();
                int useState = GLFW.glfwGetMouseButton(window, useButton);
                if (useState != GLFW.GLFW_PRESS && !controllableUseButtonHeld) {
                    stop("configured use mouse button is not pressed; button=" + useButton + " state=" + useState);
                    return;
                }
            }
        }

        // The same 4-block reach as the wrench toggle, measured to the block centre.
        if (activePos == null || minecraft.player.distanceToSqr(activePos.getX() + 0.5D, activePos.getY() + 0.5D, activePos.getZ() + 0.5D) > 16.0D) {
            stop("too far from active lever");
            return;
        }

        BlockState state = minecraft.level.getBlockState(activePos);
        // Stops if the block was broken or replaced with an unsupported one during the drag.
        if (!LeverAccess.isSupported(state)) {
            stop("active block changed to unsupported block: " + LeverAccess.getBlockId(state));
            return;
        }
        if (!isClientControlEnabledForActiveBlock(state)) {
            stop("client disabled ALD control for active block: " + LeverAccess.getBlockId(state));
            return;
        }

        // Fair crank and keyboard steps run before the gearbox visual sync, and mouse fallback and
        // camera lock come last.
        tickFairCrank(minecraft);
        tickKeyboardStepControl(minecraft);
        tickGearboxVisualSmoothing();
        if (!isCameraUnlocked()) {
            tickRawMouseFallback(minecraft);
            lockCamera(minecraft);
        } else {
            captureCursorPosition(minecraft);
        }

        // Keep vanilla "use block/item" from firing while the drag is active.
        releaseVanillaUseKey("active drag tick");
    }

    /**
     * Per-frame counterpart of the camera part of tick(). It does no validation and never stops
     * the drag; it just skips frames without a player or level, or with a screen open.
     */
    public static void frame() {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        if (!isCameraUnlocked()) {
            tickRawMouseFallback(minecraft);
            lockCamera(minecraft);
        } else {
            captureCursorPosition(minecraft);
        }
    }

    /**
     * Called by {@code MouseHandlerMixin#turnPlayer}.
     *
     * Returning true cancels the vanilla player rotation for this mouse move.
     */
    public static boolean onMouseTurn(double yawDelta, double pitchDelta) {
        if (!active) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            stop("mouse turn while player/level null or screen open");
            return false;
        }

        if (isCameraUnlocked()) {
            // Free-look mode: let vanilla camera rotation happen.
            captureCursorPosition(minecraft);
            return false;
        }

        // Marks this tick as handled by the mixin, so tickRawMouseFallback only re-seeds the
        // cursor instead of applying the same motion again.
        mouseMixinHandledSinceLastTick = true;
        lastMixinMouseAtMs = System.currentTimeMillis();

        // Do not move the real camera. Use only the mouse delta, after Minecraft's mouse sensitivity/scaling,
        // as a lever-control delta.
        captureCursorPosition(minecraft);

        if (mouseTurnLogCount < 8) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin delta yaw={} pitch={} beforeSignal={} value={} controlType={}",
                    yawDelta,
                    pitchDelta,
                    signal,
                    value,
                    activeControlType);
            mouseTurnLogCount++;
        }

        // The camera is locked again after the delta is applied, and returning true suppresses the
        // vanilla rotation.
        applyMouseDelta(minecraft, yawDelta, pitchDelta);
        if (!isCameraUnlocked()) {
            lockCamera(minecraft);
        }
        return true;
    }

    /**
     * Returns the GLFW mouse button index bound to use, or -1 when use is a key or shares a button
     * with attack. With use on button 1 and attack on button 0 it returns 1.
     */
    private static int getUseMouseButton(Minecraft minecraft) {
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }
        InputConstants.Key useKey = minecraft.options.keyUse.getKey();
        if (useKey.getType() != InputConstants.Type.MOUSE) {
            return -1;
        }
        InputConstants.Key attackKey = minecraft.options.keyAttack.getKey();
        if (attackKey.getType() == InputConstants.Type.MOUSE && attackKey.getValue() == useKey.getValue()) {
            return -1;
        }
        return useKey.getValue();
    }

    /**
     * Fallback path used when the mouse mixin has not delivered input recently.
     * Reads absolute cursor coordinates and derives signed movement from the previous cursor position.
     */
    private static void tickRawMouseFallback(Minecraft minecraft) {
        // The mixin already delivered this tick's motion, so only the cursor reference is moved
        // forward.
        if (mouseMixinHandledSinceLastTick) {
            mouseMixinHandledSinceLastTick = false;
            captureCursorPosition(minecraft);
            return;
        }

        long nowMs = System.currentTimeMillis();
        // Inside 100 ms of a mixin event the fallback stays idle; the cursor is still re-seeded so
        // a later fallback delta starts from here.
        if (lastMixinMouseAtMs > 0L && nowMs - lastMixinMouseAtMs < 100L) {
            captureCursorPosition(minecraft);
            return;
        }

        long window = minecraft.getWindow().getWindow();
        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(window, x, y);
        // The first sample after a reset only seeds the reference, so no jump is applied.
        if (!hasLastCursor) {
            lastCursorX = x[0];
            lastCursorY = y[0];
            hasLastCursor = true;
            return;
        }

        double dx = x[0] - lastCursorX;
        double dy = y[0] - lastCursorY;
        lastCursorX = x[0];
        lastCursorY = y[0];

        // Sub-0.001 pixel changes are treated as no movement.
        if (Math.abs(dx) < 0.001D && Math.abs(dy) < 0.001D) {
            return;
        }

        // Mirrors the game's mouse scaling: at sensitivity 0.5, (0.5 × 0.6 + 0.2)³ × 8 = 1.0, so
        // one pixel gives one unit of delta.
        double sensitivity = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        double scale = sensitivity * sensitivity * sensitivity * 8.0D;
        double yawDelta = dx * scale;
        // Honours the inverted Y mouse option, so fallback pitch matches the mixin path.
        double pitchDelta = dy * scale * (minecraft.options.invertYMouse().get() ? -1.0D : 1.0D);
        applyMouseDelta(minecraft, yawDelta, pitchDelta);
    }

    /**
     * Moves the fallback's reference point to the current cursor, so the next fallback delta is
     * measured from now; without a window it clears the reference instead.
     */
    private static void captureCursorPosition(Minecraft minecraft) {
        if (minecraft == null || minecraft.getWindow() == null) {
            hasLastCursor = false;
            return;
        }
        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(minecraft.getWindow().getWindow(), x, y);
        lastCursorX = x[0];
        lastCursorY = y[0];
        hasLastCursor = true;
    }

    /**
     * This is the actual player-camera lock.
     *
     * Snaps the player's rotation back to the yaw/pitch captured when the drag started.
     */
    private static void lockCamera(Minecraft minecraft) {
        // Writes the captured yaw and pitch back onto the player; callers run it after each piece
        // of handled input and on each locked tick and frame.
        if (minecraft.player == null) {
            return;
        }

        minecraft.player.setYRot(lockedYaw);
        minecraft.player.setXRot(lockedPitch);
    }

    /**
     * The camera is free only when a drag is active, the client option is on, and the last server
     * sync allowed it.
     */
    private static boolean isCameraUnlocked() {
        return active && ClientConfig.UNLOCK_CAMERA.get() && serverAllowsUnlockCamera;
    }

    /**
     * Routes a mouse delta by control type. Gearbox and circular levers have their own handlers,
     * and everything else is moved as a linear lever by pitch only. Nothing happens while wheel
     * control is enabled.
     */
    private static void applyMouseDelta(Minecraft minecraft, double yawDelta, double pitchDelta) {
        if (ClientConfig.USE_MOUSE_WHEEL_CONTROL.get()) {
            // Mouse wheel control replaces mouse movement control.
            return;
        }

        if (activeControlType == LeverAccess.ControlType.GEARBOX) {
            applyGearboxMouseDelta(minecraft, yawDelta, pitchDelta);
            return;
        }

        if (activeControlType == LeverAccess.ControlType.CIRCULAR) {
            applyCrankMouseDelta(minecraft, yawDelta, pitchDelta);
            return;
        }

        // A non-finite config value falls back to 0.65, and finite values are clamped to 0.01..10.
        double linearSensitivity = safeSensitivity(ClientConfig.LINEAR_SENSITIVITY.get(), 0.65D);
        double pitchPerFullRange = BASE_PITCH_PER_FULL_RANGE / linearSensitivity;

        /*
         * Linear levers follow vertical mouse movement only:
         * - normal linear: moving up increases, moving down decreases;
         * - visually inverted linear: moving up decreases, moving down increases.
         */
        double direction = isLinearVisuallyInverted() ? 1.0D : -1.0D;
        // At sensitivity 0.65 the divisor is about 276.9, so a normal lever given a pitch delta of
        // -27.7 gains 0.1.
        value = (float) Mth.clamp(value + direction * pitchDelta / pitchPerFullRange, 0.0D, 1.0D);

        BlockState activeState = minecraft.level.getBlockState(activePos);
        // Rounds to the nearest of 16 steps, then lets the block restrict it; value 0.43 gives
        // 6.45, which rounds to 6.
        int newSignal = LeverAccess.normalizeSignalForBlock(activeState, Math.round(value * 15.0F));
        if (newSignal != signal) {
            signal = newSignal;
            // Value snaps to the step, so from signal 6 (0.4) it must reach about 0.433 to round
            // to 7, and then snaps to 0.467.
            value = signal / 15.0F;
            sendSignalUpdate(minecraft);
        }
    }

    private static void applyGearboxMouseDelta(Minecraft minecraft, double yawDelta, double pitchDelta) {
        // A non-finite setting falls back to 0.10 before the scale is derived.
        double gearboxSensitivity = safeSensitivity(ClientConfig.COMPACT_GEARBOX_SENSITIVITY.get(), 0.10D);
        // At gearbox sensitivity 0.10, the scale is 0.10 / 72, so about 720 units of mouse delta
        // move the handle from the centre to one end of the -1..1 field.
        double scale = gearboxSensitivity / (BASE_PITCH_PER_FULL_RANGE * 0.4D);
        // Horizontal mouse motion moves the handle across lanes, and vertical motion moves it
        // along a slot.
        double dx = yawDelta * scale;
        double dy = pitchDelta * scale;

        // Manual gate modes move the handle through slots and commit gears by themselves, so the
        // quick-mode gear lookup below is skipped.
        if (ClientConfig.COMPACT_GEARBOX_MANUAL_GATE.get()) {
            applyManualGearboxMouseDelta(dx, dy);
            return;
        }

        applyQuickGearboxMouseDelta(dx, dy);
        // Quick mode reads the gear straight from wherever the handle is in the square.
        int newGear = gearFromGearboxVector(gearboxShiftX, gearboxShiftY);

        if (newGear != signal) {
            setCompactGearFromMouse(minecraft, newGear, "compact gearbox mouse");
        }
    }

    private static void applyQuickGearboxMouseDelta(double dx, double dy) {
        // Quick mode lets the handle move anywhere in the -1..1 square with no slot walls.
        gearboxShiftX = Mth.clamp(gearboxShiftX + dx, -1.0D, 1.0D);
        gearboxShiftY = Mth.clamp(gearboxShiftY + dy, -1.0D, 1.0D);
        if (!shouldSmoothGearboxManualGate()) {
            syncGearboxVisualToTarget();
        }
    }

    /**
     * True only for a gearbox with both the manual gate and smooth manual gate options on; it
     * selects the continuous gate.
     */
    private static boolean shouldUseContinuousGearboxManualGate() {
        return activeControlType == LeverAccess.ControlType.GEARBOX
                && ClientConfig.COMPACT_GEARBOX_MANUAL_GATE.get()
                && ClientConfig.COMPACT_GEARBOX_SMOOTH_MANUAL_GATE.get();
    }

    private static boolean shouldSmoothGearboxManualGate() {
        return shouldUseContinuousGearboxManualGate();
    }

    /**
     * Copies the target into the visual vector once per tick, so the rendered handle is never more
     * than a tick behind.
     */
    private static void tickGearboxVisualSmoothing() {
        if (activeControlType != LeverAccess.ControlType.GEARBOX) {
            return;
        }
        syncGearboxVisualToTarget();
    }

    private static void syncGearboxVisualToTarget() {
        gearboxVisualShiftX = gearboxShiftX;
        gearboxVisualShiftY = gearboxShiftY;
    }

    /**
     * Picks between the continuous gate and the stepped gate.
     */
    private static void applyManualGearboxMouseDelta(double dx, double dy) {
        if (shouldUseContinuousGearboxManualGate()) {
            applyContinuousManualGearboxMouseDelta(dx, dy);
            return;
        }

        applySteppedManualGearboxMouseDelta(dx, dy);
    }

    /**
     * Moves the handle through an H-shaped gate continuously. In gear, the handle can only slide
     * back along its own slot toward neutral. In neutral, it slides along the rail and enters a
     * slot only at that slot's mouth, and a gear is committed once the handle is at least 0.88
     * down a slot.
     */
    private static void applyContinuousManualGearboxMouseDelta(double dx, double dy) {
        // Clamp the per-event delta so a single large mouse burst cannot jump across the gate.
        dx = Mth.clamp(dx, -0.08D, 0.08D);
        dy = Mth.clamp(dy, -0.08D, 0.08D);

        // Any |y| within 0.12 counts as being on the neutral rail and is snapped to exactly 0.
        final double neutralRailBand = 0.12D;
        final double gearCommitY = 0.88D;

        // Gear 1 is neutral; any other value means the handle is in a slot.
        int currentGear = Mth.clamp(signal, 0, 6);

        // Already in gear: the handle can only travel along its slot back toward the neutral rail.
        if (currentGear != 1) {
            // Lane from the gear: 2 and 3 are left, 4 and 5 centre, 0 and 6 right.
            int lane = laneForGear(currentGear);
            boolean upper = isUpperGear(currentGear);
            if (lane != 0 && Math.abs(gearboxShiftX) < 0.001D) {
                // Place the handle in its side slot if it still sits at the center.
                gearboxShiftX = lane;
            }

            // A handle still on the rail while a gear is set is reported as neutral at once.
            if (Math.abs(gearboxShiftY) < 0.001D) {
                gearboxShiftY = 0.0D;
                gearboxGateAccumX = 0.0D;
                gearboxGateAccumY = 0.0D;
                setCompactGearFromMouse(Minecraft.getInstance(), 1, "compact gearbox continuous gate -> neutral rail");
                return;
            }

            // Upper gears sit at y = -1, so positive dy moves toward neutral; for lower gears it
            // is the other way round.
            double neutralDirection = upper ? 1.0D : -1.0D;
            double towardNeutral = dy * neutralDirection;
            double towardCenter;
            if (lane < 0) {
                // In the left slot, moving right counts as moving toward the center.
                towardCenter = dx;
            } else if (lane > 0) {
                // In the right slot, moving left counts as moving toward the center.
                towardCenter = -dx;
            } else {
                // The center slot only gets a small assist from any sideways motion.
                towardCenter = Math.abs(dx) * 0.25D;
            }

            double yDelta = dy;
            if (towardNeutral > 0.0D) {
                // Moving toward neutral gets a small boost from sideways motion toward the center.
                double horizontalAssist = Math.max(0.0D, towardCenter);
                // Upper gear 2 in the left slot with dy 0.05 and dx 0.04 gives 0.05 + 0.04 × 0.18
                // = 0.0572, times 1.04 ≈ 0.0595.
                yDelta += neutralDirection * horizontalAssist * (lane == 0 ? 0.08D : 0.18D);
                yDelta *= 1.04D;
            }
            // Y is kept within the gear's own half, upper in [-1, 0] and lower in [0, 1], so one
            // event cannot cross neutral into the opposite gear.
            double nextY = Mth.clamp(gearboxShiftY + yDelta, upper ? -1.0D : 0.0D, upper ? 0.0D : 1.0D);
            if (Math.abs(nextY) <= neutralRailBand) {
                nextY = 0.0D;
            }
            // Sideways motion in a slot is clamped to the slot's width at the new depth.
            double nextX = gearboxShiftX + dx;
            if (lane == 0) {
                nextX = Mth.clamp(nextX, -gearboxCenterSlotHalfWidth(nextY), gearboxCenterSlotHalfWidth(nextY));
            } else {
                nextX = clampGearboxSideSlotXForY(nextX, lane, nextY);
            }
            gearboxShiftX = nextX;
            gearboxShiftY = nextY;
            // Reaching the rail commits neutral and clears the gate accumulators.
            if (Math.abs(gearboxShiftY) <= neutralRailBand) {
                gearboxShiftY = 0.0D;
                gearboxGateAccumX = 0.0D;
                gearboxGateAccumY = 0.0D;
                setCompactGearFromMouse(Minecraft.getInstance(), 1, "compact gearbox continuous gate -> neutral rail");
            }
            return;
        }

        // In neutral: sideways motion slides freely along the neutral rail, and vertical motion only
        // enters a slot while the handle is over that slot's mouth.
        double absDy = Math.abs(dy);
        // The handle is on the neutral rail.
        if (Math.abs(gearboxShiftY) <= neutralRailBand) {
            double nextX = Mth.clamp(gearboxShiftX + dx, -1.0D, 1.0D);
            // Finds which slot mouth, if any, lies under the clamped new X.
            int mouthLane = gearboxNeutralMouthLaneFromX(nextX);

            // With no vertical input, or between two mouths, the handle only slides sideways and Y
            // stays pinned to the rail.
            if (absDy <= 0.0001D || mouthLane == 99) {
                gearboxShiftX = nextX;
                gearboxShiftY = 0.0D;
            } else {
                // Entering a slot takes vertical motion at 1.04×, with X clamped to that slot's
                // width at the new depth.
                double nextY = Mth.clamp(gearboxShiftY + dy * 1.04D, -1.0D, 1.0D);
                if (mouthLane == 0) {
                    nextX = Mth.clamp(nextX, -gearboxCenterSlotHalfWidth(nextY), gearboxCenterSlotHalfWidth(nextY));
                } else {
                    nextX = clampGearboxSideSlotXForY(nextX, mouthLane, nextY);
                }
                gearboxShiftX = nextX;
                gearboxShiftY = nextY;
            }
        } else {
            // Inside a slot, sideways motion is damped; if the handle has drifted between slots,
            // it drops back onto the neutral rail.
            int lane = gearboxVerticalSlotLaneFromX(gearboxShiftX);
            // Between slots the handle drops back to the rail and moves sideways freely.
            if (lane == 99) {
                gearboxShiftY = 0.0D;
                gearboxShiftX = Mth.clamp(gearboxShiftX + dx, -1.0D, 1.0D);
            } else {
                // Inside a slot, vertical motion is applied at 1.02× and sideways motion at 0.30×.
                double nextY = Mth.clamp(gearboxShiftY + dy * 1.02D, -1.0D, 1.0D);
                double nextX = gearboxShiftX + dx * 0.30D;
                if (Math.abs(nextY) <= neutralRailBand) {
                    nextY = 0.0D;
                }
                if (lane == 0) {
                    nextX = Mth.clamp(nextX, -gearboxCenterSlotHalfWidth(nextY), gearboxCenterSlotHalfWidth(nextY));
                } else {
                    nextX = clampGearboxSideSlotXForY(nextX, lane, nextY);
                }
                gearboxShiftX = nextX;
                gearboxShiftY = nextY;
            }
        }

        // Commit a gear only when the handle is inside a lane and pushed near the end of its slot.
        int commitLane = gearboxCommitLaneFromX(gearboxShiftX);
        // -1 means no gear change this event.
        int newGear = -1;
        if (commitLane != 99) {
            // Y at or below -0.88 commits the lane's upper gear; at or above 0.88 its lower gear.
            if (gearboxShiftY <= -gearCommitY) {
                newGear = upperGearForLane(commitLane);
            } else if (gearboxShiftY >= gearCommitY) {
                newGear = lowerGearForLane(commitLane);
            }
        }

        if (newGear >= 0) {
            gearboxGateAccumX = 0.0D;
            gearboxGateAccumY = 0.0D;
            setCompactGearFromMouse(Minecraft.getInstance(), newGear, "compact gearbox continuous gate -> gear");
        }
    }


    private static void applySteppedManualGearboxMouseDelta(double dx, double dy) {
        // Manual gate means "the handle only moves one groove at a time".
        // Large DPI mice can still dump a big delta into one client tick, so clamp the one-tick input first.
        dx = Mth.clamp(dx, -0.20D, 0.20D);
        // Each event can add at most 0.20 to either accumulator.
        dy = Mth.clamp(dy, -0.20D, 0.20D);

        int currentGear = Mth.clamp(signal, 0, 6);
        // Lane boundaries at ±0.5 with no gap between lanes.
        int lane = gearboxLaneFromX(gearboxShiftX);

        if (currentGear != 1) {
            // Already in a real speed. The stick sits in that gear's side slot/notch.
            lane = laneForGear(currentGear);
            // In gear, the handle is pinned to its notch, for example gear 3 sits at (-1, 1).
            gearboxShiftX = lane;
            gearboxShiftY = isUpperGear(currentGear) ? -1.0D : 1.0D;

            double neutralDirection = isUpperGear(currentGear) ? 1.0D : -1.0D;
            double towardNeutral = dy * neutralDirection;
            if (towardNeutral > 0.0D) {
                // Pushing toward neutral adds fully, while pushing away takes back only 35%,
                // floored at 0.
                gearboxGateAccumY += towardNeutral;
            } else {
                gearboxGateAccumY = Math.max(0.0D, gearboxGateAccumY + towardNeutral * 0.35D);
            }

            // With full 0.20 pushes, the sum after three is 0.60 and after four 0.80, so the
            // fourth reaches 0.62 and returns to neutral.
            if (gearboxGateAccumY >= 0.62D) {
                gearboxGateAccumY = 0.0D;
                gearboxGateAccumX = 0.0D;
                gearboxShiftX = lane;
                // The handle leaves the gear onto the rail at its current lane's X.
                gearboxShiftY = 0.0D;
                setCompactGearFromMouse(Minecraft.getInstance(), 1, "compact gearbox stepped gate -> neutral");
            }
            return;
        }

        // Neutral is a center rail. Ignore tiny noise and require an obvious horizontal flick to change lanes
        // once. Keep the handle exactly on the neutral rail while doing it.
        gearboxShiftY = 0.0D;
        // Sideways motion builds up, including small opposite moves, until a lane threshold is
        // crossed.
        if (Math.abs(dx) > 0.0001D) {
            gearboxGateAccumX += dx;
        }

        // Each 0.52 of build-up moves one lane, clamped to -1..1, and the rest carries over; 1.1
        // from lane 0 ends in lane 1 with 0.06 left.
        while (gearboxGateAccumX >= 0.52D) {
            lane = Math.min(1, lane + 1);
            gearboxGateAccumX -= 0.52D;
        }
        while (gearboxGateAccumX <= -0.52D) {
            lane = Math.max(-1, lane - 1);
            gearboxGateAccumX += 0.52D;
        }
        // In neutral the handle is snapped to the exact X of its lane.
        gearboxShiftX = lane;

        // Vertical build-up is not decayed in neutral; at ±0.64 it commits the lane's upper or
        // lower gear.
        if (Math.abs(dy) > 0.0001D) {
            gearboxGateAccumY += dy;
        }

        int newGear = -1;
        // A clear forward/back press commits the gear of the current lane.
        if (gearboxGateAccumY <= -0.64D) {
            newGear = upperGearForLane(lane);
        } else if (gearboxGateAccumY >= 0.64D) {
            newGear = lowerGearForLane(lane);
        }

        // On commit both accumulators clear and the handle drops into the gear's notch.
        if (newGear >= 0) {
            gearboxGateAccumX = 0.0D;
            gearboxGateAccumY = 0.0D;
            gearboxShiftX = lane;
            gearboxShiftY = isUpperGear(newGear) ? -1.0D : 1.0D;
            setCompactGearFromMouse(Minecraft.getInstance(), newGear, "compact gearbox stepped gate -> gear");
        }
    }

    /**
     * Limits X inside a side slot at depth y: the left slot allows [-1, -1 + p] and the right
     * allows [1 - p, 1], where p is the chamfer progress. Lane 0 uses the centre slot width.
     */
    private static double clampGearboxSideSlotXForY(double x, int lane, double y) {
        if (lane < 0) {
            double maxX = -1.0D + gearboxSideChamferProgress(y);
            return Mth.clamp(x, -1.0D, maxX);
        }
        if (lane > 0) {
            double minX = 1.0D - gearboxSideChamferProgress(y);
            return Mth.clamp(x, minX, 1.0D);
        }
        return Mth.clamp(x, -gearboxCenterSlotHalfWidth(y), gearboxCenterSlotHalfWidth(y));
    }

    private static double gearboxSideChamferProgress(double y) {
        // Side slots open toward the center as the handle nears the neutral rail (|y| < 0.65).
        double progress = Mth.clamp((0.65D - Math.abs(y)) / 0.65D, 0.0D, 1.0D);
        // At y = 0, p is 1, so the left slot allows x up to 0; at |y| = 0.325, p is 0.25; at |y| ≥
        // 0.65, p is 0 and X is pinned to ±1.
        return progress * progress;
    }

    private static double gearboxCenterSlotHalfWidth(double y) {
        // Center slot half-width: 0.22 inside the slot, widening up to 0.30 at the neutral rail.
        double progress = Mth.clamp((0.45D - Math.abs(y)) / 0.45D, 0.0D, 1.0D);
        // At y = 0 the half-width is 0.30, at |y| = 0.225 it is 0.26, and at |y| ≥ 0.45 it stays
        // 0.22.
        return 0.22D + progress * 0.08D;
    }

    private static int gearboxNeutralMouthLaneFromX(double x) {
        // Lane whose slot mouth is under the handle on the neutral rail; 99 means between mouths.
        if (x <= -0.56D) {
            // With x = 0.4 the handle is between mouths (99); at 0.3 it is over the centre mouth
            // and at 0.6 over the right one.
            return -1;
        }
        if (x >= 0.56D) {
            return 1;
        }
        if (Math.abs(x) <= 0.36D) {
            return 0;
        }
        return 99;
    }

    private static int gearboxVerticalSlotLaneFromX(double x) {
        // Lane of the slot the handle is travelling in; 99 means it has drifted between slots.
        if (x <= -0.42D) {
            return -1;
        }
        if (x >= 0.42D) {
            return 1;
        }
        if (Math.abs(x) <= 0.36D) {
            return 0;
        }
        return 99;
    }

    private static int gearboxCommitLaneFromX(double x) {
        // Stricter lane used to commit a gear, so passing near a slot does not commit it.
        if (x <= -0.68D) {
            return -1;
        }
        if (x >= 0.68D) {
            return 1;
        }
        if (Math.abs(x) <= 0.34D) {
            return 0;
        }
        return 99;
    }

    /**
     * Splits X into three lanes at ±0.38 with no gap between them.
     */
    private static int guideLaneFromX(double x) {
        if (x <= -0.38D) {
            return -1;
        }
        if (x >= 0.38D) {
            return 1;
        }
        return 0;
    }

    /**
     * Splits X into three lanes at ±0.5 with no gap; it is used by quick mode and the stepped
     * gate.
     */
    private static int gearboxLaneFromX(double x) {
        if (x <= -0.50D) {
            return -1;
        }
        if (x >= 0.50D) {
            return 1;
        }
        return 0;
    }

    /**
     * With upperGearForLane and lowerGearForLane this forms the H pattern: left 2 up, 3 down;
     * centre 4 up, 5 down; right 6 up, 0 down; 1 is neutral.
     */
    private static int laneForGear(int gear) {
        return switch (Mth.clamp(gear, 0, 6)) {
			case 0, 6 -> 1;
			case 2, 3 -> -1;
			default -> 0;
		};
    }

    /**
     * Upper gears sit at y = -1 and all others except neutral at y = +1.
     */
    private static boolean isUpperGear(int gear) {
        return gear == 2 || gear == 4 || gear == 6;
    }

    private static int upperGearForLane(int lane) {
        return lane < 0 ? 2 : lane > 0 ? 6 : 4;
    }

    private static int lowerGearForLane(int lane) {
        return lane < 0 ? 3 : lane > 0 ? 0 : 5;
    }

    /**
     * Quick-mode lookup: |y| below 0.34 is neutral, otherwise the lane and the sign of y pick the
     * gear; (0.6, 0.5) gives right lane, lower, so gear 0.
     */
    private static int gearFromGearboxVector(double x, double y) {
        if (Math.abs(y) < 0.34D) {
            return 1;
        }

        int lane = gearboxLaneFromX(x);
        return y < 0.0D ? upperGearForLane(lane) : lowerGearForLane(lane);
    }

    /**
     * A remembered gear for pos wins over the value read from the block. Otherwise a read of 0
     * becomes neutral 1 and is remembered, so the block's 0 is not taken as gear 0 at start.
     */
    private static int compactGearboxStartGear(BlockPos pos, int readGear) {
        int clamped = Mth.clamp(readGear, 0, 6);
        if (pos != null) {
            Integer remembered = compactGearboxRememberedGears.get(pos.immutable());
            if (remembered != null) {
                return Mth.clamp(remembered, 0, 6);
            }
        }

        if (clamped == 0) {
            if (pos != null) {
                compactGearboxRememberedGears.put(pos.immutable(), 1);
            }
            return 1;
        }

        return clamped;
    }

    /**
     * Stores the gear for the active position, clamped to 0..6.
     */
    private static void rememberCompactGear(int gear) {
        if (activePos != null) {
            compactGearboxRememberedGears.put(activePos.immutable(), Mth.clamp(gear, 0, 6));
        }
    }

    private static void resetGearboxGateInput() {
        gearboxGateAccumX = 0.0D;
        gearboxGateAccumY = 0.0D;
    }

    /**
     * Places the handle for a gear, with neutral at the origin and others at (lane, ±1), and
     * clears gate build-up so leftover input cannot commit right away.
     */
    private static void setGearboxVectorFromGear(int gear) {
        int clamped = Mth.clamp(gear, 0, 6);
        resetGearboxGateInput();
        if (clamped == 1) {
            gearboxShiftX = 0.0D;
            gearboxShiftY = 0.0D;
            syncGearboxVisualToTarget();
            return;
        }

        gearboxShiftX = laneForGear(clamped);
        gearboxShiftY = isUpperGear(clamped) ? -1.0D : 1.0D;
        syncGearboxVisualToTarget();
    }

    /**
     * Turns the crank by mouse. In fair mode only the direction of movement is recorded for
     * tickFairCrank. Otherwise the delta pushes the crank vector, which is rescaled to the radius,
     * and the new angle picks a target signal that is reached one sent step at a time.
     */
    private static void applyCrankMouseDelta(Minecraft minecraft, double yawDelta, double pitchDelta) {
        double circularSensitivity = safeSensitivity(ClientConfig.CIRCULAR_SENSITIVITY.get(), 0.60D);
        double crankMouseScale = BASE_CRANK_MOUSE_SCALE * circularSensitivity;

        if (CommonConfig.FAIR_CRANK_MODE.get()) {
            // Fair mode deliberately does not use either total mouse distance or cursor angle as the crank angle.
            // It only stores repeating-input direction; tickFairCrank() decides when one 22.5 degree step is committed.
            captureFairCrankInput(minecraft, yawDelta * crankMouseScale, pitchDelta * crankMouseScale);
            return;
        }

        // Angle before the move, in [0, 360).
        double oldAngleDegrees = positiveModulo(Math.toDegrees(Math.atan2(crankY, crankX)), 360.0D);

        crankX += yawDelta * crankMouseScale;
        crankY += pitchDelta * crankMouseScale;
        double length = Math.sqrt(crankX * crankX + crankY * crankY);
        // If the delta cancels the vector to near zero, it is rebuilt from the current signal
        // instead of dividing by almost zero.
        if (length < 0.001D) {
            setCrankVectorFromSignal(signal);
        } else {
            crankX = crankX / length * CRANK_RADIUS;
            crankY = crankY / length * CRANK_RADIUS;
        }

        double newAngleDegrees = positiveModulo(Math.toDegrees(Math.atan2(crankY, crankX)), 360.0D);
        // Signed change in (-180, 180], used as the turning direction.
        double signedAngleDelta = signedCrankAngleDeltaDegrees(oldAngleDegrees, newAngleDegrees);
        // For example, an angle of 0 degrees maps to signal 4.
        int desiredSignal = signalFromCrankAngleDegrees(newAngleDegrees);
        if (desiredSignal == signal) {
            return;
        }

        // Mouse movement only chooses the direction; the signal advances one step at a time toward the target.
        int clockwiseSteps = Math.floorMod(desiredSignal - signal, 16);
        // Signal 14 to target 2 is 4 steps clockwise or 12 counter-clockwise.
        int counterClockwiseSteps = Math.floorMod(signal - desiredSignal, 16);
        int direction;
        // The direction follows the actual turn of the vector; only when the angle did not change
        // is the shorter way taken.
        if (Math.abs(signedAngleDelta) > 0.0001D) {
            direction = signedAngleDelta > 0.0D ? 1 : -1;
        } else {
            direction = clockwiseSteps <= counterClockwiseSteps ? 1 : -1;
        }

        int steps = direction > 0 ? clockwiseSteps : counterClockwiseSteps;
        // At least one step and at most 15 per event.
        if (steps <= 0) {
            steps = 1;
        }
        steps = Math.min(MAX_CRANK_STEPS_PER_INPUT, steps);

        for (int i = 0; i < steps; i++) {
            // Signal wraps, so from 15 the next clockwise step is 0.
            int nextSignal = Math.floorMod(signal + direction, 16);
            if (nextSignal == signal) {
                break;
            }
            signal = nextSignal;
            value = signal / 15.0F;
            // Each intermediate step is sent, so the server sees every position passed.
            sendSignalUpdate(minecraft);
            if (signal == desiredSignal) {
                break;
            }
        }
    }

    /**
     * Records a turning direction from a signed angle change, ignoring changes under 0.25.
     */
    private static void applyFairCrankMouseDelta(Minecraft minecraft, double signedAngleDelta) {
        if (minecraft == null || minecraft.level == null || Math.abs(signedAngleDelta) < 0.25D) {
            return;
        }

        int direction = signedAngleDelta > 0.0D ? 1 : -1;
        recordFairCrankInput(direction, minecraft.level.getGameTime());
    }

    /**
     * Turns a scaled mouse delta into a crank direction for fair mode. The delta is projected onto
     * the tangent of the current visual angle; input shorter than 0.015, a tangent part under
     * 0.010, or a tangent part under 20% of the length is ignored.
     */
    private static void captureFairCrankInput(Minecraft minecraft, double inputX, double inputY) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }

        double inputLength = Math.sqrt(inputX * inputX + inputY * inputY);
        if (inputLength < 0.015D) {
            return;
        }

        // Convert the hardware delta into the crank's tangent direction using the current visual angle only.
        // The current angle is not used to place the crank, just to decide forward/back-around direction for repeated input.
        double angleRadians = Math.toRadians(fairCrankVisualAngleDegrees);
        double tangentX = -Math.sin(angleRadians);
        // At 270 degrees the tangent is (1, 0), so positive yaw turns the crank forward (+1).
        double tangentY = Math.cos(angleRadians);
        double tangentMotion = inputX * tangentX + inputY * tangentY;
        if (Math.abs(tangentMotion) < 0.010D) {
            return;
        }
        if (Math.abs(tangentMotion) < inputLength * 0.20D) {
            // Ignore mostly radial motion: moving the mouse toward/away from the crank center should not steer it.
            return;
        }

        int direction = tangentMotion > 0.0D ? 1 : -1;
        recordFairCrankInput(direction, minecraft.level.getGameTime());
    }

    /**
     * Stores a direction of ±1 and the game tick it arrived on; steps are only committed later by
     * tickFairCrank.
     */
    private static void recordFairCrankInput(int direction, long gameTick) {
        // The input direction is used only as rotational direction, never as a target angle or distance.
        direction = direction < 0 ? -1 : 1;

        // A new direction, or a gap of more than one tick since the last input, restarts the accumulator;
        // input on consecutive ticks keeps it running.
        if (fairCrankDirection != direction || fairCrankLastInputTick == Long.MIN_VALUE || gameTick - fairCrankLastInputTick > 1L) {
            // The restart also sets the progress tick to now, so time held in the old direction
            // does not count for the new one.
            fairCrankDirection = direction;
            fairCrankAccumulatedTicks = 0.0D;
            fairCrankLastProgressTick = gameTick;
        }

        fairCrankLastInputTick = gameTick;

    }

    /**
     * Commits fair-crank steps while input stays fresh. Each tick adds at most one elapsed tick,
     * and every 4 accumulated ticks become one step, so input held on consecutive ticks turns the
     * crank about once every 4 ticks in either direction.
     */
    private static void tickFairCrank(Minecraft minecraft) {
        if (!active || activeControlType != LeverAccess.ControlType.CIRCULAR || !CommonConfig.FAIR_CRANK_MODE.get()) {
            return;
        }
        if (minecraft == null || minecraft.level == null || activePos == null || fairCrankDirection == 0) {
            return;
        }

        long gameTick = minecraft.level.getGameTime();
        // Input older than one tick means the player stopped moving; the direction and accumulated
        // time are dropped.
        if (fairCrankLastInputTick == Long.MIN_VALUE || gameTick - fairCrankLastInputTick > 1L) {
            resetFairCrankAccumulator();
            return;
        }

        if (fairCrankLastProgressTick == Long.MIN_VALUE) {
            fairCrankLastProgressTick = gameTick;
            return;
        }

        // Elapsed time is clamped to 0..1, so a stall of many ticks cannot release a burst of
        // steps.
        long elapsedTicks = Math.max(0L, Math.min(1L, gameTick - fairCrankLastProgressTick));
        fairCrankLastProgressTick = gameTick;
        if (elapsedTicks <= 0L) {
            return;
        }

        fairCrankAccumulatedTicks += elapsedTicks;
        double stepTicks = FAIR_CRANK_STEP_TICKS;
        int availableSteps = (int) Math.floor(fairCrankAccumulatedTicks / stepTicks);
        if (availableSteps <= 0) {
            return;
        }

        int steps = Math.min(availableSteps, MAX_CRANK_STEPS_PER_INPUT);
        if (steps <= 0) {
            return;
        }
        // The remainder carries over; 9 accumulated ticks commit 2 steps and leave 1.
        fairCrankAccumulatedTicks -= steps * stepTicks;
        applyLocalFairCrankSteps(minecraft, fairCrankDirection, steps);

    }

    /**
     * Applies n fair-crank steps locally with wraparound, advances the visual angle, marks the
     * local change so server syncs stop overriding it, sends them as a relative step packet and
     * updates the local block visual.
     */
    private static void applyLocalFairCrankSteps(Minecraft minecraft, int direction, int steps) {
        if (minecraft == null || minecraft.level == null || activePos == null || steps <= 0) {
            return;
        }

        direction = direction < 0 ? -1 : 1;
        for (int i = 0; i < steps; i++) {
            signal = Math.floorMod(signal + direction, 16);
            value = signal / 15.0F;
        }

        fairCrankVisualAngleDegrees += direction * CRANK_STEP_DEGREES * steps;
        lastLocalSignalChangeActiveTick = activeTicks;
        sendCrankStepPacket(activePos, direction, steps);
        LeverAccess.setClientVisualSignal(minecraft.level, activePos, minecraft.level.getBlockState(activePos), minecraft.level.getBlockEntity(activePos), signal);

    }

    /**
     * Clears direction, tick stamps and accumulated time; tickFairCrank does nothing until new
     * input arrives.
     */
    private static void resetFairCrankAccumulator() {
        fairCrankDirection = 0;
        fairCrankLastInputTick = Long.MIN_VALUE;
        fairCrankLastProgressTick = Long.MIN_VALUE;
        fairCrankAccumulatedTicks = 0.0D;
    }

    /**
     * From 350 to 10 degrees: (10 - 350 + 180) mod 360 = 200, minus 180 gives +20.
     */
    private static double signedCrankAngleDeltaDegrees(double fromDegrees, double toDegrees) {
        return positiveModulo(toDegrees - fromDegrees + 180.0D, 360.0D) - 180.0D;
    }

    /**
     * Returns true when the wheel event is consumed. With wheel control off it returns false; with
     * no drag it is passed to the throttle wheel compat; a zero delta is consumed without change.
     */
    public static boolean onMouseScroll(double scrollDelta) {
        if (!ClientConfig.USE_MOUSE_WHEEL_CONTROL.get()) {
            return false;
        }

        if (!active) {
            return SimulatedThrottleWheelCompat.onMouseScroll(scrollDelta);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null || activePos == null) {
            return false;
        }

        if (Math.abs(scrollDelta) < 0.0001D) {
            return true;
        }

        // The wheel delta is rounded to 1..15 steps: 0.3 gives 1 step, 2.6 gives 3.
        int steps = Math.max(1, Math.min(15, (int) Math.round(Math.abs(scrollDelta))));
        int direction = scrollDelta > 0.0D ? 1 : -1;
        applySignalSteps(minecraft, direction, steps, "mouse wheel lever drag");
        if (!isCameraUnlocked()) {
            lockCamera(minecraft);
        }
        releaseVanillaUseKey("mouse wheel lever drag");
        return true;
    }

    /**
     * Handles the increase/decrease keys each tick. The first held tick steps once, and further
     * steps come on ticks 11, 14, 17 and so on. Both keys or neither reset the hold.
     */
    private static void tickKeyboardStepControl(Minecraft minecraft) {
        if (!ClientConfig.ENABLE_SIGNAL_KEYBINDS.get()) {
            resetKeyboardStepControl();
            return;
        }

        if (!active || minecraft == null || minecraft.level == null || activePos == null || minecraft.screen != null) {
            resetKeyboardStepControl();
            return;
        }

        // On a gearbox, a direct gear key press this tick takes priority and the step keys are
        // ignored.
        if (activeControlType == LeverAccess.ControlType.GEARBOX && tickDirectGearKeys(minecraft)) {
            resetKeyboardStepControl();
            return;
        }

        boolean increaseDown = ClientKeyMappings.INCREASE_SIGNAL.isDown();
        boolean decreaseDown = ClientKeyMappings.DECREASE_SIGNAL.isDown();
        if (increaseDown == decreaseDown) {
            resetKeyboardStepControl();
            return;
        }

        int direction = increaseDown ? 1 : -1;
        // Changing direction restarts the repeat delay.
        if (heldKeyboardStepDirection != direction) {
            heldKeyboardStepDirection = direction;
            heldKeyboardStepTicks = 0;
        }

        heldKeyboardStepTicks++;
        if (heldKeyboardStepTicks == 1 || (heldKeyboardStepTicks > 8 && ((heldKeyboardStepTicks - 8) % 3 == 0))) {
            applySignalSteps(minecraft, direction, 1, direction > 0 ? "increase signal key" : "decrease signal key");
            releaseVanillaUseKey("lever signal keybind");
        }
    }

    /**
     * Consumes the queued clicks of every gear key; if several fired, the last one checked wins.
     * Returns true when a gear was set.
     */
    private static boolean tickDirectGearKeys(Minecraft minecraft) {
        int gear = -1;
        if (ClientKeyMappings.GEAR_1.consumeClick()) {
            gear = 2;
        }
        if (ClientKeyMappings.GEAR_2.consumeClick()) {
            gear = 3;
        }
        if (ClientKeyMappings.GEAR_3.consumeClick()) {
            gear = 4;
        }
        if (ClientKeyMappings.GEAR_4.consumeClick()) {
            gear = 5;
        }
        if (ClientKeyMappings.GEAR_5.consumeClick()) {
            gear = 6;
        }
        if (ClientKeyMappings.GEAR_REVERSE.consumeClick()) {
            gear = 0;
        }
        if (ClientKeyMappings.GEAR_NEUTRAL.consumeClick()) {
            gear = 1;
        }

        if (gear >= 0) {
            setCompactGear(minecraft, gear, "compact gearbox direct gear key");
            releaseVanillaUseKey("compact gearbox direct gear key");
            return true;
        }
        return false;
    }

    /**
     * Raw key path for gearbox gear keys. It is active only when keybinds are enabled and a
     * gearbox drag is running, and it returns true when the key set a gear.
     */
    public static boolean handleDirectGearKeyPress(int key, int scanCode) {
        if (!ClientConfig.ENABLE_SIGNAL_KEYBINDS.get() || !isCompactGearboxActive()) {
            return false;
        }

        int gear = compactGearForRawKey(key, scanCode);
        if (gear < 0) {
            return false;
        }

        setCompactGear(Minecraft.getInstance(), gear, "compact gearbox direct raw key");
        releaseVanillaUseKey("compact gearbox direct raw key");
        return true;
    }

    /**
     * First matching mapping wins; -1 means the key is not a gear key.
     */
    private static int compactGearForRawKey(int key, int scanCode) {
        if (ClientKeyMappings.GEAR_1.matches(key, scanCode)) {
            return 2;
        }
        if (ClientKeyMappings.GEAR_2.matches(key, scanCode)) {
            return 3;
        }
        if (ClientKeyMappings.GEAR_3.matches(key, scanCode)) {
            return 4;
        }
        if (ClientKeyMappings.GEAR_4.matches(key, scanCode)) {
            return 5;
        }
        if (ClientKeyMappings.GEAR_5.matches(key, scanCode)) {
            return 6;
        }
        if (ClientKeyMappings.GEAR_REVERSE.matches(key, scanCode)) {
            return 0;
        }
        if (ClientKeyMappings.GEAR_NEUTRAL.matches(key, scanCode)) {
            return 1;
        }
        return -1;
    }

    /**
     * Sets a gear from a key and moves the handle to that gear's notch. Choosing the current gear
     * again only re-seats the handle and sends nothing.
     */
    private static void setCompactGear(Minecraft minecraft, int gear, String source) {
        if (minecraft == null || minecraft.level == null || activePos == null) {
            return;
        }

        int newGear = Mth.clamp(gear, 0, 6);
        if (newGear == signal) {
            setGearboxVectorFromGear(newGear);
            return;
        }

        signal = newGear;
        // Gearbox values are normalised over 6, so gear 3 gives 0.5.
        value = signal / 6.0F;
        rememberCompactGear(signal);
        setGearboxVectorFromGear(signal);
        sendSignalUpdate(minecraft);
        AnalogLeverDrag.debugLog("[ALD-DEBUG] Compact Gearbox gear set source={} gear={}", source, signal);
    }

    /**
     * Sets a gear chosen by mouse and leaves the handle vector where the mouse put it; the current
     * gear sends nothing.
     */
    private static void setCompactGearFromMouse(Minecraft minecraft, int gear, String source) {
        if (minecraft == null || minecraft.level == null || activePos == null) {
            return;
        }

        int newGear = Mth.clamp(gear, 0, 6);
        if (newGear == signal) {
            return;
        }

        signal = newGear;
        value = signal / 6.0F;
        rememberCompactGear(signal);
        sendSignalUpdate(minecraft);
        AnalogLeverDrag.debugLog("[ALD-DEBUG] Compact Gearbox gear set source={} gear={} vector=({}, {})", source, signal, gearboxShiftX, gearboxShiftY);
    }

    private static void resetKeyboardStepControl() {
        heldKeyboardStepDirection = 0;
        heldKeyboardStepTicks = 0;
    }

    /**
     * Applies signed steps clamped to 1..15. Gearboxes step one gear at a time until the block
     * stops changing. Circular levers wrap and send each step, and in fair mode each is sent as a
     * crank step. Linear levers apply all steps in one block-aware move.
     */
    private static void applySignalSteps(Minecraft minecraft, int direction, int steps, String source) {
        if (minecraft == null || minecraft.level == null || activePos == null || steps <= 0) {
            return;
        }

        direction = direction < 0 ? -1 : 1;
        steps = Math.max(1, Math.min(15, steps));

        if (activeControlType == LeverAccess.ControlType.GEARBOX) {
            for (int i = 0; i < steps; i++) {
                // The block decides the next gear, and no change means a limit was reached.
                int newGear = LeverAccess.stepSignalForBlock(minecraft.level.getBlockState(activePos), signal, direction);
                if (newGear == signal) {
                    break;
                }
                setCompactGear(minecraft, newGear, source);
            }
            return;
        }

        if (activeControlType == LeverAccess.ControlType.CIRCULAR) {
            // Circular levers wrap around; in Fair Crank Mode each step is sent as a crank step.
            for (int i = 0; i < steps; i++) {
                signal = Math.floorMod(signal + direction, 16);
                value = signal / 15.0F;
                setCrankVectorFromSignal(signal);
                // In fair mode relative crank step packets are sent instead of absolute signals,
                // and the visual angle advances with them.
                if (CommonConfig.FAIR_CRANK_MODE.get()) {
                    fairCrankVisualAngleDegrees += direction * CRANK_STEP_DEGREES;
                    lastLocalSignalChangeActiveTick = activeTicks;
                    sendCrankStepPacket(activePos, direction, 1);
                    LeverAccess.setClientVisualSignal(minecraft.level, activePos, minecraft.level.getBlockState(activePos), minecraft.level.getBlockEntity(activePos), signal);
                } else {
                    sendSignalUpdate(minecraft);
                }
            }
            return;
        }

        BlockState activeState = minecraft.level.getBlockState(activePos);
        // Linear levers let the block apply the whole signed offset, for example +3 from 5.
        int newSignal = LeverAccess.stepSignalForBlock(activeState, signal, direction * steps);
        if (newSignal != signal) {
            signal = newSignal;
            value = signal / 15.0F;
            sendSignalUpdate(minecraft);
        }
    }

    /**
     * Guards sensitivity: NaN or infinite values use the fallback, and finite ones are clamped to
     * 0.01..10.
     */
    private static double safeSensitivity(double configuredValue, double fallback) {
        if (!Double.isFinite(configuredValue)) {
            return fallback;
        }
        return Mth.clamp(configuredValue, 0.01D, 10.0D);
    }

    private static void sendSignalPacket(BlockPos pos, int newSignal) {
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(pos, newSignal));
    }

    /**
     * Ignores a null position or a non-positive count, and sends the direction as ±1.
     */
    private static void sendCrankStepPacket(BlockPos pos, int direction, int steps) {
        if (pos == null || steps <= 0) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundCrankStep(pos, direction < 0 ? -1 : 1, steps));
    }

    private static void sendWrenchInversion(BlockPos pos, boolean inverted, boolean preserveHandlePosition) {
        PacketDistributor.sendToServer(new ServerboundSetWrenchInversion(pos, inverted, true));
    }

    /**
     * Marks the block updated on the client so its model is re-rendered with the new visual
     * signal.
     */
    private static void requestLocalRenderRefresh(Minecraft minecraft, BlockPos pos, BlockState state) {
        if (minecraft.level == null || pos == null || state == null) {
            return;
        }
        minecraft.level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Does nothing without an active position, so it must run before stop() clears activePos.
     */
    private static void sendDragState(boolean activeState) {
        if (activePos == null) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundLeverDragState(activePos, activeState));
    }

    /**
     * Commits the current logical signal. It normalises it for the block, recomputes value,
     * converts it to the physical handle position (gearboxes use the gear directly), writes that
     * locally, stamps the local change and sends the logical signal to the server.
     */
    private static void sendSignalUpdate(Minecraft minecraft) {
        if (activePos == null || minecraft.level == null) {
            return;
        }
        BlockState state = minecraft.level.getBlockState(activePos);
        BlockEntity be = minecraft.level.getBlockEntity(activePos);
        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT signal changed pos={} signal={} blockEntity={} block={} controlType={}; sending packet", activePos, signal, LeverAccess.describeBlockEntity(be), LeverAccess.getBlockId(state), activeControlType);
        signal = LeverAccess.normalizeSignalForBlock(state, signal);
        value = activeControlType == LeverAccess.ControlType.GEARBOX ? signal / 6.0F : signal / 15.0F;
        int physicalSignal = activeControlType == LeverAccess.ControlType.GEARBOX
                ? signal
                : WrenchInvertState.outputToVisual(minecraft.level, activePos, state, signal);
        LeverAccess.setClientVisualSignal(minecraft.level, activePos, state, be, physicalSignal);
        lastLocalSignalChangeActiveTick = activeTicks;
        sendSignalPacket(activePos, signal);
    }

    /**
     * Set from outside while the alternative use button is held, and read by tick() in hold mode.
     */
    public static void setControllableUseButtonHeld(boolean held) {
        controllableUseButtonHeld = held;
    }

    public static void releaseVanillaUseKey(String reason) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options != null) {
            // Clears the use key's pressed state so vanilla does not treat the drag as a held use
            // action.
            minecraft.options.keyUse.setDown(false);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] cleared vanilla Use key: {}", reason);
        }
    }

    /**
     * Ends the drag and resets per-drag state; when no drag is active only the log line is
     * skipped. The remembered gears, inversion positions and camera permission are kept.
     */
    public static void stop(String reason) {
        if (active) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] DRAG STOP reason={} pos={} finalSignal={} ticks={} controlType={}", reason, activePos, signal, activeTicks, activeControlType);
        }
        // Runs while activePos is still set, so the server is told which lever was released.
        sendDragState(false);
        releaseVanillaUseKey("drag stop: " + reason);
        active = false;
        activeToggleMode = false;
        activePos = null;
        activeControlType = LeverAccess.ControlType.LINEAR;
        activeBlockId = "";
        gearboxShiftX = 0.0D;
        gearboxShiftY = 0.0D;
        syncGearboxVisualToTarget();
        resetGearboxGateInput();
        linearInvertedForWall = false;
        activeWrenchInvertedUi = false;
        activeTicks = 0;
        lastLocalSignalChangeActiveTick = -1;
        hasLastCursor = false;
        mouseMixinHandledSinceLastTick = false;
        lastMixinMouseAtMs = 0L;
        resetFairCrankAccumulator();
        resetKeyboardStepControl();
        fairCrankVisualAngleDegrees = 0.0D;
    }

    public static void stop() {
        stop("stop() called");
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isToggleModeActive() {
        return active && activeToggleMode;
    }

    public static boolean isActiveAt(BlockPos pos) {
        return active && activePos != null && activePos.equals(pos);
    }

    public static int getSignal() {
        return signal;
    }

    public static float getValue() {
        return value;
    }

    /**
     * Computed from signal rather than value, so the linear accumulator's fraction never shows.
     */
    public static float getDisplayValue() {
        return activeControlType == LeverAccess.ControlType.GEARBOX ? signal / 6.0F : signal / 15.0F;
    }

    /**
     * Wall mounting and wrench inversion each flip the direction, so both together cancel out.
     */
    public static boolean isLinearVisuallyInverted() {
        return activeControlType == LeverAccess.ControlType.LINEAR && linearInvertedForWall ^ activeWrenchInvertedUi;
    }

    public static boolean isCircularActive() {
        return activeControlType == LeverAccess.ControlType.CIRCULAR;
    }

    public static boolean isCompactGearboxActive() {
        return active && activeControlType == LeverAccess.ControlType.GEARBOX;
    }

    public static double getGearboxShiftX() {
        return gearboxShiftX;
    }

    public static double getGearboxShiftY() {
        return gearboxShiftY;
    }

    public static boolean isDnDecorSteppedLeverActive() {
        return active && activeControlType == LeverAccess.ControlType.LINEAR && "dndecor:stepped_lever".equals(activeBlockId);
    }

    public static boolean isDnDecorBreakerSwitchActive() {
        return active && activeControlType == LeverAccess.ControlType.LINEAR && "dndecor:breaker_switch".equals(activeBlockId);
    }

    /**
     * Derived from the signal only, so it always shows a whole crank step.
     */
    public static double getCrankAngleDegrees() {
        return crankAngleDegreesForSignal(signal);
    }

    public static double getCrankVisualAngleDegrees() {
        return getCrankAngleDegrees();
    }

    /**
     * Maps a signal to its crank angle, with values clamped to 0..15: signal 0 gives 270, 4 gives
     * 0, 8 gives 90 and 15 gives 247.5.
     */
    public static double crankAngleDegreesForSignal(int signal) {
        int clamped = Mth.clamp(signal, 0, 15);
        return positiveModulo(270.0D + clamped * CRANK_STEP_DEGREES, 360.0D);
    }

    /**
     * Inverse of crankAngleDegreesForSignal, rounded to the nearest step with 16 wrapped to 0: 350
     * degrees gives 4 and 265 degrees gives 0.
     */
    private static int signalFromCrankAngleDegrees(double angleDegrees) {
        double offset = positiveModulo(angleDegrees - 270.0D, 360.0D);
        return ((int) Math.round(offset / CRANK_STEP_DEGREES)) & 15;
    }

    /**
     * Rebuilds the crank vector at the signal's angle with length CRANK_RADIUS.
     */
    private static void setCrankVectorFromSignal(int signal) {
        double radians = Math.toRadians(crankAngleDegreesForSignal(signal));
        crankX = Math.cos(radians) * CRANK_RADIUS;
        crankY = Math.sin(radians) * CRANK_RADIUS;
    }

    /**
     * Inverts the linear UI only for a linear lever mounted on a wall while the orientation-aware
     * option is on.
     */
    private static boolean shouldInvertLinearUiForState(BlockState state) {
        if (LeverAccess.getControlType(state) != LeverAccess.ControlType.LINEAR) {
            return false;
        }
        if (!ClientConfig.ORIENTATION_AWARE_LINEAR_UI.get()) {
            return false;
        }
        return isWallMounted(state);
    }

    /**
     * The first property named face or attach_face decides the result; blocks without one count as
     * not wall-mounted.
     */
    private static boolean isWallMounted(BlockState state) {
        // Lever/button style blocks expose face=wall (or attach_face=wall); if no face exists, keep normal UI.
        for (Property<?> property : state.getProperties()) {
            String name = property.getName();
            if ("face".equals(name) || "attach_face".equals(name)) {
                return "wall".equalsIgnoreCase(getPropertyValueAsString(state, property));
            }
        }
        return false;
    }

    /**
     * Captures the property's value type so getValue can be called on a wildcard property.
     */
    private static <T extends Comparable<T>> String getPropertyValueAsString(BlockState state, Property<T> property) {
        return String.valueOf(state.getValue(property));
    }

    /**
     * Java's % keeps the sign of the dividend, so -90 % 360 is -90 and is shifted to 270.
     */
    private static double positiveModulo(double value, double modulo) {
        double result = value % modulo;
        return result < 0.0D ? result + modulo : result;
    }
}
