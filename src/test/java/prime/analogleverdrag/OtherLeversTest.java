/*
 * Covers three other lever types: the DnDecor stepped lever and breaker switch, and the
 * Supplementaries crank with a pulley behind it. Every block is placed at SPOT. The crank faces
 * east, so its back side is to the west, where PULLEY sits with rope hanging below it. Tests drive
 * the blocks by dragging, by keypad steps, or by sending the set-signal and crank-step packets
 * directly. They then read the server's block state, the redstone around the block, the played
 * sounds, or the count of ropes left under the pulley.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dndecor.DnDecor;
import com.dndecor.content.SteppedLeverBlock;

import net.mehvahdjukaar.supplementaries.Supplementaries;
import net.mehvahdjukaar.supplementaries.common.block.blocks.CrankBlock;
import net.mehvahdjukaar.supplementaries.common.block.blocks.PulleyBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.ServerboundCrankStep;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.util.LeverAccess;

/** The DnDecor levers and the Supplementaries crank with the pulley behind it. */
class OtherLeversTest {
    private static final BlockPos SPOT = new BlockPos(-1, 64, 0);
    /**
     * West of SPOT, which is the back side of a crank facing east.
     */
    private static final BlockPos PULLEY = SPOT.relative(Direction.WEST);

    private final TestWorld world = TestWorld.open();

    @AfterEach
    void releaseInput() {
        // Releases the key used by the breaker-switch test even if that test fails.
        TestWorld.xdotool("keyup", "KP_Add");
    }

