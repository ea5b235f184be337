/*
 * Tests the mod's bridges to three other mods inside a live world: the Drive-by-Wire cutter packet
 * handled on the server, Use and the right stick on a Controllable pad, and the Simulated throttle
 * lever stepped by wheel, keys and mixin handlers. Each test drives real input through xdotool or
 * a Controller object, then ticks the world so client and server catch up before asserting on both
 * sides. Mixin handlers are invoked reflectively with hand-built callback infos, as the woven
 * method would call them. releaseInput runs after every test and lets go of the mouse, the keys,
 * the throttle hold and any controller so nothing carries over.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import com.mojang.blaze3d.platform.InputConstants;
import com.mrcrayfish.controllable.Controllable;
import com.mrcrayfish.controllable.client.binding.ButtonBindings;
import com.mrcrayfish.controllable.client.input.Controller;
import com.mrcrayfish.controllable.event.ControllerEvents;
import com.simibubi.create.Create;

import dev.simulated_team.simulated.Simulated;
import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverBlock;
import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverBlockEntity;
import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverHoldInteraction;
import dev.simulated_team.simulated.index.SimClickInteractions;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;
import edn.stratodonut.drivebywire.DriveByWireMod;
import edn.stratodonut.drivebywire.wire.WireNetworkManager;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.mixin.MouseHandlerMixin;
import prime.analogleverdrag.mixin.SimulatedThrottleMouseMoveMixin;
import prime.analogleverdrag.network.ServerboundDriveByWireCutter;
import prime.analogleverdrag.util.WrenchInvertState;

/** Drive-by-Wire cutter packet, Controllable controller drag, Simulated throttle lever wheel and keys. */
class CompatBridgesTest {
    private static final BlockPos LEVER = TestWorld.LEVER;
    /**
     * Simulated's shared throttle hold manager; its signal, value and active state are read
     * directly, and its hold is released after each test.
     */
    private static final ThrottleLeverHoldInteraction THROTTLE = SimClickInteractions.THROTTLE_LEVER_MANAGER;
    /**
     * A field initializer, so it runs once per test: JUnit builds a new instance of the class for
     * every test method by default.
     */
    private final TestWorld world = TestWorld.open();

    @AfterEach
    void releaseInput() {
        // xdotool button 3 is the right mouse button, the default Use binding; a test that failed
        // mid-drag would otherwise leave it held.
        TestWorld.xdotool("mouseup", "3");
        TestWorld.xdotool("keyup", "KP_Add", "KP_Subtract");
        THROTTLE.release();
        if (Controllable.getController() != null) {
            Controllable.setController(null);
            // The mod keeps suppressing vanilla Use for 350 ms after the last controller press or drag tick.
            TestWorld.sleep(400L);
        }
        world.tick();
    }

    // Drive-by-Wire cutter

    private int wiresFrom(BlockPos pos) {
        return WireNetworkManager.getWiresFrom(world.level, pos).size();
    }

    private void cut(BlockPos pos) {
        // The packet goes out as the client would send it; two ticks give the server time to
        // receive and handle it before wires are counted.
        PacketDistributor.sendToServer(new ServerboundDriveByWireCutter(pos));
        world.tick(2);
    }

    @Test
    void cutterPacketRemovesTheLeversWiresOnTheServer() {
        WireNetworkManager.addWire(world.level, LEVER, new BlockPos(3, 64, 0), "world");
        world.give(DriveByWireMod.WIRE_CUTTER);
        cut(LEVER);
        assertEquals(0, wiresFrom(LEVER));
    }

    @Test
    void cutterPacketIsRefusedOutOfReachWithoutTheCutterInHandOrOnAnUnsupportedBlock() {
        WireNetworkManager.addWire(world.level, LEVER, new BlockPos(3, 64, 0), "world");
        WireNetworkManager.addWire(world.level, TestWorld.NEIGHBOUR, new BlockPos(3, 64, 0), "world");
        world.give(DriveByWireMod.WIRE_CUTTER);
        // z = -7 puts the player about seven and a half blocks from the lever; the tick syncs the
        // move before the packet is sent.
        world.mc.player.setPos(0.5D, 64.0D, -7.0D);
        world.tick();
        cut(LEVER);
        assertEquals(1, wiresFrom(LEVER), "out of reach");

        world.mc.player.setPos(0.5D, 64.0D, -1.5D);
        world.give(DriveByWireMod.WIRE);
        cut(LEVER);
        assertEquals(1, wiresFrom(LEVER), "main hand holds the wire, not the cutter");

        world.give(DriveByWireMod.WIRE_CUTTER);
        cut(TestWorld.NEIGHBOUR);
        assertEquals(1, wiresFrom(TestWorld.NEIGHBOUR), "stone is not a supported block");
        cut(LEVER);
        assertEquals(0, wiresFrom(LEVER), "control: in reach, cutter in hand, lever");
    }

