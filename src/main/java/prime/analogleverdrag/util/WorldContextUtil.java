/*
 * Classifies a Level by the names of its runtime class, to tell an ordinary client or server world
 * from a virtual or contraption-like level. isNormalMinecraftLevel first requires ClientLevel or
 * ServerLevel in the superclass chain. A match on the sable tokens then overrides everything else;
 * otherwise any class or interface name containing a virtual token is rejected. The block checks
 * build on that verdict and compare the live block at a position, while describeLevelContext
 * reports each flag for logging.
 */
package prime.analogleverdrag.util;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldContextUtil {
    private WorldContextUtil() {
    }

    /**
     * Returns false for null or for a class with no ClientLevel or ServerLevel superclass.
     * Example: a ServerLevel subclass whose name contains "Contraption" is rejected unless a sable
     * token also matches.
     */
    public static boolean isNormalMinecraftLevel(Level level) {
        if (level == null) {
            return false;
        }

        Class<?> levelClass = level.getClass();
        if (!hasClassInHierarchy(
                levelClass,
                "net.minecraft.client.multiplayer.ClientLevel",
                "net.minecraft.server.level.ServerLevel"
        )) {
            return false;
        }

        // Sable level contexts count as normal even if they also match the virtual/contraption tokens
        if (looksLikeSableLevelContext(levelClass)) {
            return true;
        }

        return !looksLikeVirtualOrContraptionLevel(levelClass);
    }

    /**
     * Each flag is computed separately, and isNormalMinecraftLevel is then called again, so the
     * hierarchy is walked twice to build this diagnostic string.
     */
    public static String describeLevelContext(Level level) {
        if (level == null) {
            return "level=null";
        }

        Class<?> levelClass = level.getClass();
        boolean vanillaHierarchy = hasClassInHierarchy(
                levelClass,
                "net.minecraft.client.multiplayer.ClientLevel",
                "net.minecraft.server.level.ServerLevel"
        );
        boolean sable = looksLikeSableLevelContext(levelClass);
        boolean virtual = looksLikeVirtualOrContraptionLevel(levelClass);

        return "class="
                + levelClass.getName()
                + ", vanillaHierarchy="
                + vanillaHierarchy
                + ", sableLike="
                + sable
                + ", virtualOrContraptionLike="
                + virtual
                + ", normal="
                + isNormalMinecraftLevel(level);
    }

    /**
     * Compares only Block identity, not full state, so a block with a different facing or powered
     * property still matches expectedState. Any RuntimeException from getBlockState is swallowed
     * and reported as false.
     */
    public static boolean isNormalMinecraftBlock(Level level, BlockPos pos, BlockState expectedState) {
        if (!isNormalMinecraftLevel(level) || pos == null || expectedState == null) {
            return false;
        }

        try {
            BlockState liveState = level.getBlockState(pos);
            return liveState != null && liveState.getBlock() == expectedState.getBlock();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A BlockGetter that is not a Level always yields false, as does a null one.
     */
    public static boolean isNormalMinecraftBlockGetter(BlockGetter blockGetter, BlockPos pos, BlockState expectedState) {
        return blockGetter instanceof Level level && isNormalMinecraftBlock(level, pos, expectedState);
    }

    /**
     * Checks fully qualified names for an exact match while walking superclasses up to Object;
     * interfaces are not checked. Matching by name means neither class has to be loadable.
     */
    private static boolean hasClassInHierarchy(Class<?> type, String... names) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            String currentName = current.getName();
            for (String name : names) {
                if (name.equals(currentName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean looksLikeSableLevelContext(Class<?> type) {
        return hasNameTokenInHierarchyOrInterfaces(type, "sable", "ryanhcode");
    }

    private static boolean looksLikeVirtualOrContraptionLevel(Class<?> type) {
        return hasNameTokenInHierarchyOrInterfaces(
                type,
                "contraption",
                "sublevel",
                "sub_level",
                "virtual",
                "moving"
        );
    }

    // Checks class names (lowercased) of the superclass chain and all directly or indirectly implemented interfaces
    private static boolean hasNameTokenInHierarchyOrInterfaces(Class<?> type, String... tokens) {
        // For each class in the chain, its own name is tested first, then each interface it
        // declares, recursing through superinterfaces.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (classNameContainsAny(current, tokens)) {
                return true;
            }

            for (Class<?> iface : current.getInterfaces()) {
                if (interfaceNameContainsAny(iface, tokens)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recurses depth-first into superinterfaces, which cannot form cycles, so the walk ends; a
     * shared superinterface may be tested more than once.
     */
    private static boolean interfaceNameContainsAny(Class<?> type, String... tokens) {
        if (classNameContainsAny(type, tokens)) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (interfaceNameContainsAny(iface, tokens)) {
                return true;
            }
        }
        return false;
    }

    private static boolean classNameContainsAny(Class<?> type, String... tokens) {
        // Locale.ROOT keeps lowercasing independent of the default locale, and the tokens must
        // themselves be lowercase to match. Matching is by substring, so "moving" also hits a name
        // containing "Removing".
        String name = type.getName().toLowerCase(Locale.ROOT);
        for (String token : tokens) {
            if (name.contains(token)) {
                return true;
            }
        }
        return false;
    }
}
