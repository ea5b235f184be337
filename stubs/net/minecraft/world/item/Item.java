// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an item type, written from the mod's calls; not the real class.
package net.minecraft.world.item;

public class Item {
    public static final Item AIR = new Item();
}
