/*
 * Builds one NeoForge ModConfigSpec holding two groups of boolean switches: per-control enable
 * flags under enabled_controls, and behaviour flags under server. Every value is defined in a
 * single builder pass in the static initializer. SPEC is built last, after both sections are
 * closed. Each static field is only a handle into SPEC. Its value comes from the loaded config
 * file, and the define default is used when the key is absent.
 */
package prime.analogleverdrag.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CommonConfig {
    /**
     * Built at the end of the static block; it owns every value handle declared below.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Per-control enable flags in the enabled_controls section; all five default to true.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_CREATE_ANALOG_LEVER;
    public static final ModConfigSpec.BooleanValue ENABLE_DNDECOR_STEPPED_LEVER;
    public static final ModConfigSpec.BooleanValue ENABLE_DNDECOR_BREAKER_SWITCH;
    public static final ModConfigSpec.BooleanValue ENABLE_COMPACT_GEARBOX;
    public static final ModConfigSpec.BooleanValue ENABLE_SUPPLEMENTARIES_CRANK;

    /**
     * Behaviour flags in the server section; all default to true except FAIR_CRANK_MODE and
     * DEBUG_LOGS, which default to false.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_WRENCH_INVERSION;
    public static final ModConfigSpec.BooleanValue ALLOW_UNLOCK_CAMERA;
    public static final ModConfigSpec.BooleanValue RESPECT_ITEM_USE_COOLDOWN;
    public static final ModConfigSpec.BooleanValue FAIR_CRANK_MODE;
    public static final ModConfigSpec.BooleanValue FORCE_PULLEY_SYNC;
    public static final ModConfigSpec.BooleanValue DEBUG_LOGS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push opens a named section, so every define up to the matching pop is stored under it.
        // For example, the first key becomes enabled_controls.enable_create_analog_lever in the
        // file.
        builder.push("enabled_controls");
        ENABLE_CREATE_ANALOG_LEVER = builder
                .comment("Server/common toggle: enable drag control for Create analog lever for all players.")
                .translation("config.analogleverdrag.enable_create_analog_lever")
                .define("enable_create_analog_lever", true);
        ENABLE_DNDECOR_STEPPED_LEVER = builder
                .comment("Server/common toggle: enable drag control for DnDecor stepped lever for all players.")
                .translation("config.analogleverdrag.enable_dndecor_stepped_lever")
                .define("enable_dndecor_stepped_lever", true);
        ENABLE_DNDECOR_BREAKER_SWITCH = builder
                .comment("Server/common toggle: enable drag control for DnDecor breaker switch for all players.")
                .translation("config.analogleverdrag.enable_dndecor_breaker_switch")
                .define("enable_dndecor_breaker_switch", true);
        ENABLE_COMPACT_GEARBOX = builder
                .comment("Server/common toggle: enable lever drugster input helpers for Compact Gearbox manual gear selector / sequential gearbox for all players.")
                .translation("config.analogleverdrag.enable_compact_gearbox")
                .define("enable_compact_gearbox", true);
        ENABLE_SUPPLEMENTARIES_CRANK = builder
                .comment("Server/common toggle: enable drag control for Supplementaries crank for all players.")
            .translation("config.analogleverdrag.enable_supplementaries_crank")
                .define("enable_supplementaries_crank", true);
        // This pop must come before the next push; otherwise the server section would nest inside
        // enabled_controls and all of its keys would move.
        builder.pop();

        builder.push("server");
        ALLOW_WRENCH_INVERSION = builder
                .comment("Server/common toggle: allow Create-wrench inversion for supported linear levers.")
                .translation("config.analogleverdrag.allow_wrench_inversion")
                .define("allow_wrench_inversion", true);
        ALLOW_UNLOCK_CAMERA = builder
            .comment("Server/common toggle: allow clients to use the Unlock camera mode while a lever interface is open.")
                .translation("config.analogleverdrag.allow_unlock_camera")
                .define("allow_unlock_camera", true);
        // Still defined so existing files holding this key load without complaint; nothing reads it.
        RESPECT_ITEM_USE_COOLDOWN = builder
            .comment("Internal compatibility value. ALD always respects vanilla right-click/item-use delay; this is kept only so old config files load cleanly.")
                .translation("config.analogleverdrag.respect_item_use_cooldown")
                .define("respect_item_use_cooldown", true);
        FAIR_CRANK_MODE = builder
            .comment("Fair crank mode: circular UI rotates Supplementaries crank by timed steps instead of selecting a redstone number directly. Fixed delay: 4 ticks per step.")
                .translation("config.analogleverdrag.fair_crank_mode")
                .define("fair_crank_mode", false);
        FORCE_PULLEY_SYNC = builder
            .comment("Force an extra block update around Supplementaries pulley/rope/chain after ALD crank steps. Helps fast crank movement show immediately.")
                .translation("config.analogleverdrag.force_pulley_sync")
            .define("force_pulley_sync", true);
        DEBUG_LOGS = builder
            .comment("Debug logging for lever drugster compatibility. Enable only when collecting latest.log for bug reports.")
                .translation("config.analogleverdrag.debug_logs")
                .define("debug_logs", false);
        builder.pop();

        // Called only after both sections are closed, so SPEC records the full two-section layout.
        SPEC = builder.build();
    }

    /**
     * The private constructor keeps the class from being instantiated; all access goes through the
     * static fields.
     */
    private CommonConfig() {
    }
}
