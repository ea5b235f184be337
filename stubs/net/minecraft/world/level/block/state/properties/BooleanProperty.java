// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a boolean block-state property, written from the mod's calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        // The host orders these true, false.
        super(name, Boolean.class, List.of(false, true));
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
