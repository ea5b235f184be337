// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the named values a block entity sends to clients, written from the mod's calls; not the real class.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }
}
