// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the render transform stack, written from the mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A stack of real matrices starting with one identity entry. Popping that base entry throws, so a
 * render with more pops than pushes fails instead of passing silently.
 */
public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        this.stack.push(new Matrix4f());
    }

    public void pushPose() {
        this.stack.push(new Matrix4f(this.stack.peek()));
    }

    public void popPose() {
        if (this.stack.size() <= 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        this.stack.pop();
    }

    public void translate(float x, float y, float z) {
        this.stack.peek().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        this.stack.peek().scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        // Rotates only this matrix; the game's PoseStack also rotates each entry's normal matrix.
        this.stack.peek().rotate(rotation);
    }

    /** Stand-in only: entries on the stack, 1 when every push has been popped. */
    public int depth() {
        return this.stack.size();
    }
}
