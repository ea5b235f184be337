/*
 * Defines a client-to-server payload that carries one block position and lets a sneaking player
 * holding the wrench pick up a supported lever. The handler defers its work to the server thread,
 * then runs a chain of checks: distance, held item, sneaking, supported block, permission, and a
 * cancellable break event. The first check that fails logs a debug line and returns without
 * changing anything. If every check passes, the block's drops go into the player's inventory, any
 * wrench-invert mark at that position is cleared, and the block is destroyed without a second
 * drop.
 */
package prime.analogleverdrag.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundWrenchPickup(BlockPos pos) implements CustomPacketPayload {
    /**
     * The payload id under the analogleverdrag namespace, returned by type() so the network layer
     * can route this packet to its handler.
     */
    public static final Type<ServerboundWrenchPickup> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath(
            "analogleverdrag",
            "wrench_pickup"
        )
    );

    /**
     * Only the position is written, using the vanilla BlockPos codec, and decoding rebuilds the
     * record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundWrenchPickup> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            ServerboundWrenchPickup::pos,
            ServerboundWrenchPickup::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundWrenchPickup packet, IPayloadContext context) {
        // enqueueWork runs the body on the main server thread, so the world reads and writes below
        // don't happen on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (!(player.level() instanceof ServerLevel level)) {
                return;
            }

            BlockPos pos = packet.pos();

            // Compares the squared distance to the block centre against 16, which is a 4-block
            // radius. A block 3 blocks away on one axis gives 9 and passes, while 5 blocks gives
            // 25 and is rejected.
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench pickup ignored: too far pos={}", pos);
                return;
            }

            ItemStack held = player.getMainHandItem();

            // The item is matched by its registry id string, so any item registered as
            // create:wrench passes this check.
            if (!"create:wrench".equals(BuiltInRegistries.ITEM.getKey(held.getItem()).toString())) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench pickup ignored: main hand is not create:wrench pos={}", pos);
                return;
            }

            // Sneaking is read from the server's copy of the player at handling time, not from
            // anything in the packet.
            if (!player.isShiftKeyDown()) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench pickup ignored: player is not sneaking pos={}", pos);
                return;
            }

            BlockState state = level.getBlockState(pos);

            if (!LeverAccess.isSupported(state)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench pickup ignored: unsupported block pos={} block={}", pos, LeverAccess.getBlockId(state));
                return;
            }

            GameType gameType = player.gameMode.getGameModeForPlayer();

            // Rejects game modes that may not act on blocks, and positions the level forbids this
            // player to interact with.
            if (player.blockActionRestricted(level, pos, gameType) || !level.mayInteract(player, pos)) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench pickup ignored: player may not modify block pos={}", pos);
                return;
            }

            // Fires the same break event a normal block break would, so other handlers can veto
            // the pickup.
            BlockEvent.BreakEvent breakEvent = CommonHooks.fireBlockBreak(level, gameType, player, pos, state);

            if (breakEvent.isCanceled()) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] SERVER wrench pickup ignored: break event canceled pos={}", pos);
                return;
            }

            // The block entity is read before the block is destroyed because loot tables may need
            // its data.
            BlockEntity be = level.getBlockEntity(pos);

            /*
             * Give every normal/custom drop to the player; whatever does not fit
             * in the inventory is dropped at the player.
             */
            java.util.List<ItemStack> drops = net.minecraft.world.level.block.Block.getDrops(
                state,
                level,
                pos,
                be,
                player,
                held
            );

            // When a stack does not fully fit, the inventory add returns false and the remaining
            // count is dropped at the player's feet.
            for (ItemStack stack : drops) {
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false);
                }
            }

            /*
             * Let block-specific post-break cleanup happen without forcing another loot drop.
             */
            state.spawnAfterBreak(level, pos, ItemStack.EMPTY, true);

            // The invert mark is cleared before removal so a lever placed here later does not
            // start out inverted.
            WrenchInvertState.clear(level, pos);

            /*
             * Second argument false = do not drop again.
             */
            level.destroyBlock(pos, false);

            AnalogLeverDrag.debugLog(
                "[ALD-DEBUG] SERVER wrench pickup removed supported lever pos={} block={}",
                pos,
                LeverAccess.getBlockId(state)
            );
        });
    }
}
