// Replaces the Create mod (create:analog_lever, create:wrench) for this stand-in: a small working copy written from the mod's calls, not Create's code.
package net.createmod.catnip.animation;

/** A float that the client eases toward a target: the lever handle's drawn position. */
public class LerpedFloat {
    private float value;
    private float chaseTarget;
    private float chaseSpeed;

    public void setValue(double value) {
        this.value = (float) value;
        this.chaseTarget = (float) value;
    }

    public void chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
    }

    /** One step toward the target: a share of the gap (EXP) or a fixed amount (LINEAR). */
    public void tickChaser(Chaser chaser) {
        float gap = chaseTarget - value;
        value += chaser == Chaser.EXP ? gap * chaseSpeed : Math.signum(gap) * Math.min(Math.abs(gap), chaseSpeed);
    }

    public float getValue() {
        return value;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    public enum Chaser {
        EXP,
        LINEAR
    }
}
