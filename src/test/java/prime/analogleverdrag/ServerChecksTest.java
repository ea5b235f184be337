/*
 * Sends set-signal and drag-state packets straight to the server, without the client's drag, to
 * check what the server accepts. A set-signal request is clamped to 0 to 15. It is refused when
 * the player is out of reach, the target is not a supported lever, the position is not loaded, or
 * the lever type is turned off in the common config. A drag-state packet opens or closes a
 * server-side session, and opening one sends the server's value back to the client, replacing the
 * value the drag began with.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.DragSessionTracker;
import prime.analogleverdrag.network.ServerboundLeverDragState;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.util.LeverAccess;

/** The server checks every set-signal and drag-state request it gets from the client. */
class ServerChecksTest {
    private final TestWorld world = TestWorld.open();

    /**
     * Waits two ticks so the server has handled the packet and any reply has reached the client.
     */
    private void send(ServerboundSetLeverSignal packet) {
        PacketDistributor.sendToServer(packet);
        world.tick(2);
    }

    @Test
    void setSignalIsClampedAndWrittenWhereTheLeverIs() {
        // 99 is clamped down to 15.
        send(new ServerboundSetLeverSignal(TestWorld.LEVER, 99));
        assertEquals(15, world.serverSignal(TestWorld.LEVER));
        assertEquals(15, world.clientSignal(TestWorld.LEVER), "the block update reaches the client");
        // -4 is clamped up to 0.
        send(new ServerboundSetLeverSignal(TestWorld.LEVER, -4));
        assertEquals(0, world.serverSignal(TestWorld.LEVER));
    }

    @Test
    void setSignalIsRefusedFromAfarUnloadedUnsupportedOrDisabled() {
        // Moves the player out of reach before the request; the tick makes sure the server knows
        // the new position.
        world.mc.player.setPos(0.5D, 64.0D, -4.0D);
        world.tick();
        send(new ServerboundSetLeverSignal(TestWorld.LEVER, 9));
        assertEquals(0, world.serverSignal(TestWorld.LEVER), "4.5 blocks away");
        world.mc.player.setPos(0.5D, 64.0D, -1.5D);
        world.tick();

        send(new ServerboundSetLeverSignal(TestWorld.NEIGHBOUR, 9));
        // The neighbour is not a lever, so its state stays the block's default.
        assertEquals(world.level.getBlockState(TestWorld.NEIGHBOUR).getBlock().defaultBlockState(), world.level.getBlockState(TestWorld.NEIGHBOUR));

        // A lever at the top of the world, the player just below it: the position above is not loaded.
        BlockPos top = new BlockPos(0, 319, 0);
        world.level.setBlock(top, Create.ANALOG_LEVER.defaultBlockState(), Block.UPDATE_ALL);
        world.mc.player.setPos(0.5D, 317.0D, 0.5D);
        world.tick();
        // A request for the unloaded position is dropped, and the assertion after it confirms the
        // position really is unloaded.
        send(new ServerboundSetLeverSignal(top.above(), 9));
        assertFalse(world.level.isLoaded(top.above()));
        send(new ServerboundSetLeverSignal(top, 9));
        assertEquals(9, world.serverSignal(top), "in reach and loaded");

        // With the lever type off on the server, the request is refused and the value set just
        // before stays at 9.
        CommonConfig.ENABLE_CREATE_ANALOG_LEVER.set(false);
        send(new ServerboundSetLeverSignal(top, 3));
        assertEquals(9, LeverAccess.getSignal(world.level.getBlockEntity(top)), "switched off on the server");
    }

    @Test
    void dragStateOpensASessionAndAnswersWithTheServersValues() {
        // The server's lever is set to 7 first, so the client's stale value 2 differs from it.
        send(new ServerboundSetLeverSignal(TestWorld.LEVER, 7));
        // The client starts from a stale value; the server's answer replaces it.
        LeverDragClient.start(TestWorld.LEVER, 2, "test");
        // Until the server answers, the client keeps the value it was started with.
        assertEquals(2, LeverDragClient.getSignal());
        world.tick(2);
        // The drag started above sent the opening drag-state packet, which opened this session.
        assertTrue(DragSessionTracker.isActive(world.serverPlayer, TestWorld.LEVER));
        assertEquals(7, LeverDragClient.getSignal());

        // The false flag closes the session that the drag opened.
        PacketDistributor.sendToServer(new ServerboundLeverDragState(TestWorld.LEVER, false));
        world.tick(2);
        assertFalse(DragSessionTracker.isActive(world.serverPlayer, TestWorld.LEVER));
    }
}
