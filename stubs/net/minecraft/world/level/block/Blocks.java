// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the vanilla blocks the stand-in's worlds are built from; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", new Block() {
        @Override
        public boolean isAir() {
            return true;
        }
    });
    public static final Block STONE = register("stone", new Block());

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block);
    }
}
