// Replaces the Controllable mod for this stand-in: a small working copy written from the mod's reflective calls, not Controllable's code.
package com.mrcrayfish.controllable;

import com.mrcrayfish.controllable.client.input.Controller;

/** The mod's entry: it knows the one controller the game reads, if any is connected. */
public final class Controllable {
    private static volatile Controller controller;

    private Controllable() {
    }

    /** The connected controller, or null when none is. */
    public static Controller getController() {
        return controller;
    }

    /** Connects a controller (or disconnects with null), as plugging one in would. */
    public static void setController(Controller controller) {
        Controllable.controller = controller;
    }
}