    // Controllable

    private Controller connectController() {
        Controller pad = new Controller();
        // Setting the controller and ticking once lets the mod see a connected pad before any
        // button is pressed.
        Controllable.setController(pad);
        world.tick();
        return pad;
    }

    private void press(Controller pad, int button, boolean down) {
        pad.setButtonPressed(button, down);
        world.tick();
    }

    private static final int USE = ButtonBindings.USE_ITEM.getButton();

    private static boolean cameraHeld() {
        // Posts one camera update with a nonzero stick; per the assertions below it returns true
        // while a controller drag is open and false with none.
        return ControllerEvents.UPDATE_CAMERA.post(4.0F, -2.0F);
    }

    @Test
    void controllerUseDragsTheLeverWithTheRightStickAndReleaseEndsIt() {
        Controller pad = connectController();
        assertFalse(cameraHeld(), "no drag: the stick turns the view");
        press(pad, USE, true);
        assertTrue(LeverDragClient.isActive(), "Use on the targeted lever starts a drag");
        assertTrue(cameraHeld(), "the view is held while the controller drags");

        // A y of -1 is stick up, which raises the signal; ten ticks of it, then three centred
        // ticks, let the server lever catch up before it is compared.
        pad.setRThumbStick(0.0F, -1.0F);
        world.tick(10);
        pad.setRThumbStick(0.0F, 0.0F);
        world.tick(3);
        assertTrue(LeverDragClient.isActive(), "the held button keeps a hold-mode drag open");
        int signal = LeverDragClient.getSignal();
        assertTrue(signal > 0, "stick up raises the signal");
        assertEquals(signal, world.serverSignal(LEVER), "the server lever follows");

        press(pad, USE, false);
        assertFalse(LeverDragClient.isActive(), "release ends the drag");
        assertFalse(cameraHeld());
    }

    @Test
    void controllerToggleModeKeepsTheDragAfterReleaseUntilASecondPress() {
        ClientConfig.TOGGLE_INTERACTION.set(true);
        Controller pad = connectController();
        press(pad, USE, true);
        press(pad, USE, false);
        world.tick(5);
        assertTrue(LeverDragClient.isActive(), "release keeps a toggle drag");
        press(pad, USE, true);
        assertFalse(LeverDragClient.isActive(), "second press stops it");
    }

    @Test
    void controllerUseWithTheWrenchTogglesInversionAndWithSneakAsksForPickup() {
        world.give(Create.WRENCH);
        Controller pad = connectController();
        press(pad, USE, true);
        world.tick(2);
        // With the wrench in hand Use toggles inversion instead of dragging, and the two ticks let
        // the server apply it.
        assertFalse(LeverDragClient.isActive(), "the wrench never drags");
        assertTrue(WrenchInvertState.isInverted(world.level, LEVER, world.level.getBlockState(LEVER)), "inverted on the server");
        press(pad, USE, false);

        // Past the 150 ms double-toggle guard, a plain press would invert back; with Sneak held it asks for pickup.
        TestWorld.sleep(200L);
        // The server's debug line is expected on System.err, so the stream is captured with debug
        // logs on and restored in finally even if a step throws.
        CommonConfig.DEBUG_LOGS.set(true);
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Sneak is held on the pad but not on the player, so the server receives the pickup
            // request yet refuses it, which the captured log proves.
            pad.setButtonPressed(ButtonBindings.SNEAK.getButton(), true);
            press(pad, USE, true);
            world.tick(2);
        } finally {
            System.setErr(original);
            CommonConfig.DEBUG_LOGS.set(false);
        }
        assertTrue(WrenchInvertState.isInverted(world.level, LEVER, world.level.getBlockState(LEVER)), "not toggled back");
        assertTrue(log.toString().contains("SERVER wrench pickup ignored: player is not sneaking"),
                "the pickup request reached the server, which wants the player itself sneaking");
        assertFalse(world.level.getBlockState(LEVER).isAir());
        press(pad, USE, false);
        pad.setButtonPressed(ButtonBindings.SNEAK.getButton(), false);