    /** Drags the stepped lever at SPOT, starting at power 8, with the pointer moved up 100 pixels. */
    private int dragSteppedLeverUp(AttachFace face) {
        // Replaces any block left at SPOT by an earlier call, so the helper can be called twice in
        // one test.
        world.place(SPOT, DnDecor.STEPPED_LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, face).setValue(SteppedLeverBlock.POWER, 8));
        world.lookAt(SPOT, Direction.UP);
        world.startToggleDrag();
        // Five steps of 20 pixels move the pointer 100 pixels up from the centre, the same drag
        // for both faces.
        for (int step = 1; step <= 5; step++) {
            world.pointer(400, 300 - step * 20);
        }
        world.clickUse();
        world.tickUntil(() -> !LeverDragClient.isActive(), "closed");
        world.tick(2);
        // Returns the server's power, read after the drag has closed and the value has been sent.
        return world.level.getBlockState(SPOT).getValue(SteppedLeverBlock.POWER);
    }

    @Test
    void steppedLeverDragWritesItsPowerAndAWallLeverTurnsTheDirectionRound() {
        // On the floor, moving up raises the power from 8 by 5, to 13.
        assertEquals(13, dragSteppedLeverUp(AttachFace.FLOOR));
        // The block below the lever receives the new power as redstone.
        assertEquals(13, world.level.getBestNeighborSignal(SPOT.below()));
        // On a wall the same upward move lowers the power from 8 by 5, to 3.
        assertEquals(3, dragSteppedLeverUp(AttachFace.WALL));
    }

    @Test
    void breakerSwitchTakesOnlyZeroEightAndFifteenAndStoresItsPosition() {
        world.place(SPOT, DnDecor.BREAKER_SWITCH.defaultBlockState());
        world.lookAt(SPOT, Direction.UP);
        world.startToggleDrag();
        // Each KP_Add press moves the switch to its next position: 0 to 8, then 8 to 15, and a
        // third press stays at 15.
        for (int expected : new int[] {8, 15, 15}) {
            TestWorld.xdotool("keydown", "KP_Add");
            world.tickUntil(() -> LeverDragClient.getSignal() == expected, "key step to " + expected);
            TestWorld.xdotool("keyup", "KP_Add");
            world.tick(2);
        }
        // At signal 15 the block entity stores position 2.
        assertEquals(2, LeverAccess.getSignal(world.level.getBlockEntity(SPOT)), "stored position");
        assertEquals(15, world.level.getSignal(SPOT, Direction.UP));
        assertTrue(world.level.playedSounds.contains(SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("block.vault.insert_item_fail"))), "the breaker's own click");

        // A direct request for 6 is not one of the switch's values; it lands on signal 8, stored
        // as position 1.
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(SPOT, 6));
        world.tick(2);
        assertEquals(1, LeverAccess.getSignal(world.level.getBlockEntity(SPOT)));
        assertEquals(8, world.level.getSignal(SPOT, Direction.UP));
    }

    /** A crank at SPOT facing east, the pulley (axis x) behind it with rope hanging below. */
    private void buildCrankAndPulley(int power, int ropes) {
        world.place(SPOT, Supplementaries.CRANK.defaultBlockState()
                .setValue(CrankBlock.FACING, Direction.EAST).setValue(CrankBlock.POWER, power));
        world.place(PULLEY, Supplementaries.PULLEY_BLOCK.defaultBlockState().setValue(PulleyBlock.AXIS, Direction.Axis.X));
        for (int i = 1; i <= ropes; i++) {
            // Ropes hang straight down from the pulley, filling positions 1 to ropes blocks below
            // it.
            world.place(PULLEY.offset(0, -i, 0), Supplementaries.ROPE.defaultBlockState());
        }
    }

    private int ropesBelowPulley() {
        int count = 0;
        // Counts only the unbroken run of rope directly below the pulley and stops at the first
        // block that is not rope.
        while (world.level.getBlockState(PULLEY.offset(0, -count - 1, 0)).getBlock() == Supplementaries.ROPE) {
            count++;
        }
        return count;
    }

    @Test
    void aChosenCrankSignalTurnsTheShortWayRoundAndWindsThePulleyBehind() {
        buildCrankAndPulley(14, 4);
        // Clears sounds from placing the blocks, so only the crank's own sounds are counted below.
        world.level.playedSounds.clear();
        // From 14 to 1, the short way is forward through 15 and 0, three steps, instead of 13
        // steps back.
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(SPOT, 1));
        world.tick(2);
        assertEquals(1, world.level.getBlockState(SPOT).getValue(CrankBlock.POWER));
        // Four ropes, minus three pulled up, leaves one.
        assertEquals(1, ropesBelowPulley(), "three clockwise steps pulled three ropes up");
        // The three steps happen in one tick and play the crank sound once, not three times.
        assertEquals(1, world.level.playedSounds.stream().filter(CrankBlock.CRANK_SOUND::equals).count(), "one crank sound a tick");

        // A pulley whose axis does not match the crank's back side is left alone.
        world.place(PULLEY, Supplementaries.PULLEY_BLOCK.defaultBlockState().setValue(PulleyBlock.AXIS, Direction.Axis.Z));
        // From 1 to 0 is one step back, and the pulley with the wrong axis is not moved.
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(SPOT, 0));
        world.tick(2);
        assertEquals(0, world.level.getBlockState(SPOT).getValue(CrankBlock.POWER));
        assertEquals(1, ropesBelowPulley());
    }

    @Test
    void fairCrankModeSendsOneStepPerFourTicksOfHeldMotion() {
        CommonConfig.FAIR_CRANK_MODE.set(true);
        buildCrankAndPulley(0, 4);
        world.lookAt(SPOT, Direction.UP);
        world.startToggleDrag();
        // Signal 0 sits at the bottom of the dial, where moving right turns it forward.
        for (int tick = 1; tick <= 12; tick++) {
            world.pointer(400 + tick * 10, 300);
        }
        world.tick(3);
        assertEquals(3, LeverDragClient.getSignal());
        assertEquals(3, world.level.getBlockState(SPOT).getValue(CrankBlock.POWER));
        // The three forward steps pull three of the four ropes up, leaving one.
        assertEquals(1, ropesBelowPulley(), "each clockwise step pulled a rope up");
    }

    @Test
    void forcedPulleySyncResendsTheBlocksAroundThePulley() {
        buildCrankAndPulley(0, 0);
        BlockPos above = PULLEY.offset(0, 2, 0);
        // Changed on the server without telling the client.
        world.level.setBlock(above, Blocks.STONE.defaultBlockState(), 0);
        CommonConfig.FORCE_PULLEY_SYNC.set(false);
        PacketDistributor.sendToServer(new ServerboundCrankStep(SPOT, 1, 1));
        world.tick(2);
        // With the option off, the crank step does not send the changed block to the client.
        assertTrue(world.mc.level.getBlockState(above).isAir(), "no resend without force_pulley_sync");

        CommonConfig.FORCE_PULLEY_SYNC.set(true);
        PacketDistributor.sendToServer(new ServerboundCrankStep(SPOT, 1, 1));
        world.tick(2);
        assertFalse(world.mc.level.getBlockState(above).isAir(), "resent to the client");
        // Two step packets, starting from power 0, leave the crank at 2.
        assertEquals(2, world.level.getBlockState(SPOT).getValue(CrankBlock.POWER));
    }
}
