/*
 * Assembles a multi-line plain-text diagnostic of the client: loader and optional-mod presence
 * probed by class name, the open screen, crosshair hit, player, level, targeted block and the
 * client and common config flags. build produces the text and serves both entry points:
 * logFullReport logs it only when debug logging is on, while copyToClipboardAndLog also puts it on
 * the clipboard and tells the player. Several probes go through small helpers that turn a thrown
 * exception into a placeholder value, so that one failing probe still leaves the rest of the
 * report intact.
 */
package prime.analogleverdrag.client;

import java.time.Instant;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.compat.DriveByWireCompat;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.ReachUtil;
import prime.analogleverdrag.util.WorldContextUtil;

/**
 * A compact but data-rich compatibility report.
 *
 * <p>{@link #logFullReport(String)} writes the report only when ALD debug logging is enabled;
 * {@link #copyToClipboardAndLog(String)} always copies and logs it.</p>
 */
public final class CompatDebugReport {
    /**
     * No instances; every member is static.
     */
    private CompatDebugReport() {
    }

    public static void logFullReport(String source) {
        // Returning before build means the report string is never assembled when debug logging is
        // off.
        if (!isDebugEnabled()) {
            return;
        }

        AnalogLeverDrag.LOGGER.info("{}", build(source));
    }

