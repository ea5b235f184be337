// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): mouse input from GLFW callbacks, written from the mod's calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean ignoreFirstMove = true;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        if (window == 0L) {
            return;
        }
        GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, modifiers) -> onPress(handle, button, action, modifiers));
        GLFW.glfwSetCursorPosCallback(window, (handle, x, y) -> onMove(handle, x, y));
        GLFW.glfwSetScrollCallback(window, (handle, xOffset, yOffset) -> onScroll(handle, xOffset, yOffset));
    }

    /** A cancelled Pre event keeps the press from the screen and from the key bindings. */
    private void onPress(long window, int button, int action, int modifiers) {
        // Only the Pre event is posted here, while the real handler also posts a Post event after
        // the press.
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) {
            return;
        }
        boolean pressed = action == InputConstants.PRESS;
        if (minecraft.screen != null) {
            if (pressed) {
                minecraft.screen.mouseClicked(xpos, ypos, button);
            } else {
                minecraft.screen.mouseReleased(xpos, ypos, button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, pressed);
        if (pressed) {
            KeyMapping.click(key);
        }
    }

    /** Without a screen the wheel walks the hotbar. */
    private void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
        } else if (minecraft.player != null && yOffset != 0.0D) {
            var inventory = minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), 9);
        }
    }

    private void onMove(long window, double x, double y) {
        if (ignoreFirstMove) {
            xpos = x;
            ypos = y;
            ignoreFirstMove = false;
        }
        accumulatedDX += x - xpos;
        accumulatedDY += y - ypos;
        xpos = x;
        ypos = y;
    }

    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void handleAccumulatedMovement() {
        turnPlayer();
    }

    /** Turns the camera by the motion gathered since the last frame, scaled by sensitivity. */
    private void turnPlayer() {
        // This stub turns whenever there is a player and no screen, without the real handler's
        // mouse-grab and window-focus checks.
        if (minecraft.player != null && minecraft.screen == null) {
            double sensitivity = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
            double scale = sensitivity * sensitivity * sensitivity * 8.0D;
            double invert = minecraft.options.invertYMouse().get() ? -1.0D : 1.0D;
            minecraft.player.turn(accumulatedDX * scale, accumulatedDY * scale * invert);
        }
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
    }
}
