// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.util.hold_interaction;

/** Tracks the one hold that may be active at a time, so a new hold ends the previous one. */
public final class HoldInteractionManager {
    private static BlockHoldInteraction active;

    private HoldInteractionManager() {
    }

    /** Ends whatever hold is active. */
    public static void stop() {
        BlockHoldInteraction hold = active;
        if (hold != null) {
            hold.release();
        }
    }

    static void started(BlockHoldInteraction hold) {
        if (active != null && active != hold) {
            active.release();
        }
        active = hold;
    }

    static void ended(BlockHoldInteraction hold) {
        if (active == hold) {
            active = null;
        }
    }
}
