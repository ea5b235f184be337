// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a facing block-state property, written from the mod's calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values.length == 0 ? Direction.values() : values));
    }
}
