// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the game options, written from the mod's calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    /** Vanilla's mappings first; RegisterKeyMappingsEvent appends the mods' own. */
    public KeyMapping[] keyMappings = {keyAttack, keyUse};
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5D);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }
}
