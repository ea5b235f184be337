/*
 * Declares nine key mappings in one shared category, two that step the signal up and down and
 * seven that pick Compact Gearbox gears, and registers all of them when the mod bus posts the
 * key-mapping registration event.
 */
package prime.analogleverdrag.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keys for stepping the signal and picking Compact Gearbox gears. Defaults sit on the keypad,
 * which vanilla leaves unbound.
 */
public final class ClientKeyMappings {
    private static final String CATEGORY = "key.categories.analogleverdrag";

    /**
     * Keypad plus and minus by default; held, a press steps once and then repeats, which
     * CompatBridgesTest times against the throttle lever.
     */
    public static final KeyMapping INCREASE_SIGNAL = new KeyMapping("key.analogleverdrag.increase_signal", GLFW.GLFW_KEY_KP_ADD, CATEGORY);
    public static final KeyMapping DECREASE_SIGNAL = new KeyMapping("key.analogleverdrag.decrease_signal", GLFW.GLFW_KEY_KP_SUBTRACT, CATEGORY);
    public static final KeyMapping GEAR_1 = new KeyMapping("key.analogleverdrag.gear_1", GLFW.GLFW_KEY_KP_1, CATEGORY);
    public static final KeyMapping GEAR_2 = new KeyMapping("key.analogleverdrag.gear_2", GLFW.GLFW_KEY_KP_2, CATEGORY);
    public static final KeyMapping GEAR_3 = new KeyMapping("key.analogleverdrag.gear_3", GLFW.GLFW_KEY_KP_3, CATEGORY);
    public static final KeyMapping GEAR_4 = new KeyMapping("key.analogleverdrag.gear_4", GLFW.GLFW_KEY_KP_4, CATEGORY);
    public static final KeyMapping GEAR_5 = new KeyMapping("key.analogleverdrag.gear_5", GLFW.GLFW_KEY_KP_5, CATEGORY);
    public static final KeyMapping GEAR_REVERSE = new KeyMapping("key.analogleverdrag.gear_reverse", GLFW.GLFW_KEY_KP_0, CATEGORY);
    public static final KeyMapping GEAR_NEUTRAL = new KeyMapping("key.analogleverdrag.gear_neutral", GLFW.GLFW_KEY_KP_DECIMAL, CATEGORY);

    private ClientKeyMappings() {
    }

    /**
     * Wired to the mod bus in AnalogLeverDrag; a mapping created above but left out here is never
     * registered, so it would not show in the controls list.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(INCREASE_SIGNAL);
        event.register(DECREASE_SIGNAL);
        event.register(GEAR_1);
        event.register(GEAR_2);
        event.register(GEAR_3);
        event.register(GEAR_4);
        event.register(GEAR_5);
        event.register(GEAR_REVERSE);
        event.register(GEAR_NEUTRAL);
    }
}
