/*
 * Keeps, per player UUID, the one lever position that player is dragging and when that session was
 * last touched, plus the time of the last start gated by a cooldown. Packet handlers call start or
 * refresh to open or renew a session and stop to end it; isActive answers whether a given player
 * and position still match a live session. Both maps are static and concurrent, so every caller
 * shares this state.
 */
package prime.analogleverdrag.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class DragSessionTracker {
    /**
     * Sessions that are not renewed within this many milliseconds count as ended; the expiry is
     * only checked lazily, inside isActive.
     */
    private static final long TIMEOUT_MS = 5_000L;
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_START_MS = new ConcurrentHashMap<>();

    private DragSessionTracker() {
    }

    public static void start(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return;
        }
        // Replaces any earlier session, so a player has at most one; the position is stored as
        // immutable so that later changes to a mutable position passed in cannot move it.
        ACTIVE.put(player.getUUID(), new Session(pos.immutable(), System.currentTimeMillis()));
    }

    public static boolean tryStartWithCooldown(ServerPlayer player, BlockPos pos, int cooldownTicks) {
        if (player == null || pos == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        int ticks = Math.max(0, cooldownTicks);
        if (ticks > 0) {
            // Ticks are converted at 50 ms each: a cooldown of 4 ticks blocks a second start
            // within 200 ms of the last one.
            long cooldownMs = ticks * 50L;
            Long last = LAST_START_MS.get(player.getUUID());
            if (last != null && now - last < cooldownMs) {
                return false;
            }
        }
        // Only this method records start times, so start and refresh never reset or consult the
        // cooldown.
        LAST_START_MS.put(player.getUUID(), now);
        ACTIVE.put(player.getUUID(), new Session(pos.immutable(), now));
        return true;
    }

    public static void refresh(ServerPlayer player, BlockPos pos) {
        start(player, pos);
    }

    public static void stop(ServerPlayer player, BlockPos pos) {
        if (player == null) {
            return;
        }
        if (pos == null) {
            ACTIVE.remove(player.getUUID());
            return;
        }
        // Returning null from computeIfPresent removes the entry, so a stop for a different
        // position leaves the current session untouched.
        ACTIVE.computeIfPresent(player.getUUID(), (uuid, session) -> session.pos.equals(pos) ? null : session);
    }

    public static boolean isActive(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return false;
        }
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) {
            return false;
        }
        // A stale session is removed even when it is for another position, because the timeout is
        // checked before the positions are compared.
        if (System.currentTimeMillis() - session.updatedAtMs > TIMEOUT_MS) {
            ACTIVE.remove(player.getUUID());
            return false;
        }
        return session.pos.equals(pos);
    }

    private record Session(BlockPos pos, long updatedAtMs) {
    }
}
