// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the mod-bus event where payloads are registered, written from the mod's calls; not the real class.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** One version for the whole singleplayer connection, so the version is not compared here. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
