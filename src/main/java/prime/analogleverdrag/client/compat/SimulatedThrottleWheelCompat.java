/*
 * Lets the mouse wheel and two signal keys move a throttle lever block from another mod through
 * signal levels 0 to 15. It reaches that mod only by reflection, so the game keeps running when
 * the mod is absent. Wheel and key input locate the lever through the mod's throttle manager while
 * a hold is active; the wheel alone can also fall back to the aimed-at block while use is held.
 * applyThrottleStep computes the new level, writes it into the manager and sends the mod's signal
 * packet to the server. A short-lived cache of the last position and signal is shared by stepping
 * and by toggle handling.
 */
package prime.analogleverdrag.client.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.ClientKeyMappings;
import prime.analogleverdrag.config.ClientConfig;

/**
 * Static-only holder; all state lives in static fields and is touched from client input and tick
 * callbacks.
 */
public final class SimulatedThrottleWheelCompat {
    /**
     * Compared against the string form of the block's registry key, not against a block object, so
     * no class from the other mod is needed.
     */
    private static final String THROTTLE_LEVER_BLOCK_ID = "simulated:throttle_lever";

    /**
     * cachedPos, cachedSignal and cachedAtMs together record the last signal this class set and
     * when; applyThrottleStep trusts it for 2000 ms over the block entity's value.
     */
    private static BlockPos cachedPos;
    private static int cachedSignal;
    private static long cachedAtMs;
    /**
     * Never reset, so only the first reflective failure of a session reaches the debug log.
     */
    private static boolean loggedUnavailable;
    /**
     * Direction of the held signal key (1, -1, or 0 when idle) and how many ticks it has been held
     * in that direction.
     */
    private static int heldKeyboardStepDirection;
    private static int heldKeyboardStepTicks;

    private SimulatedThrottleWheelCompat() {
    }

    /**
     * Returns true when the scroll was turned into a throttle change and so should be treated as
     * consumed; any other case returns false and leaves the scroll alone.
     */
    public static boolean onMouseScroll(double scrollDelta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return false;
        }

        // Ignores near-zero deltas so that an empty scroll event does not turn into a one-step
        // change through the minimum below.
        if (Math.abs(scrollDelta) < 0.0001D) {
            return false;
        }

        // An active hold in the manager takes precedence over the crosshair, but the block there
        // must still be a throttle lever.
        BlockPos pos = getActiveThrottlePos();
        BlockState state;
        if (pos != null) {
            state = minecraft.level.getBlockState(pos);
            if (!isThrottleLever(state)) {
                return false;
            }
        } else {
            // Without an active hold, scrolling only applies while use is held and the crosshair
            // is on a throttle lever.
            if (!isUseHeld(minecraft)) {
                return false;
            }

            if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
                return false;
            }

