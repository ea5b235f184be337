/*
 * Turns right clicks and held Use mouse buttons on supported lever-like blocks into drag sessions
 * run by LeverDragClient. Wrench, linked-transmitter, frequency-item and controller clicks are
 * left to their own handling. The right-click-block, mouse-button, key and client-tick events,
 * plus the public startUseItem check, all lead to startDragAt, or to a queued delayed open when
 * vanilla's right-click delay or an item cooldown blocks opening now. Three static flags shared by
 * every path track the Use hold: wasUseButtonDown detects a new hold, useMouseButtonHeld latches
 * the button as down, and suppressHeldHoverStart marks a hold that did not begin on a usable
 * lever, which makes the other start paths hand over to the held-hover routine. A queued open
 * lives in the pendingDelayedOpen fields and is mirrored to the server with
 * ServerboundLeverDragState packets: true when queued, false when cleared. Targets come from the
 * hit block or, when the hit point touches it, the neighbour across the hit face.
 */
package prime.analogleverdrag.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.compat.ControllableCompat;
import prime.analogleverdrag.client.compat.SimulatedThrottleWheelCompat;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.network.ServerboundLeverDragState;
import prime.analogleverdrag.network.ServerboundWrenchPickup;
import prime.analogleverdrag.util.LeverAccess;

public final class ClientEvents {
    /**
     * True while the current Use hold counts as not having begun on a usable lever. Right-click
     * events are then canceled without starting a drag, and the tick paths leave starting to
     * tryStartDragFromSuppressedHeldHover, which clears the flag when it starts one.
     * updateUseButtonAnchor decides it at the start of each hold and resets it when the button is
     * up.
     */
    private static boolean suppressHeldHoverStart = false;
    /**
     * Previous-tick view of the Use button for updateUseButtonAnchor: false means the next down
     * reading is a new hold. onMouseButton sets it false on a press to force that new-hold check.
     */
    private static boolean wasUseButtonDown = false;
    /**
     * Latched Use state: while true, isUseMouseButtonDown reports the button as down whatever GLFW
     * polling says. Release handling, the bypasses and a missing player or level clear it.
     */
    private static boolean useMouseButtonHeld = false;
    /**
     * Position queued for a delayed drag open, or null when nothing is queued. It is set only in
     * setPendingDelayedOpen and cleared only in clearPendingDelayedOpen, so the server receives
     * matching true and false drag-state packets.
     */
    private static BlockPos pendingDelayedOpenPos = null;
    /**
     * Game time at which the current queue began; Long.MIN_VALUE when nothing is queued.
     */
    private static long pendingDelayedOpenStartedAtTick = Long.MIN_VALUE;
    /**
     * Ticks left before the queued open may be tried; tryStartPendingDelayedOpen counts it down
     * once per post tick.
     */
    private static int pendingDelayedOpenRemainingTicks = 0;

    private ClientEvents() {
    }

    /**
     * Block found by findSupportedWritable: supported, enabled in the client config and
     * signal-writable. It carries an immutable position and the state read at lookup time.
     */
    public static final class Target {
        public final BlockPos pos;
        public final BlockState state;

        private Target(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }

