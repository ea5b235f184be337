/*
 * Shows a preview line inside Create's value-settings hover tip by calling that handler's
 * showHoverTip through reflection, and later clears it only if the tip Create holds is still the
 * list this class passed in. The reflective handles are resolved lazily by initialize into static
 * fields shared by show and clearOwned; any later reflective failure nulls them all and switches
 * the bridge off for the session with a single warning. show invokes Create at most once per game
 * tick, and clearOwned resets that tick so the next show runs again.
 */
package prime.analogleverdrag.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import prime.analogleverdrag.AnalogLeverDrag;

/**
 * Bridges ALD's local-HUD preview into Create's existing hover-tip renderer.
 *
 * <p>The bridge is built once via reflection and disabled, with a one-time warning, if Create's
 * handler cannot be resolved or used. It is simply unavailable when Create is absent.</p>
 */
public final class CreateHoverTipCompat {
    /**
     * Set before resolution is attempted, so a failed attempt is never retried.
     */
    private static boolean initialized;
    private static boolean available;
    private static boolean loggedFailure;

    private static Object valueSettingsHandler;
    private static Method showHoverTipMethod;
    private static Field hoverTicksField;
    private static Field hoverWarmupField;
    private static Field lastHoverTipField;
    /**
     * Long.MIN_VALUE is the sentinel for "nothing shown yet", so the first show in any tick goes
     * through.
     */
    private static long lastShowGameTime = Long.MIN_VALUE;
    /**
     * The exact list instance handed to Create; clearOwned compares it by identity.
     */
    private static Object ownedTipList;

    private CreateHoverTipCompat() {
    }

    public static boolean isAvailable() {
        initialize();
        return available;
    }

    public static boolean show(Minecraft minecraft, Component tip) {
        // Returns false without touching reflection when there is no world, a screen is open or
        // there is no tip, so the caller can use its own rendering.
        if (minecraft == null || minecraft.level == null || minecraft.screen != null || tip == null) {
            return false;
        }

        initialize();
        if (!available) {
            return false;
        }

        long gameTime = minecraft.level.getGameTime();
        // A second call in the same tick reports success without invoking Create again.
        if (lastShowGameTime == gameTime) {
            return true;
        }

        // An empty first line, then a copy of the tip, so Create holds its own component instance.
        List<Component> lines = new ArrayList<>(2);
        lines.add(Component.empty());
        lines.add(tip.copy());

        try {
            showHoverTipMethod.invoke(valueSettingsHandler, lines);
            // Ownership and tick are recorded only after the invoke succeeds.
            ownedTipList = lines;
            lastShowGameTime = gameTime;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError throwable) {
            disableWithWarning(throwable);
            return false;
        }
    }

    public static void clearOwned() {
        lastShowGameTime = Long.MIN_VALUE;

        // Does not call initialize, so clearing never triggers reflective lookup; with nothing
        // owned there is nothing to reset.
        if (!initialized || !available || ownedTipList == null) {
            ownedTipList = null;
            return;
        }

        try {
            Object currentTip = lastHoverTipField.get(valueSettingsHandler);
            // The identity check leaves alone any tip Create has shown since, so only this class's
            // own tip is reset.
            if (currentTip == ownedTipList) {
                hoverTicksField.setInt(valueSettingsHandler, 0);
                hoverWarmupField.setInt(valueSettingsHandler, 0);
                lastHoverTipField.set(valueSettingsHandler, null);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError throwable) {
            disableWithWarning(throwable);
        } finally {
            // Ownership is dropped even when the reset fails.
            ownedTipList = null;
        }
    }

    private static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        try {
            ClassLoader loader = CreateHoverTipCompat.class.getClassLoader();
            Class<?> createClientClass = Class.forName("com.simibubi.create.CreateClient", false, loader);
            // getField finds only public fields, so the handler must be a public static field; a
            // null value is turned into an exception and takes the warning path.
            Field handlerField = createClientClass.getField("VALUE_SETTINGS_HANDLER");
            valueSettingsHandler = handlerField.get(null);

            if (valueSettingsHandler == null) {
                throw new IllegalStateException("Create VALUE_SETTINGS_HANDLER is null");
            }

            Class<?> handlerClass = valueSettingsHandler.getClass();
            showHoverTipMethod = handlerClass.getMethod("showHoverTip", List.class);
            hoverTicksField = handlerClass.getField("hoverTicks");
            hoverWarmupField = handlerClass.getField("hoverWarmup");
            lastHoverTipField = handlerClass.getField("lastHoverTip");
            available = true;
        } catch (ClassNotFoundException ignored) {
            // Create is absent: the bridge stays off silently, with no warning.
            available = false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError throwable) {
            disableWithWarning(throwable);
        }
    }

    private static void disableWithWarning(Throwable throwable) {
        available = false;
        valueSettingsHandler = null;
        showHoverTipMethod = null;
        hoverTicksField = null;
        hoverWarmupField = null;
        lastHoverTipField = null;
        ownedTipList = null;
        lastShowGameTime = Long.MIN_VALUE;

        // loggedFailure limits the warning to one per session, however many times the bridge
        // fails.
        if (!loggedFailure) {
            loggedFailure = true;
            AnalogLeverDrag.LOGGER.warn(
                "lever drugster: Create-style hover tip bridge is unavailable; using fallback renderer",
                throwable
            );
        }
    }
}
