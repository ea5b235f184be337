// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverHoldInteraction;

/** The mod's client interaction handlers; the throttle lever's is the one the mod drives. */
public final class SimClickInteractions {
    public static final ThrottleLeverHoldInteraction THROTTLE_LEVER_MANAGER = new ThrottleLeverHoldInteraction();

    private SimClickInteractions() {
    }
}
