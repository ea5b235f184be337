// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an int block-state property, written from the mod's calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) {
        super(name, Integer.class, values);
    }

    /**
     * Host rejects min < 0 or max <= min.
     */
    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int value = min; value <= max; value++) {
            values.add(value);
        }
        return new IntegerProperty(name, values);
    }
}
