package example;

import java.io.IOException;
import java.util.UUID;

import com.simibubi.create.Create;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import prime.analogleverdrag.util.LeverAccess;

/**
 * Starts the mod as the host would, opens a small singleplayer world with a Create analog lever and
 * a stone block beside it, and plays one drag with real input: Use held on the lever, the pointer
 * moved up, Use released. Needs a display (Xvfb) and xdotool.
 */
public final class ExampleRun {
    /**
     * The lever sits on the floor at y 64; the stone one block east at x 1 lets the output be read
     * from a neighbour.
     */
    public static final BlockPos LEVER = new BlockPos(0, 64, 0);
    public static final BlockPos NEIGHBOUR = new BlockPos(1, 64, 0);

    private ExampleRun() {
    }

    /**
     * A new world: the lever on the floor, stone east of it, and the player two blocks south of it
     * looking down at its top.
     */
    public static IntegratedServer openWorld() {
        Host.startMod();
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = new IntegratedServer(minecraft);
        ServerLevel level = server.overworld();
        level.setBlock(LEVER, Create.ANALOG_LEVER.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(NEIGHBOUR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = server.placeNewPlayer(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        // Yaw 0 faces +Z, toward the lever at z 0, and pitch 45 tilts the view down onto its top.
        player.moveTo(0.5D, 64.0D, -1.5D, 0.0F, 45.0F);
        minecraft.joinSingleplayer(server, player);
        // The target is set directly, so the first Use goes to the lever's top face without
        // waiting for a pick.
        minecraft.hitResult = new BlockHitResult(new Vec3(0.5D, 64.1D, 0.4D), Direction.UP, LEVER, false);
        return server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        IntegratedServer server = openWorld();
        Minecraft minecraft = Minecraft.getInstance();
        ServerLevel level = server.overworld();
        report("before", level);

        // The pointer starts from a known spot, so the upward steps below are measured from y 300.
        xdotool("mousemove", "400", "300");
        run(minecraft, 5);
        xdotool("mousedown", "3");
        run(minecraft, 5);
        // Upward pointer motion raises the signal of a floor-mounted lever.
        for (int step = 1; step <= 5; step++) {
            // Each step moves the pointer 20 px up: y is 280, 260, 240, 220 and then 200, which is
            // 100 px in all.
            xdotool("mousemove", "400", Integer.toString(300 - step * 20));
            // Two ticks pass between moves, so each position is handled before the next one
            // arrives.
            run(minecraft, 2);
        }
        xdotool("mouseup", "3");
        run(minecraft, 5);

        report("after", level);
        // Exits explicitly, since nothing here stops the server or the client.
        System.exit(0);
    }

    private static void report(String when, ServerLevel level) {
        int leverSignal = LeverAccess.getSignal(level, LEVER, level.getBlockState(LEVER), level.getBlockEntity(LEVER));
        System.out.println(when + ": lever signal on the server = " + leverSignal
                + ", redstone signal the stone beside it reads = " + level.getBestNeighborSignal(NEIGHBOUR));
    }

    /** Ticks and frames at the game's pace, so input events arrive between them. */
    private static void run(Minecraft minecraft, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            // 50 ms is one tick at 20 ticks a second.
            Thread.sleep(50L);
            minecraft.tick();
            minecraft.renderFrame();
        }
    }

    public static void xdotool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        // Waits for xdotool, so its input has been sent before the next tick runs.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
