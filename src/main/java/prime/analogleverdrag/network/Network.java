/*
 * Registers each of the mod's custom payloads with NeoForge's payload registrar under protocol
 * version "1": six client-to-server payloads and one server-to-client sync. Each registration
 * pairs a payload's TYPE and STREAM_CODEC with its static handle method, so a payload that is not
 * listed here cannot be sent or received.
 */
package prime.analogleverdrag.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import prime.analogleverdrag.AnalogLeverDrag;

public final class Network {
    private Network() {
    }

    /**
     * Called with the registration event; each handler wired here does its own checks, so this
     * method validates nothing.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        AnalogLeverDrag.debugLog("[ALD-DEBUG] RegisterPayloadHandlersEvent: registering set_lever_signal packet");
        // Both sides register these payloads under this version string, so changing it changes
        // what peers must match.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                ServerboundSetLeverSignal.TYPE,
                ServerboundSetLeverSignal.STREAM_CODEC,
                (payload, context) -> ServerboundSetLeverSignal.handle(payload, context)
        );
        registrar.playToServer(
                ServerboundLeverDragState.TYPE,
                ServerboundLeverDragState.STREAM_CODEC,
                (payload, context) -> ServerboundLeverDragState.handle(payload, context)
        );
        registrar.playToServer(
                ServerboundSetWrenchInversion.TYPE,
                ServerboundSetWrenchInversion.STREAM_CODEC,
                (payload, context) -> ServerboundSetWrenchInversion.handle(payload, context)
        );
        registrar.playToServer(
                ServerboundWrenchPickup.TYPE,
                ServerboundWrenchPickup.STREAM_CODEC,
                (payload, context) -> ServerboundWrenchPickup.handle(payload, context)
        );
        registrar.playToServer(
                ServerboundCrankStep.TYPE,
                ServerboundCrankStep.STREAM_CODEC,
                (payload, context) -> ServerboundCrankStep.handle(payload, context)
        );
        registrar.playToServer(
                ServerboundDriveByWireCutter.TYPE,
                ServerboundDriveByWireCutter.STREAM_CODEC,
                (payload, context) -> ServerboundDriveByWireCutter.handle(payload, context)
        );
        // This is the only payload registered in the server-to-client direction; a client receives
        // it and applies it through ClientboundLeverSync.handle.
        registrar.playToClient(
                ClientboundLeverSync.TYPE,
                ClientboundLeverSync.STREAM_CODEC,
                (payload, context) -> ClientboundLeverSync.handle(payload, context)
        );
    }
}