            pos = hit.getBlockPos();
            state = minecraft.level.getBlockState(pos);
            if (!isThrottleLever(state)) {
                return false;
            }
        }

        // Delta is rounded and kept within 1..15, e.g. 2.6 gives 3 steps, 0.3 rounds to 0 but
        // gives 1 step, and 40 gives 15.
        int steps = Math.max(1, Math.min(15, (int)Math.round(Math.abs(scrollDelta))));
        int direction = scrollDelta > 0.0D ? 1 : -1;

        return applyThrottleStep(minecraft, pos, state, direction, steps);
    }

    /**
     * Reads the block entity's public getState() by reflection and clamps it to 0..15; a missing
     * method, non-number result or null entity gives 0. Inverted levers are flipped, so a physical
     * 4 reads as 11.
     */
    private static int getCurrentLogicalSignal(BlockEntity blockEntity, BlockState state) {
        int physical = 0;

        if (blockEntity != null) {
            try {
                Method getState = blockEntity.getClass().getMethod("getState");
                Object value = getState.invoke(blockEntity);
                if (value instanceof Number number) {
                    physical = Mth.clamp(number.intValue(), 0, 15);
                }
            } catch (ReflectiveOperationException ignored) {
                physical = 0;
            }
        }

        return isInverted(state) ? 15 - physical : physical;
    }

    private static boolean isInverted(BlockState state) {
        // Matches the property by name, since no typed reference to it is available; an absent or
        // non-boolean property means not inverted.
        for (Property<?> property : state.getProperties()) {
            if ("inverted".equals(property.getName())) {
                Object value = state.getValue(property);
                return value instanceof Boolean booleanValue && booleanValue;
            }
        }

        return false;
    }

    /**
     * Checks the key mapping first, then polls GLFW directly when use is bound to a mouse button.
     * A keyboard-bound use key counts only through isDown.
     */
    private static boolean isUseHeld(Minecraft minecraft) {
        if (minecraft.options == null) {
            return false;
        }

        if (minecraft.options.keyUse.isDown()) {
            return true;
        }

        InputConstants.Key key = minecraft.options.keyUse.getKey();
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), key.getValue()) == GLFW.GLFW_PRESS;
        }

        return false;
    }

    /**
     * Writes the new level straight into the manager's fields so the client copy matches at once.
     * If the manager reports the block inactive it is left untouched; if isBlockActive cannot be
     * found, the write still happens.
     */
    private static void updateSimulatedClientHandler(BlockPos pos, int signal) {
        try {
            Class<?> interactionsClass = Class.forName("dev.simulated_team.simulated.index.SimClickInteractions");
            Field managerField = interactionsClass.getField("THROTTLE_LEVER_MANAGER");
            Object manager = managerField.get(null);
            if (manager == null) {
                return;
            }

            Method isBlockActive = findMethod(manager.getClass(), "isBlockActive", BlockPos.class);
            if (isBlockActive != null) {
                Object active = isBlockActive.invoke(manager, pos);
                if (active instanceof Boolean activeBoolean && !activeBoolean) {
                    return;
                }
            }

            // A missing field throws and skips the writes after it. value is the level scaled to
            // 0..1, e.g. 6 gives 0.4.
            setIntField(manager, "signal", signal);
            setIntField(manager, "lastSignal", signal);
            setFloatField(manager, "value", signal / 15.0F);
        } catch (ReflectiveOperationException ignored) {
            // Optional dependency/API drift should not break scrolling.
        }
    }

    /**
     * Builds the mod's signal packet and sends it through the server-bound sink; any failure is
     * logged once and the change stays client-side.
     */
    private static void sendSimulatedThrottlePacket(BlockPos pos, int signal) {
        try {
            Class<?> packetClass = Class.forName("dev.simulated_team.simulated.network.packets.ThrottleLeverSignalPacket");
            Constructor<?> constructor = packetClass.getConstructor(BlockPos.class, int.class);
            Object packet = constructor.newInstance(pos, signal);

            Class<?> payloadClass = Class.forName("net.minecraft.network.protocol.common.custom.CustomPacketPayload");
            // The packet is wrapped in a one-element CustomPacketPayload array because the send
            // method is looked up by an array-typed parameter.
            Object packetArray = Array.newInstance(payloadClass, 1);
            Array.set(packetArray, 0, packet);

            Class<?> veilPacketManager = Class.forName("foundry.veil.api.network.VeilPacketManager");
            Object sink = veilPacketManager.getMethod("server").invoke(null);
            // Matched by name and an assignable array parameter rather than an exact signature, so
            // a varargs or supertype parameter still fits.
            Method sendPacket = findSendPacketMethod(sink.getClass(), packetArray.getClass());
            if (sendPacket == null) {
                return;
            }

            sendPacket.invoke(sink, packetArray);
        } catch (ReflectiveOperationException | LinkageError error) {
            logUnavailable(error);
        }
    }

    /**
     * Called once per client tick. Every early exit resets the hold state, so the next valid press
     * steps immediately instead of waiting out the repeat delay.
     */
    public static void tickKeyboardStepControl() {
        if (!ClientConfig.ENABLE_SIGNAL_KEYBINDS.get()) {
            resetKeyboardStepControl();
            return;
        }

        if (!ClientConfig.USE_MOUSE_WHEEL_CONTROL.get()) {
            resetKeyboardStepControl();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            resetKeyboardStepControl();
            return;
        }

        BlockPos pos = getActiveThrottlePos();
        if (pos == null) {
            resetKeyboardStepControl();
            return;
        }

        BlockState state = minecraft.level.getBlockState(pos);
        if (!isThrottleLever(state)) {
            resetKeyboardStepControl();
            return;
        }

        boolean increaseDown = ClientKeyMappings.INCREASE_SIGNAL.isDown();
        boolean decreaseDown = ClientKeyMappings.DECREASE_SIGNAL.isDown();
        // Holding both keys or neither cancels stepping.
        if (increaseDown == decreaseDown) {
            resetKeyboardStepControl();
            return;
        }

        int direction = increaseDown ? 1 : -1;
        // Reversing direction restarts the count, so the new direction steps on its first tick.
        if (heldKeyboardStepDirection != direction) {
            heldKeyboardStepDirection = direction;
            heldKeyboardStepTicks = 0;
        }

        // Trace: tick 1 steps, ticks 2 to 10 do not, then ticks 11, 14, 17 and so on step, since
        // (11 - 8) % 3 is 0.
        heldKeyboardStepTicks++;
        // Step once on press, then repeat every third tick after an eight-tick delay.
        if (heldKeyboardStepTicks == 1 || (heldKeyboardStepTicks > 8 && ((heldKeyboardStepTicks - 8) % 3) == 0)) {
            applyThrottleStep(minecraft, pos, state, direction, 1);
        }
    }

    private static void resetKeyboardStepControl() {
        heldKeyboardStepDirection = 0;
        heldKeyboardStepTicks = 0;
    }

    /**
     * Returns true even when the level is already at a limit, so the input is still consumed;
     * false only for missing world, position or state, or a non-positive step count.
     */
    private static boolean applyThrottleStep(Minecraft minecraft, BlockPos pos, BlockState state, int direction, int steps) {
        if (minecraft == null || minecraft.level == null || pos == null || state == null || steps <= 0) {
            return false;
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        int current = getCurrentLogicalSignal(blockEntity, state);
        long now = System.currentTimeMillis();
        // Within 2000 ms of the last change at the same position, the cached level replaces the
        // block entity reading. Repeated steps therefore build on one another rather than on a
        // value the block entity may not yet reflect.
        if (cachedPos != null && cachedPos.equals(pos) && (now - cachedAtMs) < 2000L) {
            current = cachedSignal;
        }

        // Only the sign of direction matters, e.g. current 14 plus 3 steps clamps to 15.
        int next = Mth.clamp(current + (direction < 0 ? -1 : 1) * steps, 0, 15);
        // At a limit nothing is sent and the cache timestamp is not refreshed.
        if (next == current) {
            return true;
        }

        // Stores an immutable copy so later changes to a mutable position passed in cannot alter
        // the cache.
        cachedPos = pos.immutable();
        cachedSignal = next;
        cachedAtMs = now;

        // Updates the client-side manager before sending, so local display and the request carry
        // the same level.
        updateSimulatedClientHandler(pos, next);
        sendSimulatedThrottlePacket(pos, next);
        return true;
    }

    /**
     * Toggles a hold: an active hold is released and stopped, otherwise a hold starts on the
     * aimed-at lever. Returns true only when one of these actions completes.
     */
    public static boolean handleToggleUsePress() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return false;
        }

        try {
            Object manager = getThrottleManager();
            if (manager == null) {
                return false;
            }

            BlockPos activePos = getActiveThrottlePos();
            if (activePos != null) {
                // release runs before stop. If stop throws, the cache is left as it was and the
                // error is logged.
                releaseThrottleManager(manager);
                stopHoldInteractionManager();
                // Clearing the cache makes the next hold read the level fresh from the block
                // entity.
                cachedPos = null;
                cachedAtMs = 0L;
                return true;
            }

            if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
                return false;
            }

            BlockPos pos = hit.getBlockPos();
            BlockState state = minecraft.level.getBlockState(pos);
            if (!isThrottleLever(state)) {
                return false;
            }

            // Found by exact parameter types (Level, Player, BlockPos); without it the toggle does
            // nothing.
            Method startHold = findMethod(manager.getClass(), "startHold", Level.class, Player.class, BlockPos.class);
            if (startHold == null) {
                return false;
            }

            startHold.invoke(manager, minecraft.level, minecraft.player, pos);
            cachedPos = pos.immutable();
            // Seeds the cache from the block entity so the first wheel or key step starts from the
            // lever's current level.
            cachedSignal = getCurrentLogicalSignal(minecraft.level.getBlockEntity(pos), state);
            cachedAtMs = System.currentTimeMillis();
            return true;
        } catch (ReflectiveOperationException | LinkageError error) {
            logUnavailable(error);
        }

        return false;
    }

    /**
     * True only when wheel control is enabled and the manager reports an active hold.
     */
    public static boolean shouldSuppressSimulatedMouseMove() {
        return ClientConfig.USE_MOUSE_WHEEL_CONTROL.get() && getActiveThrottlePos() != null;
    }

    /**
     * True only when toggle interaction is enabled and a hold is active.
     */
    public static boolean shouldKeepThrottleOpenOnUseRelease() {
        return ClientConfig.TOGGLE_INTERACTION.get() && getActiveThrottlePos() != null;
    }

    /**
     * Builds an InteractCallback.Result constructed with true; returns null if the class or
     * constructor cannot be reached.
     */
    public static Object createConsumedMouseMoveResult() {
        try {
            Class<?> resultClass = Class.forName("dev.simulated_team.simulated.util.click_interactions.InteractCallback$Result");
            return resultClass.getConstructor(boolean.class).newInstance(Boolean.TRUE);
        } catch (ReflectiveOperationException | LinkageError error) {
            logUnavailable(error);
        }

        return null;
    }

    private static boolean isThrottleLever(BlockState state) {
        if (state == null) {
            return false;
        }

        // String.valueOf turns a null key into "null", which never matches the id.
        String blockId = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        return THROTTLE_LEVER_BLOCK_ID.equals(blockId);
    }

    /**
     * Returns null when the mod is absent, the manager is null or inactive, a method is missing,
     * or the position is not a BlockPos.
     */
    private static BlockPos getActiveThrottlePos() {
        try {
            Object manager = getThrottleManager();
            if (manager == null) {
                return null;
            }

            Method isActive = findMethod(manager.getClass(), "isActive");
            if (isActive == null || !(isActive.invoke(manager) instanceof Boolean activeBoolean) || !activeBoolean) {
                return null;
            }

            Method getInteractionPos = findMethod(manager.getClass(), "getInteractionPos");
            if (getInteractionPos == null) {
                return null;
            }

            Object value = getInteractionPos.invoke(manager);
            return value instanceof BlockPos pos ? pos : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Reads a public static field, so the field lookup is null and throws when the class is
     * absent.
     */
    private static Object getThrottleManager() throws ReflectiveOperationException {
        Class<?> interactionsClass = Class.forName("dev.simulated_team.simulated.index.SimClickInteractions");
        Field managerField = interactionsClass.getField("THROTTLE_LEVER_MANAGER");
        return managerField.get(null);
    }

    /**
     * A missing release method, or a failure while invoking it, is ignored.
     */
    private static void releaseThrottleManager(Object manager) {
        try {
            Method release = findMethod(manager.getClass(), "release");
            if (release != null) {
                release.invoke(manager);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Exceptions propagate to handleToggleUsePress, which logs them.
     */
    private static void stopHoldInteractionManager() throws ReflectiveOperationException {
        Class<?> holdInteractionManager = Class.forName("dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager");
        holdInteractionManager.getMethod("stop").invoke(null);
    }

    private static void logUnavailable(Throwable error) {
        if (!loggedUnavailable) {
            loggedUnavailable = true;
            AnalogLeverDrag.debugLog("[ALD-DEBUG] Simulated throttle wheel compat unavailable: {}", error.toString());
        }
    }

    /**
     * Scans public methods and returns the first sendPacket with one parameter that accepts the
     * array type. Methods inherited through superclasses are also checked.
     */
    private static Method findSendPacketMethod(Class<?> type, Class<?> arrayType) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getMethods()) {
                if ("sendPacket".equals(method.getName())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(arrayType)) {
                    return method;
                }
            }

            current = current.getSuperclass();
        }

        return null;
    }

    /**
     * Walks up from the runtime class through declared methods, including non-public ones, and
     * opens each match for invocation. Parameter types must match exactly; returns null if no
     * class declares one.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }

        return null;
    }

    /**
     * Like findMethod but for fields, and throws instead of returning null so callers stop on the
     * first missing field.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
    }

    /**
     * setInt requires the field to accept an int; a field of a different type throws.
     */
    private static void setIntField(Object target, String fieldName, int value) throws ReflectiveOperationException {
        findField(target.getClass(), fieldName).setInt(target, value);
    }

    /**
     * setFloat follows the same rule for floats.
     */
    private static void setFloatField(Object target, String fieldName, float value) throws ReflectiveOperationException {
        findField(target.getClass(), fieldName).setFloat(target, value);
    }
}
