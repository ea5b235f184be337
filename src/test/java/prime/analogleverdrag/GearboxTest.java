/*
 * Drives a Compact Gearbox through the lever drag and checks which gear ends up in the client's
 * signal and in the server's block state. Each test places a gearbox at its own position and opens
 * a drag on it at sensitivity 1.0. It then chooses a gear in one of three ways: pointer moves,
 * keypad presses sent through xdotool, or a mixin hook invoked by reflection. The signal and the
 * block's GEAR value are compared directly; the tests read 1 as neutral, 0 as reverse and 2 as the
 * first gear. The last test routes reads and writes through a gearbox controller to the gearbox
 * one block below it.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import com.compactgearbox.CompactGearbox;
import com.compactgearbox.content.GearboxBlock;
import com.compactgearbox.content.GearboxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.mixin.KeyboardHandlerMixin;
import prime.analogleverdrag.util.LeverAccess;

/**
 * Compact Gearbox gears chosen by the mouse gates, the direct gear keys and a controller. The
 * mod remembers a gear per position for the whole session, so each test uses its own positions.
 */
class GearboxTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test opens its
     * own world handle.
     */
    private final TestWorld world = TestWorld.open();

    @AfterEach
    void releaseInput() {
        // Lifts KP_3 even when a test fails while holding it, so the held key cannot carry into
        // the next test.
        TestWorld.xdotool("keyup", "KP_3");
    }

    private void openOnGearbox(BlockPos pos) {
        // Set before the drag opens, so the pointer distances below map to gear zones at
        // sensitivity 1.0.
        ClientConfig.COMPACT_GEARBOX_SENSITIVITY.set(1.0D);
        world.place(pos, CompactGearbox.SEQUENTIAL_GEARBOX.defaultBlockState());
        world.lookAt(pos, Direction.UP);
        world.startToggleDrag();
        // Precondition for every gate test: pointer moves are measured from neutral.
        assertEquals(1, LeverDragClient.getSignal(), "starts in neutral");
    }

    /** Moves the pointer from the centre by (dx, dy) per step, one step a tick. */
    private void move(int steps, int dx, int dy) {
        // For steps 3, dx -20 and dy -20, the pointer visits (380, 280), (360, 260) and (340,
        // 240), ending 60 pixels up and to the left of the centre.
        for (int step = 1; step <= steps; step++) {
            world.pointer(400 + step * dx, 300 + step * dy);
        }
        // Two ticks let the client send the chosen gear and the server apply it before anything is
        // asserted.
        world.tick(2);
    }

    private int serverGear(BlockPos pos) {
        // Reads the server's block state, not the client's, so it proves the packet was applied.
        return world.level.getBlockState(pos).getValue(GearboxBlock.GEAR);
    }

    @Test
    void quickGateSelectsTheGearOfTheDiagonalZoneAndTheGearIsRememberedForTheNextDrag() {
        BlockPos pos = new BlockPos(-1, 64, 1);
        // With the manual gate off, the quick gate is used, which picks a gear from the diagonal
        // zone the pointer is in.
        ClientConfig.COMPACT_GEARBOX_MANUAL_GATE.set(false);
        openOnGearbox(pos);
        move(3, -20, -20);
        assertEquals(2, LeverDragClient.getSignal(), "up-left is the first gear");
        assertEquals(2, serverGear(pos));
        GearboxBlockEntity gearbox = (GearboxBlockEntity) world.level.getBlockEntity(pos);
        // The gear change is recorded as made while detached, and the gearbox has its kinetics
        // attached again afterwards.
        assertTrue(gearbox.wasLastGearChangeDetached() && gearbox.isKineticsAttached(), "shifted while detached");

        // In toggle mode a second Use click closes the drag.
        world.clickUse();
        world.tickUntil(() -> !LeverDragClient.isActive(), "closed");
        // Starts a drag with signal 5, which differs from the remembered gear 2.
        LeverDragClient.start(pos, 5, "test");
        assertEquals(2, LeverDragClient.getSignal(), "the remembered gear wins over the block's");
        // Stops the drag the test started by hand.
        LeverDragClient.stop("test");
    }

    @Test
    void steppedManualGateCommitsAGearAfterAClearPushFromNeutral() {
        BlockPos pos = new BlockPos(-2, 64, 1);
        // Turns off the smooth manual gate, so the stepped gate is used.
        ClientConfig.COMPACT_GEARBOX_SMOOTH_MANUAL_GATE.set(false);
        openOnGearbox(pos);
        // Three pushes of 20 pixels end at (400, 240), 60 pixels above the centre, and this is not
        // yet enough to leave neutral.
        move(3, 0, -20);
        assertEquals(1, LeverDragClient.getSignal(), "three small pushes stay in neutral");
        // A fourth 20-pixel push, to 80 pixels above the centre, commits the gear.
        world.pointer(400, 220);
        world.tick(2);
        assertEquals(4, serverGear(pos), "the fourth commits the middle lane's upper gear");
    }

    @Test
    void smoothManualGateTravelsTheSlotIntoAGear() {
        BlockPos pos = new BlockPos(1, 64, 1);
        openOnGearbox(pos);
        // Fourteen steps of 10 pixels move the pointer 140 pixels straight up, to (400, 160),
        // which carries the slot into gear 4.
        move(14, 0, -10);
        assertEquals(4, LeverDragClient.getSignal());
        assertEquals(4, serverGear(pos));
    }

    @Test
    void directGearKeysSelectAGearThroughTheKeyEventAndTheKeyboardHook() throws Exception {
        BlockPos pos = new BlockPos(-1, 64, -1);
        openOnGearbox(pos);
        // Sends a real key press through xdotool, so the full key-event path is used.
        TestWorld.xdotool("keydown", "KP_3");
        world.tickUntil(() -> LeverDragClient.getSignal() == 4, "gear key 3 is the fourth gear");
        TestWorld.xdotool("keyup", "KP_3");

        // Calls the keyboard mixin handler directly by reflection on an empty anonymous subclass,
        // which checks the cancel result without needing real vanilla key handling.
        Method keyPress = KeyboardHandlerMixin.class.getDeclaredMethod("analogleverdrag$compactGearboxDirectKeys",
                long.class, int.class, int.class, int.class, int.class, CallbackInfo.class);
        keyPress.setAccessible(true);
        // The second argument makes the callback cancellable; otherwise cancelling it would throw
        // instead of being recorded.
        CallbackInfo ci = new CallbackInfo("keyPress", true);
        // The arguments are window 0, the keypad-0 key, scancode 0, a press action and no
        // modifiers.
        keyPress.invoke(new KeyboardHandlerMixin() {
        }, 0L, GLFW.GLFW_KEY_KP_0, 0, GLFW.GLFW_PRESS, 0, ci);
        assertTrue(ci.isCancelled(), "a consumed gear key stops vanilla");
        world.tick(2);
        // Keypad 0 selects gear 0, which is reverse.
        assertEquals(0, serverGear(pos), "reverse");
    }

    @Test
    void theClientShowsALocalGearChangeOnTheGearboxItself() {
        BlockPos pos = new BlockPos(2, 64, -1);
        world.place(pos, CompactGearbox.SEQUENTIAL_GEARBOX.defaultBlockState());
        // Changes only the client level's view of the gearbox to signal 4, with no packet to the
        // server.
        LeverAccess.setClientVisualSignal(world.mc.level, pos, world.mc.level.getBlockState(pos), world.mc.level.getBlockEntity(pos), 4);
        assertEquals(4, world.mc.level.getBlockState(pos).getValue(GearboxBlock.GEAR));
    }

    @Test
    void aControllerForwardsReadsAndWritesToTheGearboxBelowAndRefusesWithoutOne() {
        BlockPos controller = new BlockPos(2, 65, 0);
        // The gearbox under the controller starts in gear 3, so a read through the controller can
        // be told apart from neutral.
        world.place(controller.below(), CompactGearbox.COMPACT_GEARBOX.defaultBlockState().setValue(GearboxBlock.GEAR, 3));
        world.place(controller, CompactGearbox.GEARBOX_CONTROLLER.defaultBlockState());
        BlockState controllerState = world.level.getBlockState(controller);
        // The read through the controller is passed no block entity and still returns the
        // gearbox's gear.
        assertEquals(3, LeverAccess.getSignal(world.level, controller, controllerState, null));
        world.lookAt(controller, Direction.UP);
        world.startToggleDrag();
        assertEquals(3, LeverDragClient.getSignal());
        // KP_3 is left held here; the after-each hook releases it.
        TestWorld.xdotool("keydown", "KP_3");
        world.tickUntil(() -> LeverDragClient.getSignal() == 4, "gear key");
        world.tick(2);
        // The write lands on the gearbox one block below the controller.
        assertEquals(4, world.level.getBlockState(controller.below()).getValue(GearboxBlock.GEAR));

        BlockPos lone = new BlockPos(-2, 64, -1);
        world.place(lone, CompactGearbox.GEARBOX_CONTROLLER.defaultBlockState());
        // A controller with no gearbox under it rejects the write, and setSignal returns false.
        assertFalse(LeverAccess.setSignal(null, world.level.getBlockState(lone), world.level, lone, 4));
        assertEquals(1, LeverAccess.getSignal(world.level, lone, world.level.getBlockState(lone), null), "reads neutral");
    }
}
