// Replaces the Controllable mod for this stand-in: a small working copy written from the mod's reflective calls, not Controllable's code.
package com.mrcrayfish.controllable.client.binding;

import com.mrcrayfish.controllable.Controllable;
import com.mrcrayfish.controllable.client.input.Controller;

/**
 * An action bound to one controller button. A press marks it pressed; a consumer that has acted on
 * the press resets it, so the same hold is not acted on again.
 */
public class ButtonBinding {
    private final int button;
    private boolean pressed;

    ButtonBinding(int button) {
        this.button = button;
    }

    /** True while the button is held on the connected controller and the press was not reset. */
    public boolean isButtonDown() {
        Controller controller = Controllable.getController();
        return pressed && controller != null && controller.isButtonPressed(button);
    }

    /** The button index, numbered as GLFW numbers gamepad buttons. */
    public int getButton() {
        return button;
    }

    /** Marks the current press as used up until the button is pressed again. */
    public void resetPressedState() {
        pressed = false;
    }

    void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
