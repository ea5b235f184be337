// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): rotation axes, written from the mod's calls; not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation about one fixed axis; XP, YP and ZP are the positive x, y and z axes. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
