/*
 * Connects this mod to Drive-By-Wire purely through reflection. Item checks compare a stack's
 * registry ID against two fixed strings. Each of the three bridge calls resolves its target method
 * lazily on first use, caches the Method (or null) with a status string, and then invokes it
 * statically. describe() forces all three lookups and reports the statuses. An invoke exception
 * only rewrites the status and keeps the cached Method, so later calls try the invoke again.
 */
package prime.analogleverdrag.compat;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import prime.analogleverdrag.AnalogLeverDrag;

/**
 * Soft bridge to Drive-By-Wire without a compile-time dependency.
 *
 * <p>All Drive-By-Wire methods are looked up once by reflection; if the mod is missing,
 * every bridge call returns false.
 */
public final class DriveByWireCompat {

    /**
     * Compared against the registry key rendered as "namespace:path" by its toString.
     */
    public static final String WIRE_ITEM_ID = "drivebywire:wire";
    public static final String WIRE_CUTTER_ITEM_ID = "drivebywire:wire_cutter";
    /**
     * Every signal sync writes to this one named channel.
     */
    private static final String WORLD_CHANNEL = "world";

    /**
     * Each lookup keeps three things: a flag set before the attempt so a failed lookup is never
     * repeated, the resolved Method (null when unavailable), and a status that holds the method
     * signature, "unavailable..." or "invoke-failed:...".
     */
    private static boolean lookedUpTrySetSignalAt;
    private static Method trySetSignalAtMethod;
    private static String trySetSignalAtStatus = "not-looked-up";

    private static boolean lookedUpClientWireUse;
    private static Method clientWireUseMethod;
    private static String clientWireUseStatus = "not-looked-up";

    private static boolean lookedUpRemoveAllFromSource;
    private static Method removeAllFromSourceMethod;
    /**
     * Records which removeAllFromSource overload was found, so the invoke passes the player only
     * when that overload takes one.
     */
    private static boolean removeAllFromSourceUsesPlayer;
    private static String removeAllFromSourceStatus = "not-looked-up";

    private DriveByWireCompat() {
    }

    public static boolean isWireTool(ItemStack stack) {
        return isWireItem(stack) || isWireCutterItem(stack);
    }

