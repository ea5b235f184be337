// Replaces the Create mod (create:analog_lever, create:wrench) for this stand-in: a small working copy written from the mod's calls, not Create's code.
package net.createmod.catnip.animation;

/** A float that the client eases toward a target: the lever handle's drawn position. */
public class LerpedFloat {
    private float value;

    public void setValue(double value) {
        this.value = (float) value;
    }

    /** One step toward the target: a share of the gap (EXP) or at most the speed (LINEAR). */
    public void chase(double target, double speed, Chaser chaser) {
        // This moves the value at once. In Create, chase only sets the target.
        float gap = (float) target - value;
        value += chaser == Chaser.EXP ? gap * (float) speed : Math.signum(gap) * Math.min(Math.abs(gap), (float) speed);
    }

    public enum Chaser {
        EXP,
        LINEAR
    }
}
