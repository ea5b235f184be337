// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): common block outlines, written from the mod's calls; not the real class.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }
}
