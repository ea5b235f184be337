/*
 * Boots the host, which constructs the mod and posts its registration events, then checks each
 * thing the mod registers. These are the common and client config specs, six serverbound payloads
 * and one clientbound payload, the signal and gear key mappings, and the client event listeners.
 * The listeners are checked by posting input, frame and tick events straight to the NeoForge bus
 * instead of sending real input. The test ends by fetching the config screen factory from the mod
 * container.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import example.Host;
import prime.analogleverdrag.client.ClientConfigScreen;
import prime.analogleverdrag.client.ClientKeyMappings;
import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;

/** The host constructs the mod and posts its registration events. */
class ModLoadTest {
    @Test
    void constructingTheModRegistersConfigsPayloadsKeysScreenAndListeners() {
        // Must run first; every assertion below reads state that the boot sets up.
        TestWorld.boot();

        // Each spec must be the one attached to the mod container for its config type, not just a
        // spec that exists.
        assertEquals(CommonConfig.SPEC, Host.CONTAINER.getConfig(ModConfig.Type.COMMON).orElseThrow().getSpec());
        assertEquals(ClientConfig.SPEC, Host.CONTAINER.getConfig(ModConfig.Type.CLIENT).orElseThrow().getSpec());
        // isLoaded shows that the config files were read, not only registered.
        assertTrue(CommonConfig.SPEC.isLoaded() && ClientConfig.SPEC.isLoaded());

        // Checks every client-to-server packet by its path in the mod's namespace.
        for (String path : List.of("set_lever_signal", "lever_drag_state", "set_wrench_inversion", "wrench_pickup", "crank_step", "dbw_cutter")) {
            assertTrue(NetworkRegistry.hasPayload(ResourceLocation.fromNamespaceAndPath("analogleverdrag", path), PacketFlow.SERVERBOUND), path);
        }
        // lever_sync is the only payload checked in the server-to-client direction.
        assertTrue(NetworkRegistry.hasPayload(ResourceLocation.fromNamespaceAndPath("analogleverdrag", "lever_sync"), PacketFlow.CLIENTBOUND));

        // options.keyMappings is the array the client's controls list reads, so a mapping missing
        // from it was not registered.
        List<KeyMapping> registered = Arrays.asList(Minecraft.getInstance().options.keyMappings);
        for (KeyMapping mapping : List.of(ClientKeyMappings.INCREASE_SIGNAL, ClientKeyMappings.DECREASE_SIGNAL, ClientKeyMappings.GEAR_1,
                ClientKeyMappings.GEAR_2, ClientKeyMappings.GEAR_3, ClientKeyMappings.GEAR_4, ClientKeyMappings.GEAR_5,
                ClientKeyMappings.GEAR_REVERSE, ClientKeyMappings.GEAR_NEUTRAL)) {
            assertTrue(registered.contains(mapping), mapping.getName());
        }

        // The client listeners: a Use press on the lever opens a drag, a frame holds the view,
        // and a tick ends the drag once the player is out of reach.
        TestWorld world = TestWorld.open();
        // Posts a right-button press directly; the listener both opens a drag and cancels the
        // event so vanilla does not use the block.
        InputEvent.MouseButton.Pre press = NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0));
        assertTrue(press.isCanceled() && LeverDragClient.isActive());
        float yaw = world.mc.player.getYRot();
        // Turns the player 30 degrees by hand; the frame event must put the yaw back to where the
        // drag began.
        world.mc.player.setYRot(yaw + 30.0F);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        assertEquals(yaw, world.mc.player.getYRot());
        // Moving 9 blocks away and clearing the hit result leaves the lever out of reach and no
        // longer targeted, so the tick listener ends the drag.
        world.mc.player.setPos(0.5D, 64.0D, -9.0D);
        world.mc.hitResult = null;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertFalse(LeverDragClient.isActive());

        IConfigScreenFactory factory = Host.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // A null parent screen is enough for the factory to build the client config screen.
        assertInstanceOf(ClientConfigScreen.class, factory.createScreen(Host.CONTAINER, null));
    }
}
