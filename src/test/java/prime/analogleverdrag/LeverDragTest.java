/*
 * Exercises the Create analog lever drag at TestWorld.LEVER with real input from xdotool, where
 * button 3 is the right mouse button, used here as Use. The tests cover hold mode, toggle mode,
 * ending the drag by leaving reach or opening a screen, wheel control, key repeat timing and
 * camera locking. Most tests finish by comparing the client's chosen signal with the server's
 * lever value or the redstone the neighbour receives. Config values are changed in the tests
 * themselves, and the after-each hook releases every button and key they press.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import prime.analogleverdrag.client.ClientConfigScreen;
import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.mixin.MouseHandlerMixin;

/** Dragging the Create analog lever with real mouse and key input. */
class LeverDragTest {
    /**
     * JUnit's default per-method lifecycle gives each test a fresh instance and so its own world
     * handle.
     */
    private final TestWorld world = TestWorld.open();

    @AfterEach
    void releaseInput() {
        // Releases the mouse button and both signal keys even if a test fails while holding them.
        TestWorld.xdotool("mouseup", "3");
        TestWorld.xdotool("keyup", "KP_Add", "KP_Subtract");
    }

    @Test
    void holdModeDragWritesTheChosenSignalToTheServerLeverAndReleaseEndsIt() {
        // Centres the pointer before the press, so motion during the drag is measured from (400,
        // 300).
        world.pointer(400, 300);
        TestWorld.xdotool("mousedown", "3");
        world.tickUntil(LeverDragClient::isActive, "drag opened by holding Use");
        // Five steps of 20 pixels move the pointer 100 pixels up, to (400, 200), which the
        // assertion below expects to give signal 5.
        for (int step = 1; step <= 5; step++) {
            world.pointer(400, 300 - step * 20);
        }
        // A few ticks pass while the button is still held, to show that motion alone does not end
        // a hold-mode drag.
        world.tick(3);
        assertTrue(LeverDragClient.isActive(), "still held");

        TestWorld.xdotool("mouseup", "3");
        world.tickUntil(() -> !LeverDragClient.isActive(), "release ends the drag");
        // Two more ticks let the final signal reach the server before it is read.
        world.tick(2);
        int chosen = LeverDragClient.getSignal();
        assertEquals(5, chosen);
        assertEquals(chosen, world.serverSignal(TestWorld.LEVER));
        // The redstone the neighbour receives must equal the chosen signal, not only the lever's
        // stored value.
        assertEquals(chosen, world.level.getBestNeighborSignal(TestWorld.NEIGHBOUR));
    }

    @Test
    void toggleModeKeepsDraggingAfterReleaseUntilTheSecondClick() {
        world.startToggleDrag();
        // The button is already released by this point, and five ticks pass without the drag
        // ending.
        world.tick(5);
        assertTrue(LeverDragClient.isActive(), "toggle drag survives the release");
        // Moving the pointer 100 pixels up raises the signal above 0, which the later assertion
        // relies on.
        world.pointer(400, 200);
        world.tick(2);

        TestWorld.xdotool("click", "3");
        world.tickUntil(() -> !LeverDragClient.isActive(), "second click closes");
        world.tick(2);
        assertTrue(world.serverSignal(TestWorld.LEVER) > 0);
        assertEquals(LeverDragClient.getSignal(), world.serverSignal(TestWorld.LEVER));
    }

    @Test
    void dragEndsWhenThePlayerWalksAwayOrAScreenOpens() {
        world.startToggleDrag();
        // Moving the player to z = -5 puts it more than 4 blocks from the lever, so the next tick
        // ends the drag.
        world.mc.player.setPos(0.5D, 64.0D, -5.0D);
        world.tick();
        assertFalse(LeverDragClient.isActive(), "more than 4 blocks away");

        world.mc.player.setPos(0.5D, 64.0D, -1.5D);
        world.tick(6);
        TestWorld.xdotool("click", "3");
        world.tickUntil(LeverDragClient::isActive, "drag reopened");
        // Opening any screen, here the mod's own config screen, ends the drag on the next tick.
        world.mc.setScreen(new ClientConfigScreen(null));
        world.tick();
        assertFalse(LeverDragClient.isActive(), "a screen opened");
    }

