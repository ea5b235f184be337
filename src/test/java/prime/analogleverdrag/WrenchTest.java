/*
 * Checks the wrench's two actions on the analog lever at LEVER. A plain Use toggles an inversion
 * flag on both server and client, and a Shift Use removes the lever into the player's inventory.
 * The give and clickUse helpers act as the player, while setLever and pickUp send the mod's
 * packets straight to the server and tick twice so the result is there. The inversion is read
 * through WrenchInvertState, the output through the mixin handler called by reflection, and the
 * visuals through CreateAnalogLeverVisualHooks.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import com.compactgearbox.CompactGearbox;
import com.dndecor.DnDecor;
import com.simibubi.create.Create;

import net.mehvahdjukaar.supplementaries.Supplementaries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.mixin.CreateAnalogLeverBlockMixin;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.network.ServerboundSetWrenchInversion;
import prime.analogleverdrag.network.ServerboundWrenchPickup;
import prime.analogleverdrag.util.CreateAnalogLeverVisualHooks;
import prime.analogleverdrag.util.WrenchInvertState;

/** The Create wrench inverts a linear lever, and with Shift picks it up. */
class WrenchTest {
    /**
     * When true, the listener below cancels every block break event; a test turns it on only
     * around one pickup and clears it in finally, because the listener stays on the bus for the
     * whole JVM.
     */
    private static boolean cancelBreaks;

