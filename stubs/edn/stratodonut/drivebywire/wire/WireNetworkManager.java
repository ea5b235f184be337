// Replaces the Drive-By-Wire mod (drivebywire:wire, drivebywire:wire_cutter) for this stand-in: a small working copy written from the mod's reflective calls, not Drive-By-Wire's code.
package edn.stratodonut.drivebywire.wire;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The wires of each level (one dimension of one world), grouped by the block they start at. Keyed
 * by the level object itself, weakly, so a world that is thrown away takes its wires with it.
 */
public final class WireNetworkManager {
    private static final Map<Level, Map<BlockPos, Set<Wire>>> WIRES = new WeakHashMap<>();

    private WireNetworkManager() {
    }

    /** One wire: the signal at source is carried to target on the named channel. */
    public record Wire(BlockPos source, BlockPos target, String channel) {
    }

    /** Connects source to target on a channel; the same wire twice is kept once. */
    public static synchronized void addWire(Level level, BlockPos source, BlockPos target, String channel) {
        Wire wire = new Wire(source.immutable(), target.immutable(), channel);
        WIRES.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(wire.source(), ignored -> new LinkedHashSet<>())
                .add(wire);
    }

    /** A copy of the wires starting at pos, empty when there are none. */
    public static synchronized Set<Wire> getWiresFrom(Level level, BlockPos pos) {
        Map<BlockPos, Set<Wire>> bySource = WIRES.get(level);
        Set<Wire> wires = bySource != null ? bySource.get(pos) : null;
        return wires != null ? Set.copyOf(wires) : Collections.emptySet();
    }

    /**
     * What the wire cutter does to a source block: every wire starting at pos is cut. Answers
     * whether there was any to cut. The player is whoever holds the cutter.
     */
    public static synchronized boolean removeAllFromSource(ServerPlayer player, Level level, BlockPos pos) {
        Map<BlockPos, Set<Wire>> bySource = WIRES.get(level);
        if (bySource == null) {
            return false;
        }
        Set<Wire> removed = bySource.remove(pos);
        return removed != null && !removed.isEmpty();
    }
}
