// Replaces the Supplementaries mod (supplementaries:crank, supplementaries:pulley_block, supplementaries:rope) for this stand-in: a small working copy written from the mod's calls, not Supplementaries' code.
package net.mehvahdjukaar.supplementaries;

import net.mehvahdjukaar.supplementaries.common.block.blocks.CrankBlock;
import net.mehvahdjukaar.supplementaries.common.block.blocks.PulleyBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Supplementaries {
    public static final Block CRANK = new CrankBlock();
    public static final Item CRANK_ITEM = new Item();
    public static final Block PULLEY_BLOCK = new PulleyBlock();
    public static final Item PULLEY_BLOCK_ITEM = new Item();
    /** What a pulley winds up and lets down, one block at a time. */
    public static final Block ROPE = new Block();
    public static final Item ROPE_ITEM = new Item();

    private Supplementaries() {
    }

    /** What the loader has the mod do at start: its blocks and items join the registries. */
    public static void init() {
        Registry.register(BuiltInRegistries.BLOCK, id("crank"), CRANK);
        Registry.register(BuiltInRegistries.ITEM, id("crank"), CRANK_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, id("pulley_block"), PULLEY_BLOCK);
        Registry.register(BuiltInRegistries.ITEM, id("pulley_block"), PULLEY_BLOCK_ITEM);
        Registry.register(BuiltInRegistries.BLOCK, id("rope"), ROPE);
        Registry.register(BuiltInRegistries.ITEM, id("rope"), ROPE_ITEM);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("supplementaries", path);
    }
}
