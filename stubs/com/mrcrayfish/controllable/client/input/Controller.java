// Replaces the Controllable mod for this stand-in: a small working copy written from the mod's reflective calls, not Controllable's code.
package com.mrcrayfish.controllable.client.input;

import java.util.HashSet;
import java.util.Set;

import com.mrcrayfish.controllable.client.binding.ButtonBindings;

/**
 * A gamepad's current input: the right stick and which buttons are held. The setters are what the
 * device would report; a press also tells the button bindings, as the real input loop does.
 */
public class Controller {
    private final Set<Integer> pressedButtons = new HashSet<>();
    private float rThumbStickX;
    private float rThumbStickY;

    /** Right stick sideways deflection, -1 (left) to 1 (right). */
    public float getRThumbStickXValue() {
        return rThumbStickX;
    }

    /** Right stick vertical deflection, -1 (up) to 1 (down). */
    public float getRThumbStickYValue() {
        return rThumbStickY;
    }

    /** True while any button is held or the right stick is off centre. */
    public boolean isBeingUsed() {
        return !pressedButtons.isEmpty() || rThumbStickX != 0.0F || rThumbStickY != 0.0F;
    }

    public boolean isButtonPressed(int button) {
        return pressedButtons.contains(button);
    }

    /** Moves the right stick; each axis is kept within -1..1. */
    public void setRThumbStick(float x, float y) {
        this.rThumbStickX = Math.max(-1.0F, Math.min(1.0F, x));
        this.rThumbStickY = Math.max(-1.0F, Math.min(1.0F, y));
    }

    /** Holds or lets go of a button; a fresh press marks the bindings on that button as pressed. */
    public void setButtonPressed(int button, boolean pressed) {
        if (!pressed) {
            pressedButtons.remove(button);
        } else if (pressedButtons.add(button)) {
            ButtonBindings.onButtonPressed(button);
        }
    }
}