    static {
        // Registered in the static initializer, so it is added once per class load and not once
        // per test instance.
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, event -> event.setCanceled(cancelBreaks));
    }

    private final TestWorld world = TestWorld.open();
    /**
     * Passed as the lever's state to WrenchInvertState; the placed block's own state is not read
     * here.
     */
    private final BlockState lever = Create.ANALOG_LEVER.defaultBlockState();

    private void setLever(int signal) {
        // The packet carries the wanted output signal, which on an inverted lever differs from the
        // handle position.
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(TestWorld.LEVER, signal));
        world.tick(2);
    }

    private boolean serverInverted() {
        return WrenchInvertState.isInverted(world.level, TestWorld.LEVER, lever);
    }

    /** What the lever block's getSignal answers once the mixin is woven into it. */
    private int wovenLeverSignal(int physical) throws Exception {
        // The handler is private to the mixin class, so it is looked up by name with its injector
        // signature and made accessible.
        Method handler = CreateAnalogLeverBlockMixin.class.getDeclaredMethod("analogleverdrag$logicalSignal",
                BlockState.class, BlockGetter.class, BlockPos.class, Direction.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // A cancellable callback whose return value starts as the physical signal; the handler may
        // replace it, and whatever it holds after the call is the woven answer.
        CallbackInfoReturnable<Integer> cir = new CallbackInfoReturnable<>("getSignal", true, physical);
        // An empty anonymous subclass supplies an instance to invoke the handler on.
        handler.invoke(new CreateAnalogLeverBlockMixin() {
        }, lever, world.level, TestWorld.LEVER, Direction.UP, cir);
        return cir.getReturnValue();
    }

    @Test
    void wrenchUseInvertsTheLeverOnBothSidesKeepingTheHandle() throws Exception {
        setLever(5);
        world.give(Create.WRENCH);
        world.clickUse();
        world.tick(2);
        assertTrue(serverInverted() && WrenchInvertState.isInverted(world.mc.level, TestWorld.LEVER, lever));
        assertEquals(5, world.serverSignal(TestWorld.LEVER), "the handle stays where it was");
        // Inverted, a handle at 5 outputs 15 - 5 = 10.
        assertEquals(10, wovenLeverSignal(5));
        Object blockEntity = world.level.getBlockEntity(TestWorld.LEVER);
        // The indicator is mirrored the same way: a handle ratio of 0.25 shows as 1 - 0.25 = 0.75.
        assertEquals(0.75F, CreateAnalogLeverVisualHooks.logicalIndicatorRatio(blockEntity, 0.25F));
        // The output here is 10, so particles stay on.
        assertFalse(CreateAnalogLeverVisualHooks.shouldSuppressCreateParticles(world.level, TestWorld.LEVER, lever));

        // A set-signal now asks for the output: 15 out of an inverted lever puts the handle at 0.
        setLever(15);
        assertEquals(0, world.serverSignal(TestWorld.LEVER));
        // Asking for output 0 leaves the handle at 15; the particle check goes by the output, not
        // the handle.
        setLever(0);
        assertTrue(CreateAnalogLeverVisualHooks.shouldSuppressCreateParticles(world.level, TestWorld.LEVER, lever),
                "no particles while the output is 0");

        TestWorld.sleep(200L);
        world.clickUse();
        world.tick(2);
        assertFalse(serverInverted(), "a second use turns it back");
        // Once the inversion is cleared, a handle at 15 comes out unchanged.
        assertEquals(15, wovenLeverSignal(15));
    }

    @Test
    void cranksAndGearboxesAreNotInvertibleAndTheServerMayForbidInversion() {
        // Invertibility is decided from the block state alone, with no world or position.
        assertFalse(WrenchInvertState.isInvertible(Supplementaries.CRANK.defaultBlockState()));
        assertFalse(WrenchInvertState.isInvertible(CompactGearbox.SEQUENTIAL_GEARBOX.defaultBlockState()));
        assertTrue(WrenchInvertState.isInvertible(DnDecor.BREAKER_SWITCH.defaultBlockState()));

        CommonConfig.ALLOW_WRENCH_INVERSION.set(false);
        world.give(Create.WRENCH);
        world.clickUse();
        world.tick(2);
        CommonConfig.ALLOW_WRENCH_INVERSION.set(true);
        // With inversion forbidden, the Use left the flag unset.
        assertFalse(serverInverted());

        world.give(null);
        // Sent straight to the server with an empty hand, so the refusal must come from the
        // server's own main-hand check rather than from the client skipping the request.
        PacketDistributor.sendToServer(new ServerboundSetWrenchInversion(TestWorld.LEVER, true, true));
        world.tick(2);
        assertFalse(serverInverted(), "no wrench in the main hand");
    }

    /**
     * Returns true when the block at LEVER has become air after the pickup packet and two ticks.
     */
    private boolean pickUp() {
        PacketDistributor.sendToServer(new ServerboundWrenchPickup(TestWorld.LEVER));
        world.tick(2);
        return world.level.getBlockState(TestWorld.LEVER).isAir();
    }

    private boolean inInventory(ItemStack stack) {
        Inventory inventory = world.serverPlayer.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Compares item types only, so any stack of that item in any slot counts.
            if (inventory.getItem(slot).getItem() == stack.getItem()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void shiftUseWithTheWrenchPicksTheLeverUpIntoTheInventory() {
        // Set directly on the server so the pickup can be checked for clearing it.
        WrenchInvertState.set(world.level, TestWorld.LEVER, lever, true);
        world.give(Create.WRENCH);
        // Sneak is set on the client player; the tick before the click lets that state reach the
        // server.
        world.mc.player.setShiftKeyDown(true);
        world.tick();
        world.clickUse();
        world.tick(2);
        assertTrue(world.level.getBlockState(TestWorld.LEVER).isAir());
        assertTrue(inInventory(new ItemStack(Create.ANALOG_LEVER_ITEM)));
        assertFalse(serverInverted(), "the inversion went with the lever");
    }

    @Test
    void pickupIsRefusedUnlessAllowedAndWhatDoesNotFitIsDropped() {
        world.give(Create.WRENCH);
        // Each refusal below leaves out one requirement in turn: sneaking, a wrench in hand, an
        // uncancelled break event, then reach.
        assertFalse(pickUp(), "not sneaking");
        world.mc.player.setShiftKeyDown(true);
        world.give(DnDecor.STEPPED_LEVER_ITEM);
        assertFalse(pickUp(), "no wrench");
        world.give(Create.WRENCH);
        cancelBreaks = true;
        try {
            assertFalse(pickUp(), "the break event was cancelled");
        } finally {
            cancelBreaks = false;
        }
        // The tick after the move sends the new position to the server before the request.
        world.mc.player.setPos(0.5D, 64.0D, -4.0D);
        world.tick();
        assertFalse(pickUp(), "too far");

        world.mc.player.setPos(0.5D, 64.0D, -1.5D);
        Inventory inventory = world.serverPlayer.getInventory();
        // Every slot from 1 up gets a full stack of another item, leaving only slot 0, which is
        // where give put the wrench if slot 0 is the selected slot.
        for (int slot = 1; slot < inventory.getContainerSize(); slot++) {
            inventory.setItem(slot, new ItemStack(DnDecor.STEPPED_LEVER_ITEM, 64));
        }
        world.tick();
        assertTrue(pickUp());
        // The lever that could not be stored must turn up as an item entity in the world.
        assertTrue(world.level.getEntities().stream().anyMatch(entity -> entity instanceof ItemEntity item
                && item.getItem().getItem() == Create.ANALOG_LEVER_ITEM), "dropped at the player");
    }
}
