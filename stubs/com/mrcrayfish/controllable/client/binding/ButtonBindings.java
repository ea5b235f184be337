// Replaces the Controllable mod for this stand-in: a small working copy written from the mod's reflective calls, not Controllable's code.
package com.mrcrayfish.controllable.client.binding;

import java.util.List;

import org.lwjgl.glfw.GLFW;

/** The default bindings the mod reads: Use on the left bumper, Sneak on the right stick click. */
public final class ButtonBindings {
    public static final ButtonBinding USE_ITEM = new ButtonBinding(GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER);
    public static final ButtonBinding SNEAK = new ButtonBinding(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_THUMB);
    private static final List<ButtonBinding> ALL = List.of(USE_ITEM, SNEAK);

    private ButtonBindings() {
    }

    /** The input loop's report of a fresh press: every binding on that button becomes pressed. */
    public static void onButtonPressed(int button) {
        for (ButtonBinding binding : ALL) {
            if (binding.getButton() == button) {
                binding.setPressed(true);
            }
        }
    }
}
