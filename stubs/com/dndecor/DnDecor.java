// Replaces the DnDecor mod (dndecor:stepped_lever, dndecor:breaker_switch) for this stand-in: a small working copy written from the mod's calls, not DnDecor's code.
package com.dndecor;

import com.dndecor.content.BreakerSwitchBlock;
import com.dndecor.content.SteppedLeverBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class DnDecor {
    public static final Block STEPPED_LEVER = new SteppedLeverBlock();
    public static final Item STEPPED_LEVER_ITEM = new Item();
    public static final Block BREAKER_SWITCH = new BreakerSwitchBlock();
    public static final Item BREAKER_SWITCH_ITEM = new Item();

    private DnDecor() {
    }

    /** What the loader has the mod do at start: its blocks and items join the registries. */
    public static void init() {
        Registry.register(BuiltInRegistries.BLOCK, id("stepped_lever"), STEPPED_LEVER);
        Registry.register(BuiltInRegistries.ITEM, id("stepped_lever"), STEPPED_LEVER_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, id("breaker_switch"), BREAKER_SWITCH);
        Registry.register(BuiltInRegistries.ITEM, id("breaker_switch"), BREAKER_SWITCH_ITEM);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dndecor", path);
    }
}
