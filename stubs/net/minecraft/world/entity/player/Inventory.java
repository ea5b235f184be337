// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player's 36 slots, written from the mod's calls; not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int SIZE = 36;
    /**
     * Every item stacks to 64 here; the host uses each stack's own limit.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] items = new ItemStack[SIZE];
    public int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return SIZE;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelected() {
        return items[selected];
    }

    /**
     * Tops up stacks of the same item, then fills empty slots. What does not fit stays in the
     * given stack, and the answer is false.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < SIZE && !stack.isEmpty(); slot++) {
            ItemStack existing = items[slot];
            if (!existing.isEmpty() && existing.getItem() == stack.getItem() && existing.getCount() < MAX_STACK) {
                int moved = Math.min(stack.getCount(), MAX_STACK - existing.getCount());
                existing.setCount(existing.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        for (int slot = 0; slot < SIZE && !stack.isEmpty(); slot++) {
            if (items[slot].isEmpty()) {
                items[slot] = new ItemStack(stack.getItem(), stack.getCount());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }
}