    /**
     * Handles a right click on a block. It resumes a matching queued open, steps aside for wrench,
     * linked-transmitter, frequency and controller clicks, and otherwise cancels vanilla use and
     * starts or queues a drag. Branches that keep the click from vanilla cancel with SUCCESS; the
     * bypass branches and toggle mode leave the event uncanceled.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only client-side, main-hand clicks with no screen open are handled; anything else passes
        // to vanilla untouched.
        if (!event.getLevel().isClientSide()) {
            return;
        }

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // A repeated click on the queued position, while that block still qualifies, is swallowed
        // and keeps the hold latched, so the countdown continues instead of vanilla using the
        // block. If the block no longer qualifies, the queue is dropped (which sends the inactive
        // packet) and the click is judged afresh.
        if (pendingDelayedOpenPos != null && pendingDelayedOpenPos.equals(event.getPos())) {
            Target pendingTarget = findTargetFromPos(minecraft, event.getPos());
            if (pendingTarget != null) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                suppressHeldHoverStart = false;
                useMouseButtonHeld = true;
                wasUseButtonDown = true;
                LeverDragClient.releaseVanillaUseKey("suppress vanilla click while ALD delayed-open is pending");
                return;
            }

            clearPendingDelayedOpen();
        }

        // Prefer the clicked position itself. Fall back to the crosshair hit, which may resolve to
        // the supported neighbour on the hit face.
        Target target = findTargetFromPos(minecraft, event.getPos());
        if (target == null && minecraft.hitResult instanceof BlockHitResult blockHit && minecraft.hitResult.getType() == HitResult.Type.BLOCK) {
            target = findTargetFromHit(minecraft, blockHit);
        }
        if (target == null) {
            return;
        }

        // The bypasses run before any cancel, so these clicks reach vanilla; each one also resets
        // the hold flags and stops an active drag.
        if (bypassCreateConnectedLinkedTransmitter(minecraft, "RightClickBlock linked transmitter placement")) {
            return;
        }

        if (bypassCreateConnectedFrequencyInteraction(minecraft, target.state, "RightClickBlock frequency slot/item")) {
            return;
        }

        if (ControllableCompat.isUseButtonDownNow() || ControllableCompat.shouldSuppressVanillaUse()) {
            // Controller-generated right click: suppress vanilla use and stay out of the
            // mouse-use gesture path.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            suppressHeldHoverStart = true;
            ControllableCompat.suppressVanillaUseForAWhile();
            LeverDragClient.releaseVanillaUseKey("Controllable synthetic RightClickBlock suppressed");
            return;
        }

        BlockPos pos = target.pos;
        BlockState state = target.state;

        // Wrench clicks on a target never start a drag. With shift held, the click sends a pickup
        // request for the block and ends any drag. A plain click toggles inversion and swings the
        // arm only when the toggle returns true.
        if (isCreateWrenchInMainHand(minecraft)) {
            if (isShiftDown(minecraft)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                suppressHeldHoverStart = true;
                if (LeverDragClient.isActive()) {
                    LeverDragClient.releaseVanillaUseKey("Shift + Create wrench pickup");
                    LeverDragClient.stop("Shift + Create wrench pickup");
                }
                sendWrenchPickup(pos);
                minecraft.player.swing(InteractionHand.MAIN_HAND);
                return;
            }

            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            suppressHeldHoverStart = true;
            if (LeverDragClient.toggleWrenchInversion(pos, state, "PlayerInteractEvent.RightClickBlock Create wrench")) {
                minecraft.player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }

        // Stops here when updateUseButtonAnchor does not report the Use mouse button as held (Use
        // not bound to the mouse, shared with Attack, or up), leaving the click to vanilla.
        if (!updateUseButtonAnchor(minecraft)) {
            return;
        }

        // The hold began away from a usable lever, so the click is canceled without starting
        // anything; the held-hover routine decides whether a drag starts.
        if (suppressHeldHoverStart) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            LeverDragClient.releaseVanillaUseKey("suppress supported lever vanilla use from held-hover");
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] CLIENT RightClickBlock suppressed held-hover vanilla use pos={} block={}",
                pos,
                LeverAccess.getBlockId(state)
            );
            return;
        }

        if (ClientConfig.TOGGLE_INTERACTION.get()) {
            // In toggle mode the direct right click is left to vanilla interaction.
            return;
        }

        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT RightClickBlock target pos={} block={} active={} canceledBefore={}",
            pos,
            LeverAccess.getBlockId(state),
            LeverDragClient.isActive(),
            event.isCanceled()
        );

        // Hold mode takes the click. A drag already open at this position is left as it is.
        // Otherwise the drag starts now or, while the right-click delay or an item cooldown blocks
        // opening, is queued.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        suppressHeldHoverStart = false;
        if (!LeverDragClient.isActiveAt(pos) && canOpenDragUiNow(minecraft)) {
            clearPendingDelayedOpen();
            startDragAt(pos, "PlayerInteractEvent.RightClickBlock");
        } else if (!LeverDragClient.isActiveAt(pos)) {
            setPendingDelayedOpen(minecraft, pos);
        }
    }

    /**
     * Forwards gear key presses to LeverDragClient only while a compact gearbox session is active;
     * the event itself is never canceled here.
     */
    public static void onKeyInput(InputEvent.Key event) {
        if (!LeverDragClient.isCompactGearboxActive()) {
            return;
        }

        int action = event.getAction();
        // Only presses and key repeats count; releases are ignored.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return;
        }

        LeverDragClient.handleDirectGearKeyPress(event.getKey(), event.getScanCode());
    }

