/*
 * Drives real Use presses through xdotool against the example world and checks when a drag on the
 * lever opens. Each test gets a fresh world with default config, flips config values between
 * presses, and reads the client drag state, the server's session tracker or captured standard
 * error. pressOpensDrag is the shared step: it presses, samples the drag state, releases and waits
 * for the drag to close, so that calls can follow one another within a single test.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.DragSessionTracker;

/** Per-block server and client toggles, debug logs, and vanilla's right-click delay. */
class TogglesAndLogsTest {
    /**
     * JUnit builds a new instance for each test method, so each test opens its own world with
     * every config value reset.
     */
    private final TestWorld world = TestWorld.open();

    /**
     * Releases the right button even when an assertion fails between mousedown and mouseup, so a
     * held button never carries over into the next test.
     */
    @AfterEach
    void releaseInput() {
        TestWorld.xdotool("mouseup", "3");
    }

    /** Presses Use on the lever and reports whether a drag opened. */
    private boolean pressOpensDrag() {
        world.pointer(400, 300);
        TestWorld.xdotool("mousedown", "3");
        // The pause lets the real press reach the window before the ticks that read it.
        TestWorld.sleep(30L);
        world.tick(3);
        boolean opened = LeverDragClient.isActive();
        TestWorld.xdotool("mouseup", "3");
        // The drag must be closed before the next press, or that press would land in the
        // still-open drag.
        world.tickUntil(() -> !LeverDragClient.isActive(), "released");
        // The extra ticks let any right-click delay from this press run out, so the next press is
        // not queued behind it.
        world.tick(6);
        return opened;
    }

    @Test
    void aBlockSwitchedOffOnTheServerOrTheClientIsLeftToVanilla() {
        CommonConfig.ENABLE_CREATE_ANALOG_LEVER.set(false);
        // Cleared first, so the later check proves that this press made the arm swing.
        world.mc.player.swinging = false;
        assertFalse(pressOpensDrag(), "server toggle off");
        assertTrue(world.mc.player.swinging, "vanilla used the block");

        CommonConfig.ENABLE_CREATE_ANALOG_LEVER.set(true);
        ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.set(false);
        assertFalse(pressOpensDrag(), "client toggle off");

        ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.set(true);
        assertTrue(pressOpensDrag(), "both on");
    }

    @Test
    void debugLinesAppearOnlyWithDebugLogsOn() {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // With autoflush on, each line lands in captured as it is written; captured keeps
        // everything, so the second check also sees the first press's output.
        System.setErr(new PrintStream(captured, true));
        try {
            pressOpensDrag();
            assertFalse(captured.toString().contains("[ALD-DEBUG]"), "off by default");
            CommonConfig.DEBUG_LOGS.set(true);
            pressOpensDrag();
            assertTrue(captured.toString().contains("[ALD-DEBUG] DRAG START"));
        } finally {
            // Restored in finally so later tests print to the real stream even after a failed
            // assertion.
            System.setErr(original);
        }
    }

    @Test
    void aClickDuringVanillasRightClickDelayOpensTheDragAFewTicksLater() {
        // A vanilla use on the stone block starts the right-click delay.
        world.lookAt(TestWorld.NEIGHBOUR, Direction.UP);
        world.pointer(400, 300);
        TestWorld.xdotool("click", "3");
        TestWorld.sleep(30L);
        world.tick();

        // The button goes down on the lever while that delay is still running.
        world.lookAt(TestWorld.LEVER, Direction.UP);
        TestWorld.xdotool("mousedown", "3");
        TestWorld.sleep(30L);
        world.tick();
        assertFalse(LeverDragClient.isActive(), "queued behind the delay");
        // The server learns of the open before the client shows the drag.
        assertTrue(DragSessionTracker.isActive(world.serverPlayer, TestWorld.LEVER), "the queued open told the server");
        world.tickUntil(LeverDragClient::isActive, "opened once the delay ran out");
    }
}
