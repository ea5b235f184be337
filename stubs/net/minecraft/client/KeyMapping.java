// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a named key binding, written from the mod's calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The category argument is ignored in this stub, while the real KeyMapping stores it for
 * getCategory.
 */
public class KeyMapping {
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        BY_KEY.computeIfAbsent(key, ignored -> new ArrayList<>()).add(this);
    }

    /** A press counts a click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            mapping.setDown(down);
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == -1
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }
}