    /**
     * Each tick begins with the held-hover start attempt, ahead of the post-tick LeverDragClient
     * update and the other start paths.
     */
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        tryStartDragFromSuppressedHeldHover("ClientTick PRE held-hover supported target");
    }

    /**
     * Order matters here. The Controllable hooks wrap LeverDragClient.tick and the throttle step,
     * and the Use anchor is refreshed afterwards. Starts are tried only when no drag is active,
     * and a queued open takes precedence over a fresh held-mouse start in the same tick.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        ControllableCompat.beforeClientTick();
        LeverDragClient.tick();
        SimulatedThrottleWheelCompat.tickKeyboardStepControl();
        ControllableCompat.afterClientTick();

        Minecraft minecraft = Minecraft.getInstance();
        updateUseButtonAnchor(minecraft);

        if (LeverDragClient.isActive()) {
            return;
        }

        if (tryStartPendingDelayedOpen()) {
            return;
        }

        tryStartDragFromHeldRightMouse();
    }

    /**
     * Advances the queued open by one tick. It returns true while the queue is still waiting or
     * has just started the drag, so the caller skips the held-mouse start. It returns false, after
     * dropping the queue, when a screen opens, Use is released, the player leaves range or the
     * crosshair moves off the block.
     */
    private static boolean tryStartPendingDelayedOpen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (pendingDelayedOpenPos == null) {
            return false;
        }

        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            clearPendingDelayedOpen();
            return false;
        }

        if (!isUseMouseButtonDown(minecraft)) {
            clearPendingDelayedOpen();
            return false;
        }

        BlockPos pos = pendingDelayedOpenPos;
        // Squared distance to the block centre: 16.0 means 4 blocks. A player 3 blocks away (9)
        // keeps the queue; one 5 blocks away (25) drops it.
        if (minecraft.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
            clearPendingDelayedOpen();
            return false;
        }

        Target target = findTargetUnderCrosshair(minecraft);
        if (target == null || !target.pos.equals(pos)) {
            clearPendingDelayedOpen();
            return false;
        }

        // Countdown first, then the live check. With 4 remaining, the next four ticks step to 3,
        // 2, 1 and 0, and the fifth tick asks canOpenDragUiNow, which can keep the queue waiting
        // while a cooldown or the delay persists.
        if (pendingDelayedOpenRemainingTicks > 0) {
            pendingDelayedOpenRemainingTicks--;
            return true;
        }

        if (!canOpenDragUiNow(minecraft)) {
            return true;
        }

        // The queue is cleared first, so its inactive packet is sent before startDragAt runs. The
        // hold flags are then set as if the press itself had started the drag.
        clearPendingDelayedOpen();
        suppressHeldHoverStart = false;
        useMouseButtonHeld = true;
        wasUseButtonDown = true;
        startDragAt(pos, "delayed vanilla use cooldown");
        LeverDragClient.releaseVanillaUseKey("started after delayed vanilla use cooldown");
        return true;
    }

    /**
     * Queues a drag open at pos. A new position replaces the old one, sending an inactive packet
     * for the old and an active packet for the new. Re-queuing the same position only restarts the
     * countdown and sends no packet. The countdown is at least 1 even when the delay reads as 0,
     * so at least one post tick passes before an open is attempted.
     */
    private static void setPendingDelayedOpen(Minecraft minecraft, BlockPos pos) {
        if (minecraft == null || minecraft.level == null || pos == null) {
            clearPendingDelayedOpen();
            return;
        }

        // Stored as immutable so that later equals checks cannot change if the caller mutates its
        // position object.
        BlockPos immutablePos = pos.immutable();
        if (pendingDelayedOpenPos == null || !pendingDelayedOpenPos.equals(immutablePos)) {
            clearPendingDelayedOpen();
            sendPendingDragSession(immutablePos, true);
        }

        pendingDelayedOpenPos = immutablePos;
        pendingDelayedOpenStartedAtTick = minecraft.level.getGameTime();
        pendingDelayedOpenRemainingTicks = Math.max(1, getRightClickDelay(minecraft));
    }

    /**
     * Sends the inactive packet only when something is queued, so repeated calls send nothing
     * more.
     */
    private static void clearPendingDelayedOpen() {
        if (pendingDelayedOpenPos != null) {
            sendPendingDragSession(pendingDelayedOpenPos, false);
        }
        pendingDelayedOpenPos = null;
        pendingDelayedOpenStartedAtTick = Long.MIN_VALUE;
        pendingDelayedOpenRemainingTicks = 0;
    }

    /**
     * Resolves the crosshair's block hit to a target (the hit block or a touched face neighbour);
     * entity hits and misses give null.
     */
    private static Target findTargetUnderCrosshair(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }

        if (minecraft.hitResult instanceof BlockHitResult blockHit && minecraft.hitResult.getType() == HitResult.Type.BLOCK) {
            return findTargetFromHit(minecraft, blockHit);
        }

        return null;
    }

    /**
     * Starts a drag at the crosshair target during a hold flagged by suppressHeldHoverStart,
     * without checking canOpenDragUiNow or the queue countdown. Holding the wrench or releasing
     * Use ends the attempt, and holding the linked transmitter keeps the flag set and does
     * nothing. The vanilla use key is released before startDragAt, and the result is true only
     * when a drag was started.
     */
    private static boolean tryStartDragFromSuppressedHeldHover(String source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!suppressHeldHoverStart || LeverDragClient.isActive()) {
            return false;
        }

        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return false;
        }

        if (isCreateWrenchInMainHand(minecraft) || !isUseMouseButtonDown(minecraft)) {
            return false;
        }

        if (isCreateConnectedLinkedTransmitterInMainHand(minecraft)) {
            suppressHeldHoverStart = true;
            return false;
        }

        Target target = findTargetUnderCrosshair(minecraft);
        if (target == null) {
            return false;
        }

        if (bypassCreateConnectedFrequencyInteraction(minecraft, target.state, source + " frequency slot/item")) {
            return false;
        }

        clearPendingDelayedOpen();
        suppressHeldHoverStart = false;
        useMouseButtonHeld = true;
        wasUseButtonDown = true;
        LeverDragClient.releaseVanillaUseKey("suppress default UI before held-hover ALD start");
        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT held-hover switched directly to ALD UI source={} pos={} block={}",
            source,
            target.pos,
            LeverAccess.getBlockId(target.state)
        );
        startDragAt(target.pos, source);
        return true;
    }

    /**
     * Public check for the vanilla startUseItem step, named as such in its log sources. A true
     * result means this code has handled the use attempt and released the vanilla use key, which
     * is always the case while a drag is active. During a flagged hold over a target, it starts
     * the drag now or queues it behind the delay; suppressHeldHoverStart is cleared only when the
     * drag starts now.
     */
    public static boolean beforeMinecraftStartUseItem() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return false;
        }

        if (LeverDragClient.isActive()) {
            LeverDragClient.releaseVanillaUseKey("cancel vanilla startUseItem while ALD active");
            return true;
        }

        if (!suppressHeldHoverStart || !isUseMouseButtonDown(minecraft) || isCreateWrenchInMainHand(minecraft) || isCreateConnectedLinkedTransmitterInMainHand(minecraft)) {
            return false;
        }

        Target target = findTargetUnderCrosshair(minecraft);
        if (target == null) {
            return false;
        }

        if (bypassCreateConnectedFrequencyInteraction(minecraft, target.state, "Minecraft.startUseItem frequency slot/item")) {
            return false;
        }

        clearPendingDelayedOpen();
        useMouseButtonHeld = true;
        wasUseButtonDown = true;
        if (canOpenDragUiNow(minecraft)) {
            suppressHeldHoverStart = false;
            startDragAt(target.pos, "Minecraft.startUseItem HEAD held-hover");
        } else {
            setPendingDelayedOpen(minecraft, target.pos);
        }
        LeverDragClient.releaseVanillaUseKey("cancel vanilla startUseItem before held-hover default UI");
        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT canceled Minecraft.startUseItem held-hover pos={} block={}",
            target.pos,
            LeverAccess.getBlockId(target.state)
        );
        return true;
    }

    /**
     * Post-tick start for a held Use mouse button pointing at a target. It runs only while the
     * anchor reports Use as held, and a flagged hold is handed to the held-hover routine instead.
     */
    private static void tryStartDragFromHeldRightMouse() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        if (isCreateWrenchInMainHand(minecraft) || isCreateConnectedLinkedTransmitterInMainHand(minecraft)) {
            return;
        }

        if (!updateUseButtonAnchor(minecraft)) {
            return;
        }

        if (suppressHeldHoverStart) {
            // The Use hold began off a supported lever; only the held-hover path may start a drag.
            tryStartDragFromSuppressedHeldHover("ClientTick POST held-hover supported target");
            return;
        }

        if (!(minecraft.hitResult instanceof BlockHitResult blockHit) || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }

        Target target = findTargetFromHit(minecraft, blockHit);
        if (target == null) {
            return;
        }

        suppressHeldHoverStart = false;
        wasUseButtonDown = true;
        BlockPos pos = target.pos;
        BlockState state = target.state;
        // The frequency bypass is checked after the flags are set; when it fires, it resets them
        // again and leaves the interaction to vanilla.
        if (bypassCreateConnectedFrequencyInteraction(minecraft, state, "ClientTick held Use frequency slot/item")) {
            return;
        }

        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT held Use mouse button reached supported lever pos={} block={}; starting drag",
            pos,
            LeverAccess.getBlockId(state)
        );
        // When the delay or a cooldown blocks opening, the position is queued instead. The vanilla
        // use key is released in both the queued and the started case.
        if (!canOpenDragUiNow(minecraft)) {
            setPendingDelayedOpen(minecraft, pos);
            LeverDragClient.releaseVanillaUseKey("queued held Use after vanilla delay");
            return;
        }
        startDragAt(pos, "ClientTick held Use mouse button hover");
        LeverDragClient.releaseVanillaUseKey("started from held Use mouse button hover");
    }

    /**
     * Mouse-button side of the gesture. Only the Use button is handled, and not when Attack is
     * bound to the same button. Presses start, queue or bypass a drag; releases end a hold-mode
     * drag or reset the hold flags; every Use event is canceled while a drag is active.
     */
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();

        // This check comes before the button test, so it applies to any mouse button and any
        // action, and the event is never canceled here.
        if (isCreateWrenchInMainHand(minecraft) && isShiftDown(minecraft)) {
            // Shift + Create wrench: leave the click alone, reset the held Use state and
            // stop any active drag.
            suppressHeldHoverStart = true;
            wasUseButtonDown = false;
            useMouseButtonHeld = false;
            if (LeverDragClient.isActive()) {
                LeverDragClient.releaseVanillaUseKey("Shift + Create wrench bypass");
                LeverDragClient.stop("Shift + Create wrench bypass");
            }
            return;
        }

        if (!isUseMouseButton(minecraft, event.getButton())) {
            return;
        }

        if (isAttackMouseButton(minecraft, event.getButton())) {
            return;
        }

        // With the linked transmitter in hand, a press runs its bypass (which resets state and
        // stops a drag) and a release clears the hold flags; the event stays uncanceled either
        // way.
        if (isCreateConnectedLinkedTransmitterInMainHand(minecraft)) {
            if (event.getAction() == GLFW.GLFW_PRESS) {
                bypassCreateConnectedLinkedTransmitter(minecraft, "mouse press linked transmitter placement");
            } else if (event.getAction() == GLFW.GLFW_RELEASE) {
                suppressHeldHoverStart = false;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
            }
            return;
        }

        // The press-only frequency bypass runs before the active-drag handling, so a
        // frequency-item click on a linked block ends any drag and goes on to vanilla instead of
        // being canceled.
        if (event.getAction() == GLFW.GLFW_PRESS
            && bypassCreateConnectedFrequencyInteractionUnderCrosshair(minecraft, "mouse press early frequency slot/item")) {
            return;
        }

        if (LeverDragClient.isActive()) {
            // While a drag is active the Use mouse button never reaches vanilla.
            event.setCanceled(true);
            // In toggle mode, a press while active closes the drag and leaves the hold latched and
            // flagged; the matching release only clears the latched flags.
            if (LeverDragClient.isToggleModeActive()) {
                if (event.getAction() == GLFW.GLFW_PRESS) {
                    suppressHeldHoverStart = true;
                    wasUseButtonDown = true;
                    useMouseButtonHeld = true;
                    AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT toggle Use mouse button press while active; closing drag");
                    LeverDragClient.releaseVanillaUseKey("toggle Use mouse button press while active");
                    LeverDragClient.stop("toggle Use mouse button press event");
                } else if (event.getAction() == GLFW.GLFW_RELEASE) {
                    useMouseButtonHeld = false;
                    wasUseButtonDown = false;
                    LeverDragClient.releaseVanillaUseKey("toggle Use mouse button release while active");
                }
                return;
            }
            // In hold mode, only a release ends the drag and resets the hold flags; presses while
            // active are just canceled.
            if (event.getAction() == GLFW.GLFW_RELEASE) {
                suppressHeldHoverStart = false;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button release while active; stopping drag");
                LeverDragClient.releaseVanillaUseKey("Use mouse button release while active");
                LeverDragClient.stop("Use mouse button release event");
            }
            return;
        }

        if (event.getAction() == GLFW.GLFW_RELEASE) {
            if (ClientConfig.TOGGLE_INTERACTION.get() && SimulatedThrottleWheelCompat.shouldKeepThrottleOpenOnUseRelease()) {
                // In toggle mode the simulated throttle lever stays open on Use release.
                event.setCanceled(true);
                suppressHeldHoverStart = true;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                LeverDragClient.releaseVanillaUseKey("toggle simulated throttle lever release suppressed");
                return;
            }
            // A plain release ends the hold, and the event continues on to vanilla.
            suppressHeldHoverStart = false;
            wasUseButtonDown = false;
            useMouseButtonHeld = false;
            return;
        }

        // Anything other than a press is ignored from here on.
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        if (minecraft.player == null || minecraft.level == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press ignored: player or level is null");
            return;
        }
        if (minecraft.screen != null) {
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] CLIENT Use mouse button press ignored: screen open: {}",
                minecraft.screen.getClass().getName()
            );
            return;
        }

        // In toggle mode the throttle compat may consume the press; the hold is then flagged but
        // not latched.
        if (ClientConfig.TOGGLE_INTERACTION.get() && SimulatedThrottleWheelCompat.handleToggleUsePress()) {
            event.setCanceled(true);
            suppressHeldHoverStart = true;
            wasUseButtonDown = true;
            useMouseButtonHeld = false;
            LeverDragClient.releaseVanillaUseKey("toggle simulated throttle lever");
            return;
        }

        // Latch the press and clear wasUseButtonDown, so that updateUseButtonAnchor treats this as
        // a new hold and judges its starting block. The branches below then overwrite the flags
        // for the cases they handle.
        useMouseButtonHeld = true;
        wasUseButtonDown = false;
        updateUseButtonAnchor(minecraft);
        // A press that does not hit a block keeps the latch but flags the hold, so sweeping onto a
        // lever later goes through the held-hover routine.
        if (!(minecraft.hitResult instanceof BlockHitResult blockHit) || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            suppressHeldHoverStart = true;
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] CLIENT Use mouse button press did not start on an ALD-supported lever; held-hover start suppressed until release"
            );
            return;
        }

        Target target = findTargetFromHit(minecraft, blockHit);
        if (target == null) {
            if (isKnownSupportedButClientDisabled(minecraft, blockHit)) {
                // The block is disabled in the client config: leave Use to vanilla
                // and only suppress ALD's held-hover carry-over.
                suppressHeldHoverStart = true;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                clearPendingDelayedOpen();
                AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use press on client-disabled ALD block; letting vanilla behavior run");
                return;
            }
            // Any other unsupported block is handled like a miss: the latch stays and the hold is
            // flagged.
            suppressHeldHoverStart = true;
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] CLIENT Use mouse button press started on unsupported target; held-hover start suppressed until release"
            );
            return;
        }

        // The press began on a target, so the flag is cleared and the button is marked as seen
        // down.
        suppressHeldHoverStart = false;
        wasUseButtonDown = true;
        BlockPos pos = target.pos;
        BlockState state = target.state;

        if (bypassCreateConnectedFrequencyInteraction(minecraft, state, "mouse press frequency slot/item")) {
            return;
        }

        // With the wrench in hand, a shift click leaves the click to vanilla with the hold flags
        // reset. A plain click is canceled, toggles inversion, swings the arm on a true result and
        // leaves the hold flagged and unlatched.
        if (isCreateWrenchInMainHand(minecraft)) {
            if (isShiftDown(minecraft)) {
                // Shift + Create wrench on a lever-like block: do not let this click
                // become a drag gesture.
                suppressHeldHoverStart = true;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                return;
            }
            event.setCanceled(true);
            suppressHeldHoverStart = true;
            wasUseButtonDown = true;
            useMouseButtonHeld = false;
            if (LeverDragClient.toggleWrenchInversion(pos, state, "InputEvent.MouseButton.Pre Create wrench")) {
                minecraft.player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }

        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT Use mouse button press target pos={} block={} supported=true",
            pos,
            LeverAccess.getBlockId(state)
        );

        // While the delay or a cooldown is active, the press is canceled, the hold stays latched
        // and the open is queued for tryStartPendingDelayedOpen to finish once the countdown and
        // checks pass.
        if (!canOpenDragUiNow(minecraft)) {
            event.setCanceled(true);
            suppressHeldHoverStart = false;
            wasUseButtonDown = true;
            useMouseButtonHeld = true;
            setPendingDelayedOpen(minecraft, pos);
            LeverDragClient.releaseVanillaUseKey("queued supported lever click after vanilla use delay");
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] CLIENT Use mouse button press delayed by vanilla use delay; queued ALD UI open"
            );
            return;
        }

        // Immediate start: the press is canceled and the drag opens at once.
        event.setCanceled(true);
        startDragAt(pos, "InputEvent.MouseButton.Pre PRESS");
        LeverDragClient.releaseVanillaUseKey("direct Use mouse button press on supported lever");
    }

    /**
     * Public entry for other client code to send the same pickup packet that shift plus wrench
     * clicks send.
     */
    public static void requestWrenchPickup(BlockPos pos) {
        sendWrenchPickup(pos);
    }

    private static void sendWrenchPickup(BlockPos pos) {
        PacketDistributor.sendToServer(new ServerboundWrenchPickup(pos));
    }

    /**
     * Tells the server that a queued session at pos became active (true) or ended (false); a null
     * position sends nothing.
     */
    private static void sendPendingDragSession(BlockPos pos, boolean active) {
        if (pos == null) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundLeverDragState(pos, active));
    }

    /**
     * Refreshes the hold flags and reports whether the Use mouse button is held with a player and
     * level present. With no player or level, every flag resets; with the button up, the hold ends
     * but useMouseButtonHeld is kept. On the first down reading of a hold, the hold is flagged
     * unless the crosshair hits a target that is not an external-UI block, so a hold that starts
     * on air, an unsupported block or simulated:throttle_lever is flagged.
     */
    private static boolean updateUseButtonAnchor(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            suppressHeldHoverStart = false;
            wasUseButtonDown = false;
            useMouseButtonHeld = false;
            return false;
        }

        if (!isUseMouseButtonDown(minecraft)) {
            suppressHeldHoverStart = false;
            wasUseButtonDown = false;
            return false;
        }

        if (!wasUseButtonDown) {
            wasUseButtonDown = true;
            suppressHeldHoverStart = true;
            if (minecraft.hitResult instanceof BlockHitResult blockHit && minecraft.hitResult.getType() == HitResult.Type.BLOCK) {
                Target initialTarget = findTargetFromHit(minecraft, blockHit);
                // The external-UI test uses the hit block's own id, even when the target was
                // resolved to the face neighbour.
                BlockState initialState = minecraft.level.getBlockState(blockHit.getBlockPos());
                String initialBlockId = LeverAccess.getBlockId(initialState).toString();
                if (initialTarget != null && !isExternalDragUiBlock(initialBlockId)) {
                    suppressHeldHoverStart = false;
                }
            }
            if (suppressHeldHoverStart) {
                AnalogLeverDrag.debugLog(
                    "[ALD-DEBUG] CLIENT Use hold did not begin on an ALD-supported lever; suppressing held-hover start until release"
                );
            }
        }

        return true;
    }

    /**
     * True only when nothing blocks opening a drag UI now: no linked transmitter in hand, no
     * frequency interaction under the crosshair, no cooldown on the main-hand item and a
     * right-click delay of 0 or less. The frequency check has side effects: when it applies, it
     * clears the queue, resets the hold flags and stops an active drag.
     */
    private static boolean canOpenDragUiNow(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        if (isCreateConnectedLinkedTransmitterInMainHand(minecraft)) {
            return false;
        }

        if (bypassCreateConnectedFrequencyInteractionUnderCrosshair(minecraft, "canOpenDragUiNow frequency slot/item")) {
            return false;
        }

        // A runtime exception while reading the cooldown is ignored, and the decision falls
        // through to the delay check.
        try {
            ItemStack held = minecraft.player.getMainHandItem();
            if (!held.isEmpty() && minecraft.player.getCooldowns().isOnCooldown(held.getItem())) {
                return false;
            }
        } catch (RuntimeException ignored) {
        }

        return getRightClickDelay(minecraft) <= 0;
    }

    /**
     * Reads the right-click delay counter through reflection, trying each listed field name in
     * turn and returning the first one that exists and holds a Number. A missing field, an access
     * failure or a non-numeric value moves on to the next name. If none works, the delay counts as
     * 0, so the delay never blocks an open.
     */
    private static int getRightClickDelay(Minecraft minecraft) {
        if (minecraft == null) {
            return 0;
        }

        for (String fieldName : new String[] {"rightClickDelay", "rightClickDelayTimer", "f_91011_"}) {
            try {
                Field field = Minecraft.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (!(value instanceof Number number)) {
                    continue;
                }

                return number.intValue();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return 0;
    }

    /**
     * The one supported block id that the hold anchor still flags, so a hold starting on it does
     * not count as beginning on a lever.
     */
    private static boolean isExternalDragUiBlock(String blockId) {
        return "simulated:throttle_lever".equals(blockId);
    }

    /**
     * Use counts as held when the latched flag is set or GLFW reports the bound button pressed in
     * the game window. Use not bound to a mouse button gives false, and so does Use sharing a
     * button with Attack; both checks run before the latch and override it.
     */
    private static boolean isUseMouseButtonDown(Minecraft minecraft) {
        int useMouseButton = getBoundMouseButton(minecraft, false);
        if (useMouseButton < 0) {
            return false;
        }

        if (useMouseButton == getBoundMouseButton(minecraft, true)) {
            // With Use and Attack bound to the same mouse button, polling cannot
            // tell the two apart.
            return false;
        }

        long window = minecraft.getWindow().getWindow();
        return useMouseButtonHeld || GLFW.glfwGetMouseButton(window, useMouseButton) == GLFW.GLFW_PRESS;
    }

    /**
     * Both compare against the current key mappings; a negative button never matches, since an
     * unbound mapping gives -1.
     */
    private static boolean isUseMouseButton(Minecraft minecraft, int button) {
        return button >= 0 && button == getBoundMouseButton(minecraft, false);
    }

    private static boolean isAttackMouseButton(Minecraft minecraft, int button) {
        return button >= 0 && button == getBoundMouseButton(minecraft, true);
    }

    /**
     * Returns the GLFW mouse button index bound to Attack (when attack is true) or Use, or -1 when
     * options are missing or the mapping is not a mouse button, for example Use mapped to a
     * keyboard key.
     */
    private static int getBoundMouseButton(Minecraft minecraft, boolean attack) {
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }

        InputConstants.Key key = attack ? minecraft.options.keyAttack.getKey() : minecraft.options.keyUse.getKey();
        if (key.getType() != InputConstants.Type.MOUSE) {
            return -1;
        }

        return key.getValue();
    }

    /**
     * Runs the frequency bypass for the block under the crosshair; misses and entity hits return
     * false with no side effects.
     */
    private static boolean bypassCreateConnectedFrequencyInteractionUnderCrosshair(Minecraft minecraft, String source) {
        if (minecraft == null || minecraft.level == null) {
            return false;
        }

        if (!(minecraft.hitResult instanceof BlockHitResult blockHit) || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            return false;
        }

        BlockState state = minecraft.level.getBlockState(blockHit.getBlockPos());
        return bypassCreateConnectedFrequencyInteraction(minecraft, state, source);
    }

    /**
     * Fires only when the block is one of the linked frequency blocks and the main hand holds an
     * item other than the wrench or the linked transmitter, so an empty hand never fires it.
     * Firing drops any queued open, flags and unlatches the hold, and stops an active drag;
     * callers then return without canceling.
     */
    private static boolean bypassCreateConnectedFrequencyInteraction(Minecraft minecraft, BlockState state, String source) {
        if (!isCreateConnectedLinkedFrequencyBlock(state) || !isFrequencyReplacementItemInMainHand(minecraft)) {
            return false;
        }

        clearPendingDelayedOpen();
        suppressHeldHoverStart = true;
        wasUseButtonDown = false;
        useMouseButtonHeld = false;
        if (LeverDragClient.isActive()) {
            LeverDragClient.releaseVanillaUseKey(source);
            LeverDragClient.stop(source);
        }

        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT bypass ALD for Create Connected frequency interaction source={} block={}",
            source,
            LeverAccess.getBlockId(state)
        );
        return true;
    }

    /**
     * Matches the three linked lever ids by exact string; a null state is no match.
     */
    private static boolean isCreateConnectedLinkedFrequencyBlock(BlockState state) {
        if (state == null) {
            return false;
        }

        String id = LeverAccess.getBlockId(state).toString();
        return "create_connected:linked_analog_lever".equals(id)
            || "create_connected:linked_throttle_lever".equals(id)
            || "create_connected:linked_lever".equals(id);
    }

    /**
     * Any non-empty main-hand item counts, except create:wrench and
     * create_connected:linked_transmitter, which have their own branches.
     */
    private static boolean isFrequencyReplacementItemInMainHand(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        ItemStack stack = minecraft.player.getMainHandItem();
        if (stack.isEmpty()) {
            return false;
        }

        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return !"create:wrench".equals(id) && !"create_connected:linked_transmitter".equals(id);
    }

    /**
     * Performs the same reset as the frequency bypass, triggered by holding the linked transmitter
     * whatever block is under the crosshair; a true result tells callers to step aside.
     */
    private static boolean bypassCreateConnectedLinkedTransmitter(Minecraft minecraft, String source) {
        if (!isCreateConnectedLinkedTransmitterInMainHand(minecraft)) {
            return false;
        }

        clearPendingDelayedOpen();
        suppressHeldHoverStart = true;
        wasUseButtonDown = false;
        useMouseButtonHeld = false;
        if (LeverDragClient.isActive()) {
            LeverDragClient.releaseVanillaUseKey(source);
            LeverDragClient.stop(source);
        }

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT bypass ALD for create_connected:linked_transmitter source={}", source);
        return true;
    }

    private static boolean isCreateConnectedLinkedTransmitterInMainHand(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        ItemStack stack = minecraft.player.getMainHandItem();
        if (stack.isEmpty()) {
            return false;
        }

        return "create_connected:linked_transmitter"
            .equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Compares the main-hand item id exactly with create:wrench; an empty hand or a missing player
     * gives false.
     */
    private static boolean isCreateWrenchInMainHand(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        ItemStack stack = minecraft.player.getMainHandItem();
        if (stack.isEmpty()) {
            return false;
        }

        return "create:wrench".equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    private static boolean isShiftDown(Minecraft minecraft) {
        return minecraft != null
            && minecraft.player != null
            && minecraft.player.isShiftKeyDown();
    }


    /**
     * Reads the block's current signal from the live state and block entity and passes it to
     * LeverDragClient.start as the drag's starting value; nothing starts when there is no level.
     */
    private static void startDragAt(BlockPos pos, String source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] startDragAt refused from {}: level is null", source);
            return;
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        BlockState startState = minecraft.level.getBlockState(pos);
        int currentSignal = LeverAccess.getSignal(minecraft.level, pos, startState, blockEntity);
        AnalogLeverDrag.debugLog(
            "[ALD-DEBUG] CLIENT startDragAt source={} pos={} blockEntity={} currentSignal={}",
            source,
            pos,
            LeverAccess.describeBlockEntity(blockEntity),
            currentSignal
        );
        LeverDragClient.start(pos, currentSignal, source);
    }

    /**
     * Returns the hit block if it qualifies directly, otherwise the qualifying face neighbour,
     * otherwise null.
     */
    public static Target findTargetFromHit(Minecraft minecraft, BlockHitResult blockHit) {
        if (minecraft == null || minecraft.level == null || blockHit == null) {
            return null;
        }

        BlockPos hit = blockHit.getBlockPos();

        Target direct = findSupportedWritable(minecraft, hit);
        if (direct != null) {
            return direct;
        }

        // Only take the neighbouring block on the hit face when the hit point lies
        // within (or just beside) its shape.
        BlockPos faceNeighbor = hit.relative(blockHit.getDirection());
        if (!faceNeighbor.equals(hit) && hitPointTouchesCandidateShape(minecraft, blockHit, faceNeighbor)) {
            Target target = findSupportedWritable(minecraft, faceNeighbor);
            if (target != null) {
                return target;
            }
        }

        return null;
    }

    /**
     * Looks only at the given position, with no neighbour fallback.
     */
    private static Target findTargetFromPos(Minecraft minecraft, BlockPos pos) {
        if (minecraft == null || minecraft.level == null || pos == null) {
            return null;
        }

        return findSupportedWritable(minecraft, pos);
    }

    /**
     * Tests whether the hit point lies on candidatePos's shape, with a tolerance of 0.035 on every
     * side. The point is moved into the candidate's local coordinates: outside the widened unit
     * cube is a miss, an empty shape counts as a hit, and otherwise any box of the shape, widened
     * by eps, must contain it. Example: hitting the west face of the block at x=10 gives hit x
     * 10.0, so its neighbour at x=9 gets localX 1.0, inside the cube. For a box with maxY 0.5,
     * localY 0.53 passes (0.53 ≤ 0.535) and 0.54 fails.
     */
    private static boolean hitPointTouchesCandidateShape(Minecraft minecraft, BlockHitResult blockHit, BlockPos candidatePos) {
        BlockState candidateState = minecraft.level.getBlockState(candidatePos);
        if (!LeverAccess.isSupported(candidateState)) {
            return false;
        }

        Vec3 hitLocation = blockHit.getLocation();
        double localX = hitLocation.x - candidatePos.getX();
        double localY = hitLocation.y - candidatePos.getY();
        double localZ = hitLocation.z - candidatePos.getZ();
        double eps = 0.035D;

        if (localX < -eps || localY < -eps || localZ < -eps
            || localX > 1.0D + eps || localY > 1.0D + eps || localZ > 1.0D + eps) {
            return false;
        }

        VoxelShape shape = candidateState.getShape(minecraft.level, candidatePos);
        if (shape.isEmpty()) {
            return true;
        }

        for (AABB box : shape.toAabbs()) {
            if (localX >= box.minX - eps && localX <= box.maxX + eps
                && localY >= box.minY - eps && localY <= box.maxY + eps
                && localZ >= box.minZ - eps && localZ <= box.maxZ + eps) {
                return true;
            }
        }

        return false;
    }


    /**
     * Maps a block id to its client config toggle. linked_analog_lever shares the analog lever
     * toggle, and both compact gearbox ids share one toggle. Ids without a toggle count as
     * enabled.
     */
    private static boolean isClientControlEnabled(BlockState state) {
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
     * Detects a press on a block that LeverAccess knows but this client's config has switched off.
     * The hit block is checked first, then the face neighbour under the same shape test used for
     * targeting, and the neighbour's answer is final.
     */
    private static boolean isKnownSupportedButClientDisabled(Minecraft minecraft, BlockHitResult blockHit) {
        if (minecraft == null || minecraft.level == null || blockHit == null) {
            return false;
        }

        BlockState state = minecraft.level.getBlockState(blockHit.getBlockPos());
        if (LeverAccess.isKnownSupportedBlock(state) && !isClientControlEnabled(state)) {
            return true;
        }

        BlockPos faceNeighbor = blockHit.getBlockPos().relative(blockHit.getDirection());
        if (!faceNeighbor.equals(blockHit.getBlockPos()) && hitPointTouchesCandidateShape(minecraft, blockHit, faceNeighbor)) {
            BlockState neighborState = minecraft.level.getBlockState(faceNeighbor);
            return LeverAccess.isKnownSupportedBlock(neighborState) && !isClientControlEnabled(neighborState);
        }

        return false;
    }

    /**
     * Three gates, in order: LeverAccess supports the state, the client config enables it, and its
     * signal can be written with the current block entity. Failing any gate gives null.
     */
    private static Target findSupportedWritable(Minecraft minecraft, BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        if (!LeverAccess.isSupported(state)) {
            return null;
        }

        if (!isClientControlEnabled(state)) {
            return null;
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (!LeverAccess.canWriteSignal(state, blockEntity)) {
            return null;
        }

        return new Target(pos.immutable(), state);
    }
}
