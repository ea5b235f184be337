// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated;

import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The mod's entry: the mod finds the throttle lever only by its registry id. */
public final class Simulated {
    public static final String MOD_ID = "simulated";
    public static final Block THROTTLE_LEVER = new ThrottleLeverBlock();
    public static final Item THROTTLE_LEVER_ITEM = new Item();

    private Simulated() {
    }

    /** What the loader has the mod do at start: its block and item join the registries. */
    public static void init() {
        Registry.register(BuiltInRegistries.BLOCK, id("throttle_lever"), THROTTLE_LEVER);
        Registry.register(BuiltInRegistries.ITEM, id("throttle_lever"), THROTTLE_LEVER_ITEM);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
