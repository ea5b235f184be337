// Replaces the Compact Gearbox mod (compactgearbox:sequential_gearbox, compactgearbox:compact_gearbox, compactgearbox:gearbox_controller) for this stand-in: a small working copy written from the mod's calls, not Compact Gearbox's code.
package com.compactgearbox;

import com.compactgearbox.content.GearboxBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class CompactGearbox {
    public static final Block SEQUENTIAL_GEARBOX = new GearboxBlock();
    public static final Item SEQUENTIAL_GEARBOX_ITEM = new Item();
    public static final Block COMPACT_GEARBOX = new GearboxBlock();
    public static final Item COMPACT_GEARBOX_ITEM = new Item();
    /** Has no gear of its own: it shifts the compact gearbox directly below it. */
    public static final Block GEARBOX_CONTROLLER = new Block();
    public static final Item GEARBOX_CONTROLLER_ITEM = new Item();

    private CompactGearbox() {
    }

    /** What the loader has the mod do at start: its blocks and items join the registries. */
    public static void init() {
        Registry.register(BuiltInRegistries.BLOCK, id("sequential_gearbox"), SEQUENTIAL_GEARBOX);
        Registry.register(BuiltInRegistries.ITEM, id("sequential_gearbox"), SEQUENTIAL_GEARBOX_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, id("compact_gearbox"), COMPACT_GEARBOX);
        Registry.register(BuiltInRegistries.ITEM, id("compact_gearbox"), COMPACT_GEARBOX_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, id("gearbox_controller"), GEARBOX_CONTROLLER);
        Registry.register(BuiltInRegistries.ITEM, id("gearbox_controller"), GEARBOX_CONTROLLER_ITEM);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("compactgearbox", path);
    }
}