    @Test
    void wheelStepsTheSignalWhenWheelControlIsOn() throws Exception {
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        world.startToggleDrag();
        // The scroll hook is invoked by reflection on an empty anonymous subclass, so wheel deltas
        // can be fed without a real scroll.
        Method onScroll = MouseHandlerMixin.class.getDeclaredMethod("analogleverdrag$useMouseWheelForLeverDrag",
                long.class, double.class, double.class, CallbackInfo.class);
        onScroll.setAccessible(true);
        MouseHandlerMixin woven = new MouseHandlerMixin() {
        };
        // The callback is cancellable, so cancel() is recorded rather than thrown.
        CallbackInfo ci = new CallbackInfo("onScroll", true);
        // The three vertical deltas +1, +3 and -1 step the signal 0 to 1, then 4, then 3.
        onScroll.invoke(woven, 0L, 0.0D, 1.0D, ci);
        onScroll.invoke(woven, 0L, 0.0D, 3.0D, ci);
        onScroll.invoke(woven, 0L, 0.0D, -1.0D, ci);
        assertTrue(ci.isCancelled(), "the hotbar does not scroll");
        world.tick(2);
        // The server ends at 3, the net of the three wheel steps.
        assertEquals(3, world.serverSignal(TestWorld.LEVER));

        // Mouse motion no longer moves the lever in wheel mode.
        world.pointer(400, 100);
        world.tick(2);
        assertEquals(3, LeverDragClient.getSignal());
    }

    @Test
    void signalKeysStepOnceThenRepeatWhileHeld() {
        world.startToggleDrag();
        TestWorld.xdotool("keydown", "KP_Add");
        // The first step comes on the press itself, taking the signal from 0 to 1.
        world.tickUntil(() -> LeverDragClient.getSignal() == 1, "first step on press");
        world.tick(10);
        // With the press at tick 0, repeats come at ticks 8, 11, 14 and so on, so 10 ticks later
        // only one repeat has come and the signal is 2.
        assertEquals(2, LeverDragClient.getSignal(), "repeat starts after 8 ticks");
        world.tick(6);
        // By tick 16 the repeats at 11 and 14 have also come, giving 4.
        assertEquals(4, LeverDragClient.getSignal(), "then every 3 ticks");
        TestWorld.xdotool("keyup", "KP_Add");
        world.tick(3);
        // After release no more steps come.
        assertEquals(4, LeverDragClient.getSignal());
        assertEquals(4, world.serverSignal(TestWorld.LEVER));

        // With the signal keybinds turned off, the held KP_Subtract below must leave the signal at
        // 4.
        ClientConfig.ENABLE_SIGNAL_KEYBINDS.set(false);
        TestWorld.xdotool("keydown", "KP_Subtract");
        world.tick(5);
        assertEquals(4, LeverDragClient.getSignal(), "keys are off");
    }

    @Test
    void lockedCameraHoldsTheViewAndUnlockedCameraTurnsUnlessTheServerForbidsIt() {
        world.startToggleDrag();
        float yaw = world.mc.player.getYRot();
        float pitch = world.mc.player.getXRot();
        // The camera is locked by default, so a 200-pixel move to the right must leave both yaw
        // and pitch unchanged.
        world.pointer(600, 250);
        world.tick(2);
        assertEquals(yaw, world.mc.player.getYRot());
        assertEquals(pitch, world.mc.player.getXRot());
        TestWorld.xdotool("click", "3");
        world.tickUntil(() -> !LeverDragClient.isActive(), "closed");

        ClientConfig.UNLOCK_CAMERA.set(true);
        TestWorld.xdotool("click", "3");
        world.tickUntil(LeverDragClient::isActive, "reopened");
        world.tick(2);
        // Remembers the signal, to show that free look does not change it.
        int signal = LeverDragClient.getSignal();
        // The first motion after a drag starts is dropped, as the host drops it.
        world.pointer(350, 250);
        // This second motion is the one that turns the camera, since the first one after the drag
        // starts is dropped.
        world.pointer(300, 250);
        world.tick(2);
        assertTrue(world.mc.player.getYRot() != yaw, "unlocked camera turns");
        assertEquals(signal, LeverDragClient.getSignal(), "free look does not move the lever");
        TestWorld.xdotool("click", "3");
        world.tickUntil(() -> !LeverDragClient.isActive(), "closed again");

        // The common config overrides the client's UNLOCK_CAMERA, which is still true at this
        // point.
        CommonConfig.ALLOW_UNLOCK_CAMERA.set(false);
        TestWorld.xdotool("click", "3");
        world.tickUntil(LeverDragClient::isActive, "reopened again");
        world.tick(2);
        // Yaw is read again here because the free-look turn above changed it.
        yaw = world.mc.player.getYRot();
        world.pointer(450, 250);
        world.pointer(500, 250);
        world.tick(2);
        assertEquals(yaw, world.mc.player.getYRot(), "the server's sync forbids free look");
    }
}
