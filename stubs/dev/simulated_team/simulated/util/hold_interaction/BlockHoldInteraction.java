// Replaces the Simulated mod (simulated:throttle_lever) for this stand-in: a small working copy written from the mod's reflective calls, not Simulated's code.
package dev.simulated_team.simulated.util.hold_interaction;

import com.mojang.blaze3d.platform.InputConstants;

import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Holding Use on a block: while held, mouse movement goes to the block instead of the camera, and
 * letting go of Use ends the hold. Subclasses say what the block does with the movement.
 */
public abstract class BlockHoldInteraction {
    private Level level;
    private Player player;
    private BlockPos interactionPos;

    public boolean isActive() {
        return interactionPos != null;
    }

    /** The held block, or null when nothing is held. */
    public BlockPos getInteractionPos() {
        return interactionPos;
    }

    public boolean isBlockActive(BlockPos pos) {
        return interactionPos != null && interactionPos.equals(pos);
    }

    /** Begins holding the block at pos, ending any other hold. */
    public void startHold(Level level, Player player, BlockPos pos) {
        HoldInteractionManager.started(this);
        this.level = level;
        this.player = player;
        this.interactionPos = pos.immutable();
        onStartHold(level, interactionPos);
    }

    /** Lets go of the held block, if any. */
    public void release() {
        level = null;
        player = null;
        interactionPos = null;
        HoldInteractionManager.ended(this);
    }

    /** mouseX and mouseY are the cursor's movement since the last call; consumed while holding. */
    public InteractCallback.Result onMouseMove(double mouseX, double mouseY) {
        if (!isActive()) {
            return new InteractCallback.Result(false);
        }
        onHeldMouseMove(mouseX, mouseY);
        return new InteractCallback.Result(true);
    }

    /** A Use key event; its release ends the hold and is consumed. */
    public InteractCallback.Result onUse(int key, int action, KeyMapping mapping) {
        if (!isActive() || action != InputConstants.RELEASE) {
            return new InteractCallback.Result(false);
        }
        release();
        return new InteractCallback.Result(true);
    }

    protected Level getLevel() {
        return level;
    }

    protected Player getPlayer() {
        return player;
    }

    protected abstract void onStartHold(Level level, BlockPos pos);

    protected abstract void onHeldMouseMove(double deltaX, double deltaY);
}
