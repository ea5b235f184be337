// Replaces the Create mod (create:analog_lever, create:wrench) for this stand-in: a small working copy written from the mod's calls, not Create's code.
package com.simibubi.create;

import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Create {
    public static final Block ANALOG_LEVER = new AnalogLeverBlock();
    public static final Item ANALOG_LEVER_ITEM = new Item();
    public static final Item WRENCH = new Item();

    private Create() {
    }

    /** What the loader has the mod do at start: its blocks and items join the registries. */
    public static void init() {
        Registry.register(BuiltInRegistries.BLOCK, id("analog_lever"), ANALOG_LEVER);
        Registry.register(BuiltInRegistries.ITEM, id("analog_lever"), ANALOG_LEVER_ITEM);
        Registry.register(BuiltInRegistries.ITEM, id("wrench"), WRENCH);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create", path);
    }
}
