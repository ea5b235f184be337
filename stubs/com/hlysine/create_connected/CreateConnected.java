// Replaces the Create Connected mod (create_connected:linked_analog_lever, create_connected:linked_transmitter) for this stand-in: a small working copy written from the mod's calls, not Create Connected's code.
package com.hlysine.create_connected;

import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class CreateConnected {
    /**
     * The linked lever is driven exactly like Create's analog lever, so it is one: its block
     * entity is Create's, with the int "state" and "lastChange" fields, getState() and sendData().
     * The link frequency is not modelled.
     */
    public static final Block LINKED_ANALOG_LEVER = new AnalogLeverBlock();
    public static final Item LINKED_ANALOG_LEVER_ITEM = new Item();
    public static final Item LINKED_TRANSMITTER = new Item();

    private CreateConnected() {
    }

    /** What the loader has the mod do at start: its blocks and items join the registries. */
    public static void init() {
        Registry.register(BuiltInRegistries.BLOCK, id("linked_analog_lever"), LINKED_ANALOG_LEVER);
        Registry.register(BuiltInRegistries.ITEM, id("linked_analog_lever"), LINKED_ANALOG_LEVER_ITEM);
        Registry.register(BuiltInRegistries.ITEM, id("linked_transmitter"), LINKED_TRANSMITTER);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_connected", path);
    }
}
