// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): per-item use cooldowns, written from the mod's calls; not the real class.
package net.minecraft.world.item;

public class ItemCooldowns {
    /** Nothing here uses items with a cooldown, so no item is ever cooling down. */
    public boolean isOnCooldown(Item item) {
        return false;
    }
}
