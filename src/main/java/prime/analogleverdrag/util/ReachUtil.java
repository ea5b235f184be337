/*
 * Decides whether a player can reach a block by comparing the squared distance from the eye to the
 * nearest point of the block's unit cube against a reach distance. Each call resolves reach in
 * order: player methods found by name, then a reach attribute found by reflection, then fixed
 * creative or survival defaults. Every reflective helper turns its failures into null, so the next
 * source is tried. The attribute lookup runs once, and its result is kept in shared static state.
 */
package prime.analogleverdrag.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ReachUtil {
    private static final double SURVIVAL_FALLBACK_REACH = 4.5D;
    private static final double CREATIVE_FALLBACK_REACH = 5.0D;
    /**
     * Slack on the squared reach, so rounding in the distance math does not reject a block that
     * lies right on the reach edge.
     */
    private static final double EPSILON = 1.0E-4D;

    /**
     * Holds the attribute found by the one-time lookup, which may be null when nothing was found.
     */
    private static Object cachedBlockReachAttribute;
    /**
     * Set before the lookup starts, so a lookup that finds nothing is also remembered and never
     * repeated.
     */
    private static boolean lookedUpBlockReachAttribute;

    private ReachUtil() {}

    public static boolean canReachBlock(Player player, BlockPos pos) {
        if (player == null || pos == null) {
            return false;
        }

        double reach = getBlockReach(player);
        double distanceSqr = distanceToBlockAabbSqr(player, pos);
        // Comparing squares avoids a square root; with reach 4.5 the limit is 20.25 plus EPSILON.
        return distanceSqr <= reach * reach + EPSILON;
    }

    public static double getBlockReach(Player player) {
        if (player == null) {
            return SURVIVAL_FALLBACK_REACH;
        }

        Double methodReach = readPlayerReachMethod(player);
        // Non-finite or non-positive answers are ignored so the attribute source gets a chance.
        if (methodReach != null && Double.isFinite(methodReach) && methodReach > 0.0D) {
            return methodReach;
        }

        Object attribute = getBlockReachAttribute();
        if (attribute != null) {
            Double value = readAttributeValue(player, attribute);
            if (value != null && Double.isFinite(value) && value > 0.0D) {
                return value;
            }
        }

        // Used only when neither a method nor the attribute gave a positive finite value.
        return player.getAbilities().instabuild ? CREATIVE_FALLBACK_REACH : SURVIVAL_FALLBACK_REACH;
    }

    private static double distanceToBlockAabbSqr(Player player, BlockPos pos) {
        Vec3 eye = player.getEyePosition();

        // Clamping each eye coordinate into the block's span gives the nearest point of its box;
        // for example, eye x 10.3 against block x 12 clamps to 12, giving dx -1.7. An eye inside
        // the box gives zero.
        double closestX = Mth.clamp(eye.x, pos.getX(), pos.getX() + 1.0D);
        double closestY = Mth.clamp(eye.y, pos.getY(), pos.getY() + 1.0D);
        double closestZ = Mth.clamp(eye.z, pos.getZ(), pos.getZ() + 1.0D);

        double dx = eye.x - closestX;
        double dy = eye.y - closestY;
        double dz = eye.z - closestZ;
        return dx * dx + dy * dy + dz * dz;
    }

    // Tries the vanilla attribute first, then the NeoForge and Forge ones; the result is cached once looked up.
    // Synchronized, since the client and the integrated server threads may both ask first.
    private static synchronized Object getBlockReachAttribute() {
        if (lookedUpBlockReachAttribute) {
            return cachedBlockReachAttribute;
        }

        lookedUpBlockReachAttribute = true;

        cachedBlockReachAttribute = readStaticField("net.minecraft.world.entity.ai.attributes.Attributes",
                "BLOCK_INTERACTION_RANGE");
        if (cachedBlockReachAttribute != null) {
            return cachedBlockReachAttribute;
        }

        cachedBlockReachAttribute = resolveSupplierField("net.neoforged.neoforge.common.NeoForgeMod", "BLOCK_REACH");
        if (cachedBlockReachAttribute != null) {
            return cachedBlockReachAttribute;
        }

        cachedBlockReachAttribute = resolveSupplierField("net.minecraftforge.common.ForgeMod", "BLOCK_REACH");
        if (cachedBlockReachAttribute != null) {
            return cachedBlockReachAttribute;
        }

        cachedBlockReachAttribute = resolveSupplierField("net.minecraftforge.common.ForgeMod", "REACH_DISTANCE");
        return cachedBlockReachAttribute;
    }

    private static Object resolveSupplierField(String className, String fieldName) {
        Object value = readStaticField(className, fieldName);
        if (value == null) {
            return null;
        }

        // When the field holds a wrapper, its public get() yields the attribute; if that call
        // fails, the field value itself is used.
        Object supplied = invokeNoArg(value, "get");
        return supplied != null ? supplied : value;
    }

    private static Object readStaticField(String className, String fieldName) {
        try {
            // Loads the class without initializing it; an absent class throws and yields null.
            Class<?> clazz = Class.forName(className, false, ReachUtil.class.getClassLoader());
            Field field;
            try {
                // getField finds only public fields, so a non-public field declared on the class
                // itself is the fallback.
                field = clazz.getField(fieldName);
            } catch (NoSuchFieldException ignored) {
                field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
            }
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static Object invokeNoArg(Object target, String methodName) {
        try {
            // getMethod finds only public methods; a missing name throws and is reported as null.
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Double readPlayerReachMethod(Player player) {
        // Names are tried in this order, and the first one that returns a Number wins.
        for (String methodName : new String[] {"blockInteractionRange", "getBlockInteractionRange", "getBlockReach",
                "getReachDistance"}) {
            Object value = invokeNoArg(player, methodName);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        }
        return null;
    }

    private static Double readAttributeValue(Player player, Object attribute) {
        Class<?> playerClass = player.getClass();
        Class<?> attributeClass = attribute.getClass();

        // Only a one-parameter getAttributeValue whose parameter accepts the attribute's runtime
        // class is called; an exception from that call ends the search with null.
        for (Method method : playerClass.getMethods()) {
            if (!"getAttributeValue".equals(method.getName()) || method.getParameterCount() != 1) {
                continue;
            }

            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isAssignableFrom(attributeClass)) {
                continue;
            }

            try {
                Object value = method.invoke(player, attribute);
                if (value instanceof Number number) {
                    return number.doubleValue();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        return null;
    }
}
