// Replaces the Drive-By-Wire mod (drivebywire:wire, drivebywire:wire_cutter) for this stand-in: a small working copy written from the mod's reflective calls, not Drive-By-Wire's code.
package edn.stratodonut.drivebywire;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The mod's entry: the mod recognises Drive-By-Wire's two tools only by their registry ids. */
public final class DriveByWireMod {
    public static final String MOD_ID = "drivebywire";
    public static final Item WIRE = new Item();
    public static final Item WIRE_CUTTER = new Item();

    private DriveByWireMod() {
    }

    /** What the loader has the mod do at start: its items join the registry. */
    public static void init() {
        Registry.register(BuiltInRegistries.ITEM, id("wire"), WIRE);
        Registry.register(BuiltInRegistries.ITEM, id("wire_cutter"), WIRE_CUTTER);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
