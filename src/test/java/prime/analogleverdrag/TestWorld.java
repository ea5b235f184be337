package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;

import example.ExampleRun;
import example.Host;
import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

/**
 * Test helper: starts the mod once per JVM in a throwaway game directory, and opens the example's
 * world afresh for each test with every config value at its default.
 */
final class TestWorld {
    /**
     * Must lie inside the box that open() clears of inversion state, or an inversion set there by
     * one test is not cleared before the next.
     */
    static final BlockPos LEVER = ExampleRun.LEVER;
    static final BlockPos NEIGHBOUR = ExampleRun.NEIGHBOUR;
    /**
     * Set once per JVM and never cleared; boot() is synchronized so two callers cannot both start
     * the mod.
     */
    private static boolean booted;

    final Minecraft mc = Minecraft.getInstance();
    final IntegratedServer server;
    final ServerLevel level;
    final ServerPlayer serverPlayer;

    private TestWorld() {
        server = ExampleRun.openWorld();
        level = server.overworld();
        serverPlayer = server.getPlayers().get(0);
    }

    static synchronized void boot() {
        if (booted) {
            return;
        }
        // Set before the work, so if startMod throws, a later call does not try again.
        booted = true;
        Path gameDir = Path.of("target", "test-game");
        // Cleared before the property is set and the mod starts, so each run begins without saves
        // or configs from an earlier run.
        deleteTree(gameDir);
        System.setProperty("fml.gameDir", gameDir.toString());
        Host.startMod();
    }

    /** Leaves any previous world (which ends a drag and resets the mod's input state), then opens a new one. */
    static TestWorld open() {
        boot();
        Minecraft minecraft = Minecraft.getInstance();
        // Any open screen is closed before leaving, and the tick after disconnect lets the client
        // process the leave before configs are reset.
        minecraft.setScreen(null);
        minecraft.disconnect();
        minecraft.tick();
        // Tests change config values (startToggleDrag sets TOGGLE_INTERACTION, for one), so every
        // value goes back to its default here.
        CommonConfig.SPEC.getValues().forEach(TestWorld::reset);
        ClientConfig.SPEC.getValues().forEach(TestWorld::reset);
        TestWorld world = new TestWorld();
        // Only this 9x9x9 box (729 positions) is cleared, on the server level and the client
        // level.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-4, 60, -4), new BlockPos(4, 68, 4))) {
            WrenchInvertState.clear(world.level, pos);
            // Runs after the new world is open, so minecraft.level is the fresh client level
            // rather than the one just left.
            WrenchInvertState.clear(minecraft.level, pos);
        }
        return world;
    }

    /**
     * Generic so the default's type matches the value's set().
     */
    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    /** Places a block on the server; the client has it after the next tick. */
    void place(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
        tick();
    }

    /** Puts the item in the selected hotbar slot on the server, which sends it to the client. */
    void give(Item item) {
        // Null empties the hand.
        serverPlayer.getInventory().setItem(serverPlayer.getInventory().selected, item == null ? ItemStack.EMPTY : new ItemStack(item));
        tick();
    }

    /** A real Use click (press and release) with the pointer on the window. */
    void clickUse() {
        // Button 3 is the right button, i.e. Use; the sleep lets the click reach GLFW before the
        // tick reads it.
        xdotool("mousemove", "400", "300");
        xdotool("click", "3");
        sleep(30L);
        tick();
    }

    /** Opens a toggle-mode drag on what the player looks at. */
    void startToggleDrag() {
        ClientConfig.TOGGLE_INTERACTION.set(true);
        pointer(400, 300);
        xdotool("click", "3");
        tickUntil(LeverDragClient::isActive, "drag opened by a click");
    }

    void lookAt(BlockPos pos, Direction face) {
        mc.hitResult = new BlockHitResult(new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D), face, pos, false);
    }

    /** One client tick (with the server's tick) and one frame. */
    void tick() {
        mc.tick();
        mc.renderFrame();
    }

    void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Ticks until the condition holds; real input reaches GLFW a few milliseconds after xdotool sends it. */
    void tickUntil(BooleanSupplier condition, String what) {
        // At most 200 tries with a 5 ms sleep each, so at least a second passes before the
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(5L);
            tick();
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    int serverSignal(BlockPos pos) {
        return LeverAccess.getSignal(level, pos, level.getBlockState(pos), level.getBlockEntity(pos));
    }

    int clientSignal(BlockPos pos) {
        return LeverAccess.getSignal(mc.level, pos, mc.level.getBlockState(pos), mc.level.getBlockEntity(pos));
    }

    /**
     * An IOException becomes unchecked. An interrupt only restores the flag and returns, as if the
     * command had run.
     */
    static void xdotool(String... args) {
        try {
            ExampleRun.xdotool(args);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** Moves the real pointer, then lets a frame read it. */
    void pointer(int x, int y) {
        xdotool("mousemove", Integer.toString(x), Integer.toString(y));
        sleep(20L);
        tick();
    }

    /**
     * Returns early on interrupt with the flag set again.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before their parent, so each directory is empty when its
            // turn comes; failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
