// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client setup event on the mod bus, written from the mod's calls; not the real class.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Setup work runs at once here: this stand-in loads mods one after another. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
