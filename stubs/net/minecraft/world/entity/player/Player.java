// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player, written from the mod's calls; not the real class.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public boolean swinging;

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    /**
     * Fixed at standing height; in Minecraft a crouching player's eyes sit lower.
     */
    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
    }

    /** Throws the stack into the level at the player's eyes. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // Sets no throw speed or pickup delay, unlike Minecraft, which tosses the item forward.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyePosition().y - 0.3D, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
