package example;

import com.compactgearbox.CompactGearbox;
import com.dndecor.DnDecor;
import com.hlysine.create_connected.CreateConnected;
import com.simibubi.create.Create;

import dev.simulated_team.simulated.Simulated;
import edn.stratodonut.drivebywire.DriveByWireMod;

import net.mehvahdjukaar.supplementaries.Supplementaries;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import prime.analogleverdrag.AnalogLeverDrag;

/**
 * The host's part of starting the mod, as NeoForge does it: construct the @Mod class with its mod
 * bus and container, then post the registration and setup events on that bus. Runs once a JVM.
 */
public final class Host {
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final ModContainer CONTAINER = new ModContainer(AnalogLeverDrag.MOD_ID);
    /**
     * Guards against a second start in the same JVM.
     */
    private static boolean started;

    private Host() {
    }

    public static synchronized void startMod() {
        // Tests and the example both call this. A second construction would add every listener
        // again.
        if (started) {
            return;
        }
        started = true;
        Minecraft minecraft = Minecraft.getInstance();
        // The other mods this one drives load first, as their blocks must be registered.
        Create.init();
        CreateConnected.init();
        DnDecor.init();
        CompactGearbox.init();
        Supplementaries.init();
        DriveByWireMod.init();
        Simulated.init();
        // Built before the events are posted, because its constructor adds the listeners those
        // events reach.
        new AnalogLeverDrag(MOD_BUS, CONTAINER);
        // Payloads and key mappings are registered before client setup, in the order NeoForge
        // posts them.
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        MOD_BUS.post(new RegisterKeyMappingsEvent(minecraft.options));
        MOD_BUS.post(new FMLClientSetupEvent());
    }
}