        // Now the player entity itself sneaks, so the same Use press picks the lever up; tickUntil
        // waits for the block to turn to air.
        world.mc.player.setShiftKeyDown(true);
        press(pad, USE, true);
        world.tickUntil(() -> world.level.getBlockState(LEVER).isAir(), "player's shift + wrench picks the lever up");
        assertFalse(LeverDragClient.isActive());
    }

    // Simulated throttle lever

    private void placeThrottle(BlockPos pos, boolean inverted) {
        world.place(pos, Simulated.THROTTLE_LEVER.defaultBlockState().setValue(ThrottleLeverBlock.INVERTED, inverted));
        world.lookAt(pos, Direction.UP);
    }

    private int serverThrottle(BlockPos pos) {
        // The state stored on the server block entity, which for an inverted lever is 15 minus the
        // shown signal.
        return ((ThrottleLeverBlockEntity) world.level.getBlockEntity(pos)).getState();
    }

    /** The scroll as the woven MouseHandler.onScroll hands it to the mixin; true when cancelled. */
    private static boolean scroll(double vertical) throws Exception {
        // Looks up the private HEAD handler by name with the onScroll parameters: window handle,
        // horizontal and vertical amounts, and the callback info.
        Method handler = MouseHandlerMixin.class.getDeclaredMethod("analogleverdrag$useMouseWheelForLeverDrag",
                long.class, double.class, double.class, CallbackInfo.class);
        handler.setAccessible(true);
        // Cancellable, so the handler can stop the hotbar scroll; being cancelled is the result
        // this helper reports.
        CallbackInfo ci = new CallbackInfo("onScroll", true);
        handler.invoke(new MouseHandlerMixin() {
        }, 0L, 0.0D, vertical, ci);
        return ci.isCancelled();
    }

    @Test
    void wheelAndSignalKeysStepTheHeldThrottleLeverThroughItsManagerAndPacket() throws Exception {
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        BlockPos pos = new BlockPos(-1, 64, 0);
        placeThrottle(pos, false);
        // Opens the hold on the client; the freshly placed, non-inverted lever starts at signal 0.
        THROTTLE.startHold(world.mc.level, world.mc.player, pos);
        assertTrue(scroll(1.0D), "the hotbar does not scroll");
        // The signal moves by the scroll amount: 0 + 1 + 3 - 1 = 3, and value is signal / 15, so 3
        // / 15 = 0.2.
        scroll(3.0D);
        scroll(-1.0D);
        assertEquals(3, THROTTLE.signal);
        assertEquals(0.2F, THROTTLE.value, 1.0E-6F);
        world.tick(2);
        assertEquals(3, serverThrottle(pos));

        // Holding keypad plus: one step to 4 on press, then 10 ticks give one repeat to 5 after
        // the 8-tick delay, and 6 more ticks give two repeats at 3 ticks each, reaching 7.
        TestWorld.xdotool("keydown", "KP_Add");
        world.tickUntil(() -> THROTTLE.signal == 4, "one step on press");
        world.tick(10);
        assertEquals(5, THROTTLE.signal, "repeat starts after 8 ticks");
        world.tick(6);
        assertEquals(7, THROTTLE.signal, "then every 3 ticks");
        TestWorld.xdotool("keyup", "KP_Add");
        TestWorld.xdotool("keydown", "KP_Subtract");
        world.tickUntil(() -> THROTTLE.signal == 6, "decrease steps down");
        TestWorld.xdotool("keyup", "KP_Subtract");
        // Three idle ticks after the key is up must leave the signal at 6, showing the repeat
        // stopped, and the server stores the same 6.
        world.tick(3);
        assertEquals(6, THROTTLE.signal);
        assertEquals(6, serverThrottle(pos));
    }

    @Test
    void wheelNeedsWheelControlAndAHoldOrHeldUseAndAnInvertedLeverStoresTheMirror() throws Exception {
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        BlockPos pos = new BlockPos(-1, 64, 1);
        placeThrottle(pos, true);
        assertFalse(scroll(1.0D), "no hold and Use not held");

        THROTTLE.startHold(world.mc.level, world.mc.player, pos);
        // startHold reads the stored value and mirrors it, because this lever is inverted.
        assertEquals(15, THROTTLE.signal, "stored 0 reads as 15 when inverted");
        // Traced: stored 0 reads as 15, scrolls of -1 and -3 give 11, and the server stores 15 -
        // 11 = 4.
        scroll(-1.0D);
        scroll(-3.0D);
        assertEquals(11, THROTTLE.signal);
        world.tick(2);
        assertEquals(4, serverThrottle(pos), "inverted lever stores 15 - signal");

        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(false);
        assertFalse(scroll(1.0D), "wheel control off");
        assertEquals(11, THROTTLE.signal);

        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        // With no hold open, holding the real right button on the lever must be enough; tickUntil
        // waits until GLFW reports it pressed.
        THROTTLE.release();
        world.pointer(400, 300);
        TestWorld.xdotool("mousedown", "3");
        world.tickUntil(() -> GLFW.glfwGetMouseButton(world.mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS, "Use held");
        assertTrue(scroll(1.0D), "Use held on the throttle lever");
        world.tick(2);
        // The scroll starts from stored 4, read as 11, adds 1 to reach 12, and the server stores
        // 15 - 12 = 3.
        assertEquals(3, serverThrottle(pos));
    }

    @Test
    void toggleModeUseClickOpensTheThrottleHoldAndASecondClickReleasesIt() {
        ClientConfig.TOGGLE_INTERACTION.set(true);
        BlockPos pos = new BlockPos(-1, 64, -1);
        placeThrottle(pos, false);
        // In toggle mode the release of the first click must not end the hold, while a second
        // click must end it.
        world.clickUse();
        world.tickUntil(THROTTLE::isActive, "click opens the hold");
        world.tick(5);
        assertTrue(THROTTLE.isBlockActive(pos), "the release of that click keeps it open");
        assertFalse(LeverDragClient.isActive());
        world.clickUse();
        world.tickUntil(() -> !THROTTLE.isActive(), "second click releases it");
    }

    /** A call of the woven method: the mixin's HEAD handler, and the original body unless it cancelled. */
    private static Object woven(String name, Object... args) throws Exception {
        CallbackInfoReturnable<Object> cir = new CallbackInfoReturnable<>(name, true);
        // The returnable callback is appended as the last argument, the place a HEAD handler of a
        // returning method takes it.
        Object[] withCir = java.util.Arrays.copyOf(args, args.length + 1);
        withCir[args.length] = cir;
        Method handler = name.equals("onMouseMove")
                ? SimulatedThrottleMouseMoveMixin.class.getDeclaredMethod("analogleverdrag$suppressThrottleMouseMove",
                        double.class, double.class, CallbackInfoReturnable.class)
                : SimulatedThrottleMouseMoveMixin.class.getDeclaredMethod("analogleverdrag$keepThrottleOpenOnUseRelease",
                        int.class, int.class, KeyMapping.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        handler.invoke(new SimulatedThrottleMouseMoveMixin() {
        }, withCir);
        // A cancelled call returns what the handler set; otherwise the throttle manager's own
        // method runs with the same arguments, as the woven body would.
        if (cir.isCancelled()) {
            return cir.getReturnValue();
        }
        return name.equals("onMouseMove")
                ? THROTTLE.onMouseMove((Double) args[0], (Double) args[1])
                : THROTTLE.onUse((Integer) args[0], (Integer) args[1], (KeyMapping) args[2]);
    }

    @Test
    void mixinKeepsTheThrottleOpenOnUseReleaseAndSwallowsMovesOnlyInItsModes() throws Exception {
        KeyMapping use = world.mc.options.keyUse;
        int button = GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        BlockPos pos = new BlockPos(-1, 64, 0);
        placeThrottle(pos, false);
        THROTTLE.startHold(world.mc.level, world.mc.player, pos);

        // Wheel control off: the move with dy -60 reaches the manager and lifts the signal from 0
        // to 8.
        woven("onMouseMove", 0.0D, -60.0D);
        assertEquals(8, THROTTLE.signal, "wheel control off: the move reaches the throttle");
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        // Wheel control on: the handler cancels with Result(true), so the throttle sees nothing
        // and the signal stays 8.
        assertEquals(new InteractCallback.Result(true), woven("onMouseMove", 0.0D, -60.0D));
        assertEquals(8, THROTTLE.signal, "wheel control on: the move is swallowed");

        ClientConfig.TOGGLE_INTERACTION.set(true);
        // In toggle mode a press passes but the release is swallowed, which keeps the hold open;
        // back in hold mode the release passes through and ends the hold.
        assertEquals(new InteractCallback.Result(false), woven("onUse", button, InputConstants.PRESS, use), "a press passes");
        assertEquals(new InteractCallback.Result(true), woven("onUse", button, InputConstants.RELEASE, use));
        assertTrue(THROTTLE.isActive(), "toggle mode: the release keeps it open");
        ClientConfig.TOGGLE_INTERACTION.set(false);
        woven("onUse", button, InputConstants.RELEASE, use);
        assertFalse(THROTTLE.isActive(), "hold mode: the release ends the hold");

        ClientConfig.TOGGLE_INTERACTION.set(true);
        // With no hold open neither handler cancels, so each call returns the manager's own
        // Result(false).
        assertEquals(new InteractCallback.Result(false), woven("onMouseMove", 0.0D, -60.0D), "no hold: not swallowed");
        assertEquals(new InteractCallback.Result(false), woven("onUse", button, InputConstants.RELEASE, use), "no hold: not kept");
    }
}