    public static boolean isWireItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        final String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return WIRE_ITEM_ID.equals(id);
    }

    public static boolean isWireCutterItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        final String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return WIRE_CUTTER_ITEM_ID.equals(id);
    }

    /**
     * Passes a client-side wire use to Drive-By-Wire's client network handler.
     * Returns true if the handler was invoked successfully.
     * Returns false if DBW is not loaded or the item is not a DBW wire.
     */
    public static boolean handleClientWireUse(Player player, ItemStack stack,
                                               Level level, BlockPos pos,
                                               Direction face, String source) {
        if (player == null || stack == null || level == null || pos == null) {
            return false;
        }
        // Bridges client-side uses only; on the server it returns false without touching
        // Drive-By-Wire.
        if (!level.isClientSide()) {
            return false;
        }
        if (!isWireItem(stack)) {
            return false;
        }
        final Method method = getClientWireUseMethod();
        if (method == null) {
            return false;
        }
        try {
            // The handler's signature requires a Direction, so a missing face becomes UP.
            final Direction safeFace = face == null ? Direction.UP : face;
            method.invoke(null, player, stack, level, pos, safeFace);
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] DBW client wire bridge source={} pos={} face={} status={}",
                source,
                pos,
                safeFace,
                clientWireUseStatus);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            clientWireUseStatus = "invoke-failed:" + e.getClass().getSimpleName();
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] DBW client wire bridge failed source={} pos={} status={}",
                source,
                pos,
                clientWireUseStatus);
            return false;
        }
    }

    public static boolean syncWorldSourceSignal(Level level, BlockPos pos, int signal, String source) {
        if (level == null || pos == null || level.isClientSide()) {
            return false;
        }
        final Method method = getTrySetSignalAtMethod();
        if (method == null) {
            return false;
        }
        try {
            // Clamped to the 0–15 redstone range, e.g. 20 becomes 15 and -3 becomes 0.
            final int clamped = Math.max(0, Math.min(15, signal));
            method.invoke(null, level, pos, WORLD_CHANNEL, clamped);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] DBW sync source={} pos={} channel={} signal={}",
                source,
                pos,
                WORLD_CHANNEL,
                clamped);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            trySetSignalAtStatus = "invoke-failed:" + e.getClass().getSimpleName();
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] DBW sync failed source={} pos={} signal={} status={}",
                source,
                pos,
                signal,
                trySetSignalAtStatus);
            return false;
        }
    }

    public static boolean syncWorldSourceSignalFromBlock(Level level,
                                                         BlockPos pos,
                                                         int fallbackSignal,
                                                         String source) {
        // The clamped fallback is kept when the block is not a signal source or reading its state
        // throws.
        int signal = Math.max(0, Math.min(15, fallbackSignal));
        if (level != null && pos != null) {
            try {
                final BlockState state = level.getBlockState(pos);
                if (state != null && state.isSignalSource()) {
                    int max = 0;
                    // Takes the strongest output over all six faces, e.g. per-face signals
                    // 0,0,7,0,0,0 give 7.
                    for (final Direction face : Direction.values()) {
                        max = Math.max(max, state.getSignal(level, pos, face));
                    }
                    signal = Math.max(0, Math.min(15, max));
                }
            } catch (RuntimeException ignored) {
                // Keep fallback.
            }
        }
        // A null level or pos still reaches this call, which rejects it and returns false.
        return syncWorldSourceSignal(level, pos, signal, source);
    }

    public static boolean removeAllFromSource(ServerPlayer player, Level level, BlockPos pos, String source) {
        if (player == null || level == null || pos == null) {
            return false;
        }
        // Checked here too, so any caller needs the player to hold the cutter in the main hand,
        // not only the packet handler.
        if (!isWireCutterItem(player.getMainHandItem())) {
            return false;
        }
        final Method method = getRemoveAllFromSourceMethod();
        if (method == null) {
            return false;
        }
        try {
            final Object result = removeAllFromSourceUsesPlayer
                ? method.invoke(null, player, level, pos)
                : method.invoke(null, level, pos);
            // Defaults to true when the target returns void (invoke yields null) or a non-Boolean.
            // The value is only logged; the method returns true whenever the invoke does not
            // throw.
            boolean removed = true;
            if (result instanceof Boolean) {
                removed = (Boolean) result;
            }
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] DBW cutter bridge source={} pos={} removed={} status={}",
                source,
                pos,
                removed,
                removeAllFromSourceStatus);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            removeAllFromSourceStatus = "invoke-failed:" + e.getClass().getSimpleName();
            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] DBW cutter bridge failed source={} pos={} status={}",
                source,
                pos,
                removeAllFromSourceStatus);
            return false;
        }
    }

    public static String describe() {
        // Runs the lazy lookups first, so the report never shows "not-looked-up".
        getTrySetSignalAtMethod();
        getClientWireUseMethod();
        getRemoveAllFromSourceMethod();
        return "wireItems=" + WIRE_ITEM_ID + "," + WIRE_CUTTER_ITEM_ID
            + ", trySetSignalAt=" + trySetSignalAtStatus
            + ", clientWireUse=" + clientWireUseStatus
            + ", cutterRemove=" + removeAllFromSourceStatus;
    }

    private static Method getClientWireUseMethod() {
        if (lookedUpClientWireUse) {
            return clientWireUseMethod;
        }
        // Set before the attempt so a lookup that throws is not retried on later calls.
        lookedUpClientWireUse = true;
        try {
            // initialize=false loads the class without running its static initializer, using this
            // class's loader.
            final Class<?> handler = Class.forName(
                "edn.stratodonut.drivebywire.client.ClientWireNetworkHandler",
                false,
                DriveByWireCompat.class.getClassLoader());
            // getDeclaredMethod also finds non-public methods declared on the handler;
            // setAccessible makes those invocable.
            final Method method = handler.getDeclaredMethod(
                "handleWireUse",
                Player.class,
                ItemStack.class,
                Level.class,
                BlockPos.class,
                Direction.class);
            method.setAccessible(true);
            clientWireUseMethod = method;
            clientWireUseStatus = method.toString();
            return clientWireUseMethod;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            clientWireUseStatus = "unavailable:" + e.getClass().getSimpleName();
            return null;
        }
    }

    private static Method getTrySetSignalAtMethod() {
        if (lookedUpTrySetSignalAt) {
            return trySetSignalAtMethod;
        }
        lookedUpTrySetSignalAt = true;
        // Tries the class names in order, and the first one with a matching public method wins.
        final Method method = findDbwMethod(
            "trySetSignalAt",
            new Class<?>[] {Level.class, BlockPos.class, String.class, int.class},
            "edn.stratodonut.drivebywire.wire.WireNetworkManager",
            "edn.stratodonut.drivebywire.wire.ShipWireNetworkManager");
        if (method != null) {
            trySetSignalAtMethod = method;
            trySetSignalAtStatus = method.toString();
            return trySetSignalAtMethod;
        }
        trySetSignalAtStatus = "unavailable";
        return null;
    }

    private static Method getRemoveAllFromSourceMethod() {
        if (lookedUpRemoveAllFromSource) {
            return removeAllFromSourceMethod;
        }
        lookedUpRemoveAllFromSource = true;
        // The three-argument overload with the player is tried first, only on WireNetworkManager;
        // the two-argument form is the fallback on either manager.
        Method method = findDbwMethod(
            "removeAllFromSource",
            new Class<?>[] {ServerPlayer.class, Level.class, BlockPos.class},
            "edn.stratodonut.drivebywire.wire.WireNetworkManager");
        if (method != null) {
            removeAllFromSourceMethod = method;
            removeAllFromSourceUsesPlayer = true;
            removeAllFromSourceStatus = method.toString();
            return removeAllFromSourceMethod;
        }
        method = findDbwMethod(
            "removeAllFromSource",
            new Class<?>[] {Level.class, BlockPos.class},
            "edn.stratodonut.drivebywire.wire.WireNetworkManager",
            "edn.stratodonut.drivebywire.wire.ShipWireNetworkManager");
        if (method != null) {
            removeAllFromSourceMethod = method;
            removeAllFromSourceUsesPlayer = false;
            removeAllFromSourceStatus = method.toString();
            return removeAllFromSourceMethod;
        }
        removeAllFromSourceStatus = "unavailable";
        return null;
    }

    /**
     * getMethod matches only public methods, inherited ones included. Any failure for a class
     * moves on to the next name, and null means none matched.
     */
    private static Method findDbwMethod(String methodName, Class<?>[] parameterTypes, String... classNames) {
        for (final String className : classNames) {
            try {
                final Class<?> manager = Class.forName(className, false, DriveByWireCompat.class.getClassLoader());
                final Method method = manager.getMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        return null;
    }
}