    public static void copyToClipboardAndLog(String source) {
        Minecraft minecraft = Minecraft.getInstance();
        // The report is built once, so the clipboard and the log receive identical text.
        String report = build(source);

        // A clipboard failure is swallowed so that the log write and the chat notice below still
        // happen.
        try {
            minecraft.keyboardHandler.setClipboard(report);
        } catch (RuntimeException ignored) {
        }

        AnalogLeverDrag.LOGGER.info("{}", report);

        // On screens without a player the report still reaches the clipboard and the log; only the
        // chat notice is skipped.
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                Component.literal("ALD debug report copied to clipboard and written to latest.log"),
                false
            );
        }
    }

    private static boolean isDebugEnabled() {
        try {
            // If reading the config throws (for example before it is loaded), the JVM system
            // property is used instead; Boolean.getBoolean is true only when that property equals
            // "true", ignoring case.
            return CommonConfig.DEBUG_LOGS.get();
        } catch (Throwable ignored) {
            return Boolean.getBoolean("analogleverdrag.debug");
        }
    }

    /**
     * Sections come in a fixed order: header lines that need no game state, an early end when
     * there is no Minecraft instance, then screen, hit, player and level lines (each with a null
     * placeholder), the target block only when a block is hit, and finally the config flags and
     * end marker. The leading newline puts the report on its own lines in the log.
     */
    public static String build(String source) {
        Minecraft minecraft = Minecraft.getInstance();
        StringBuilder out = new StringBuilder(4096);

        out.append("\n===== ALD FULL COMPAT DEBUG REPORT =====\n");
        out.append("source: ").append(source).append('\n');
        out.append("time: ").append(Instant.now()).append('\n');
        out.append("ald.version: ").append("1.7.1").append('\n');
        out.append("minecraft.version: ").append(safeMinecraftVersion()).append('\n');
        // classPresent loads without initializing, so probing an optional mod's class does not run
        // its static code.
        out.append("loader.present.neoforge: ").append(classPresent("net.neoforged.fml.ModList")).append('\n');
        out.append("loader.present.forge: ").append(classPresent("net.minecraftforge.fml.ModList")).append('\n');
        out.append("compat.present.create: ").append(classPresent("com.simibubi.create.Create")).append('\n');
        // Two candidate class names share one line separated by " / ", giving output such as "true
        // / false" that shows which package matched.
        out.append("compat.present.create_connected: ")
            .append(classPresent("com.mrh0.create_connected.CreateConnected"))
            .append(" / ")
            .append(classPresent("com.connectivity.CreateConnected"))
            .append('\n');
        out.append("compat.present.dndecor: ")
            .append(classPresent("com.dndecor.DnDecor"))
            .append(" / ")
            .append(classPresent("net.dndecor.DnDecor"))
            .append('\n');
        out.append("compat.present.drivebywire: ")
            .append(classPresent("edn.stratodonut.drivebywire.DriveByWireMod"))
            .append('\n');
        out.append("compat.drivebywire.bridge: ")
            .append(DriveByWireCompat.describe())
            .append('\n');
        out.append("compat.present.sable: ")
            .append(classPresent("dev.ryanhcode.sable.Sable"))
            .append(" / ")
            .append(classPresent("dev.ryanhcode.sable.sublevel.SubLevel"))
            .append('\n');
        out.append("compat.present.sable_companion: ")
            .append(ReachUtil.describeSableCompanion())
            .append('\n');

        // The early return still appends the end marker, so the truncated report keeps the same
        // framing as a full one.
        if (minecraft == null) {
            out.append("minecraft.instance: null\n");
            return out.append("===== END ALD FULL COMPAT DEBUG REPORT =====").toString();
        }

        out.append("screen: ")
            .append(minecraft.screen == null ? "null" : minecraft.screen.getClass().getName())
            .append('\n');
        out.append("hitResult: ").append(describeHit(minecraft.hitResult)).append('\n');
        out.append("ald.active: ").append(LeverDragClient.describeActiveState()).append('\n');

        if (minecraft.player != null) {
            out.append("player.class: ").append(minecraft.player.getClass().getName()).append('\n');
            out.append("player.pos: ").append(minecraft.player.position()).append('\n');
            out.append("player.eye: ").append(minecraft.player.getEyePosition()).append('\n');
            out.append("player.blockReach: ").append(ReachUtil.getBlockReach(minecraft.player)).append('\n');
            out.append("player.shift: ").append(minecraft.player.isShiftKeyDown()).append('\n');
            out.append("player.creative: ").append(minecraft.player.getAbilities().instabuild).append('\n');
            out.append("mainHand: ").append(describeStack(minecraft.player.getMainHandItem())).append('\n');
            out.append("offHand: ").append(describeStack(minecraft.player.getOffhandItem())).append('\n');
        } else {
            out.append("player: null\n");
        }

        if (minecraft.level != null) {
            out.append("level.class: ").append(minecraft.level.getClass().getName()).append('\n');
            out.append("level.dimension: ").append(minecraft.level.dimension().location()).append('\n');
            out.append("level.normalCheck: ")
                .append(WorldContextUtil.describeLevelContext(minecraft.level))
                .append('\n');
        } else {
            out.append("level: null\n");
        }

        // A BlockHitResult can carry the MISS type, so the type check keeps a miss from being
        // reported as a target; the level is needed to read the state and block entity.
        if (minecraft.level != null
            && minecraft.hitResult instanceof BlockHitResult blockHit
            && blockHit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.getBlockPos();
            BlockState state = minecraft.level.getBlockState(pos);
            BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);

            out.append("target.pos: ").append(pos).append('\n');
            out.append("target.face: ").append(blockHit.getDirection()).append('\n');
            out.append("target.hit: ").append(blockHit.getLocation()).append('\n');
            out.append("target.block: ").append(LeverAccess.getBlockId(state)).append('\n');
            out.append("target.state: ").append(state).append('\n');
            out.append("target.blockEntity: ")
                .append(LeverAccess.describeBlockEntity(blockEntity))
                .append('\n');
            out.append("target.knownSupported: ").append(LeverAccess.isKnownSupportedBlock(state)).append('\n');
            out.append("target.supportedNow: ").append(LeverAccess.isSupported(state)).append('\n');
            out.append("target.canWriteSignal: ")
                .append(LeverAccess.canWriteSignal(state, blockEntity))
                .append('\n');
            out.append("target.controlType: ").append(LeverAccess.getControlType(state)).append('\n');
            // Goes through safeSignal so that a throwing signal read yields a number instead of
            // aborting the whole report.
            out.append("target.signal: ").append(safeSignal(state, blockEntity)).append('\n');
            out.append("target.worldBlockCheck: ")
                .append(WorldContextUtil.isNormalMinecraftBlock(minecraft.level, pos, state))
                .append('\n');

            // Reach details need the player, which may be null even when a block is targeted.
            if (minecraft.player != null) {
                out.append("target.reachDebug: ").append(ReachUtil.describeReach(minecraft.player, pos)).append('\n');
            }
        }

        // safeGet turns a config read that throws into text such as
        // "unavailable:IllegalStateException" instead of failing the report.
        out.append("config.clientCreate: ")
            .append(safeGet(() -> ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.get()))
            .append('\n');
        out.append("config.clientDnDecorStepped: ")
            .append(safeGet(() -> ClientConfig.CLIENT_ENABLE_DNDECOR_STEPPED_LEVER.get()))
            .append('\n');
        out.append("config.clientDnDecorBreaker: ")
            .append(safeGet(() -> ClientConfig.CLIENT_ENABLE_DNDECOR_BREAKER_SWITCH.get()))
            .append('\n');
        out.append("config.clientSupplementariesCrank: ")
            .append(safeGet(() -> ClientConfig.CLIENT_ENABLE_SUPPLEMENTARIES_CRANK.get()))
            .append('\n');
        out.append("config.debugLogs: ")
            .append(safeGet(() -> CommonConfig.DEBUG_LOGS.get()))
            .append('\n');

        out.append("===== END ALD FULL COMPAT DEBUG REPORT =====");
        return out.toString();
    }

    /**
     * Falls back to "unknown" if the version lookup throws.
     */
    private static String safeMinecraftVersion() {
        try {
            return SharedConstants.getCurrentVersion().getName();
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    /**
     * Block hits give position, face and exact location; any other hit gives its type and
     * location, for example "ENTITY loc=(...)".
     */
    private static String describeHit(HitResult hit) {
        if (hit == null) {
            return "null";
        }

        if (hit instanceof BlockHitResult blockHit) {
            return "BLOCK pos=" + blockHit.getBlockPos()
                + " face=" + blockHit.getDirection()
                + " loc=" + blockHit.getLocation();
        }

        return String.valueOf(hit.getType()) + " loc=" + hit.getLocation();
    }

    /**
     * A null or empty stack is "empty"; otherwise the registry id and count, for example
     * "minecraft:stick x3".
     */
    private static String describeStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }

        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    /**
     * Returns -9999 when LeverAccess.getSignal throws, so the line is still printed.
     */
    private static int safeSignal(BlockState state, BlockEntity blockEntity) {
        try {
            return LeverAccess.getSignal(state, blockEntity);
        } catch (RuntimeException ignored) {
            return -9999;
        }
    }

    /**
     * Passing false for initialize avoids running the class's static initializer; Throwable is
     * caught because linkage failures are Errors, not Exceptions.
     */
    private static boolean classPresent(String className) {
        try {
            Class.forName(className, false, CompatDebugReport.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Used only by safeGet, so config reads can be passed as lambdas.
     */
    private interface BooleanSupplier {
        boolean getAsBoolean();
    }

    /**
     * Any Throwable from the supplier becomes "unavailable:" plus the exception's simple class
     * name.
     */
    private static String safeGet(BooleanSupplier supplier) {
        try {
            return Boolean.toString(supplier.getAsBoolean());
        } catch (Throwable throwable) {
            return "unavailable:" + throwable.getClass().getSimpleName();
        }
    }
}
