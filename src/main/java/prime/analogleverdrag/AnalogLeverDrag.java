package prime.analogleverdrag;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import prime.analogleverdrag.client.ClientConfigScreen;
import prime.analogleverdrag.client.ClientEvents;
import prime.analogleverdrag.client.ClientKeyMappings;
import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.client.compat.ControllableCompat;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.Network;
import prime.analogleverdrag.util.WrenchInvertState;

/**
 * Mod entry point: registers both config specs and the payloads, and on the client the input and
 * tick listeners, key mappings and the config screen.
 */
@Mod(AnalogLeverDrag.MOD_ID)
public final class AnalogLeverDrag {
    public static final String MOD_ID = "analogleverdrag";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public AnalogLeverDrag(IEventBus modBus, ModContainer container) {
        // COMMON holds the switches shown on the Server tab. CLIENT holds input, position and
        // display settings.
        container.registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Payload types must be registered on the mod bus before either side can send them.
        modBus.addListener(Network::register);
        // LOWEST and not receiving cancelled events, so a break another listener refuses keeps
        // its inversion.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AnalogLeverDrag::onBlockBreak);
        // Client-only listeners are added only on the client distribution, so a dedicated server
        // never registers them.
        if (FMLEnvironment.dist.isClient()) {
            registerClient(modBus, container);
        }
    }

    private static void registerClient(IEventBus modBus, ModContainer container) {
        NeoForge.EVENT_BUS.addListener(ClientEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onKeyInput);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onClientTickPre);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onMouseButton);
        // Every frame, so the locked camera does not drift between ticks.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> LeverDragClient.frame());
        modBus.addListener(ClientKeyMappings::register);
        // Controllable setup waits for client setup, after all mods are constructed.
        modBus.addListener(FMLClientSetupEvent.class, event -> ControllableCompat.init());
        // The config screen is reached through this factory. The tests open it the same way.
        container.registerExtensionPoint(IConfigScreenFactory.class, (modContainer, parent) -> new ClientConfigScreen(parent));
    }

    /**
     * An inversion is kept per position, so it is cleared when its lever is broken; otherwise a
     * lever placed there later would start inverted.
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // The break event only gives a LevelAccessor, and only a full Level is passed on.
        if (event.getLevel() instanceof Level level) {
            // The new state is air because the block is being removed.
            WrenchInvertState.clearIfKnownSupported(level, event.getPos(), event.getState(), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Debug lines go to the log only while debug_logs is on, so callers can log freely.
     */
    public static void debugLog(String message, Object... args) {
        // The flag is read on every call, so switching debug_logs takes effect at once without a
        // restart.
        if (CommonConfig.DEBUG_LOGS.get()) {
            LOGGER.info(message, args);
        }
    }
}
