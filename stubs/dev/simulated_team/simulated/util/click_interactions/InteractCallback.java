// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.util.click_interactions;

/** Holds the answer an interaction gives to a piece of input. */
public final class InteractCallback {
    private InteractCallback() {
    }

    /** consumed is true when the interaction used the input, so the game must not act on it. */
    public record Result(boolean consumed) {
    }
}
