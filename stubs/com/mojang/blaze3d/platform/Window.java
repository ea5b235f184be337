// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the game window; a real GLFW window when there is a display, none otherwise; not the real class.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.Configuration;

public final class Window {
    static {
        // Without a display no window exists and the handle stays 0; GLFW, left uninitialised,
        // then answers "released" and cursor 0,0 instead of the bindings' null check throwing.
        Configuration.DISABLE_CHECKS.set(true);
    }

    private final long handle;
    private final int width = 854;
    private final int height = 480;

    public Window() {
        this.handle = createIfDisplayPresent();
    }

    private long createIfDisplayPresent() {
        String display = System.getenv("DISPLAY");
        if (display == null || display.isEmpty() || !GLFW.glfwInit()) {
            return 0L;
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft 1.21.1", 0L, 0L);
        if (window != 0L) {
            GLFW.glfwSetWindowPos(window, 0, 0);
            GLFW.glfwShowWindow(window);
        }
        return window;
    }

    public long getWindow() {
        return handle;
    }

    public int getGuiScaledWidth() {
        // Always half of 854, so 427; the game divides by its current GUI scale.
        return width / 2;
    }

    public int getGuiScaledHeight() {
        return height / 2;
    }

    public void pollEvents() {
        if (handle != 0L) {
            GLFW.glfwPollEvents();
        }
    }
}
