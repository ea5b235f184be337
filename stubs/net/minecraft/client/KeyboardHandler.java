// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): keyboard input from GLFW callbacks, written from the mod's calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        if (window == 0L) {
            return;
        }
        GLFW.glfwSetKeyCallback(window, this::keyPress);
        GLFW.glfwSetCharCallback(window, (handle, codePoint) -> {
            if (minecraft.screen != null) {
                // Modifiers always arrive as 0 here, while vanilla passes the GLFW modifier bits.
                minecraft.screen.charTyped((char) codePoint, 0);
            }
        });
    }

    /** A screen takes the key first; otherwise it drives the key bindings. The event comes last. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (minecraft.screen != null) {
            if (action != InputConstants.RELEASE) {
                minecraft.screen.keyPressed(key, scanCode, modifiers);
            }
        } else {
            InputConstants.Key mapped = InputConstants.getKey(key, scanCode);
            KeyMapping.set(mapped, action != InputConstants.RELEASE);
            if (action == InputConstants.PRESS) {
                KeyMapping.click(mapped);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }
}
