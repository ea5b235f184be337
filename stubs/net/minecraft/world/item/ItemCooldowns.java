// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): per-item use cooldowns, written from the mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> remainingTicks = new HashMap<>();

    public boolean isOnCooldown(Item item) {
        return remainingTicks.getOrDefault(item, 0) > 0;
    }

    public void addCooldown(Item item, int ticks) {
        remainingTicks.put(item, ticks);
    }

    public void tick() {
        remainingTicks.replaceAll((item, ticks) -> Math.max(0, ticks - 1));
    }
}
