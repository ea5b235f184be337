/*
 * Builds the client-side NeoForge config spec once, in the static initializer, grouping values
 * into position, interface, controls and sensitivity sections. Each push opens a named section
 * that prefixes the keys defined after it until the matching pop. The public final fields are
 * handles that other code reads through get(). They are all assigned before SPEC is built, so any
 * first use of the class produces a complete spec. Ranged values are limited by the spec: offsets
 * to -400..400, scales to 0.10..10, smoothing to 0..0.80 and sensitivities to 0.01..10.
 */
package prime.analogleverdrag.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    /**
     * The finished spec, assigned last, after every value has been defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Overlay offsets kept in the position section; each defaults to 0 and is limited to
     * -400..400, so a saved value outside that range fails the spec's check.
     */
    public static final ModConfigSpec.IntValue LINEAR_OFFSET_X;
    public static final ModConfigSpec.IntValue LINEAR_OFFSET_Y;
    public static final ModConfigSpec.IntValue CIRCULAR_OFFSET_X;
    public static final ModConfigSpec.IntValue CIRCULAR_OFFSET_Y;
    /**
     * Overlay scales, both defaulting to 0.85; the linear and circular overlays are scaled
     * independently.
     */
    public static final ModConfigSpec.DoubleValue INTERFACE_SCALE;
    public static final ModConfigSpec.DoubleValue CIRCULAR_INTERFACE_SCALE;
    /**
     * Smoothing amounts whose stored keys are ui_smoothing and circular_ui_smoothing, not names
     * that follow the field names, so searching config files by field name will not find them.
     */
    public static final ModConfigSpec.DoubleValue STEP_FADE_SECONDS;
    public static final ModConfigSpec.DoubleValue CIRCULAR_STEP_FADE_SECONDS;

    /**
     * Sensitivity multipliers that all share the 0.01..10 range; they differ only in their
     * defaults.
     */
    public static final ModConfigSpec.DoubleValue LINEAR_SENSITIVITY;
    public static final ModConfigSpec.DoubleValue CIRCULAR_SENSITIVITY;
    /**
     * Defaults to 0.1, well below the 0.65 and 0.60 used by the linear and circular controls.
     */
    public static final ModConfigSpec.DoubleValue COMPACT_GEARBOX_SENSITIVITY;

    /**
     * On/off switches spread across the interface and controls sections; each is read at use time
     * through get().
     */
    public static final ModConfigSpec.BooleanValue ORIENTATION_AWARE_LINEAR_UI;
    public static final ModConfigSpec.BooleanValue WRENCH_INVERTS_INTERFACE;
    public static final ModConfigSpec.BooleanValue THROTTLE_STYLE_LINEAR_UI;
    public static final ModConfigSpec.BooleanValue WRENCH_PRESERVES_HANDLE_POSITION;
    public static final ModConfigSpec.BooleanValue SHOW_INTERFACE;
    public static final ModConfigSpec.BooleanValue TOGGLE_INTERACTION;
    public static final ModConfigSpec.BooleanValue USE_MOUSE_WHEEL_CONTROL;
    public static final ModConfigSpec.BooleanValue UNLOCK_CAMERA;
    public static final ModConfigSpec.BooleanValue ENABLE_SIGNAL_KEYBINDS;
    /**
     * Per-block client toggles in the controls section, one each for the Create analog lever, the
     * two DnDecor levers, Compact Gearbox and the Supplementaries crank; all default to true.
     */
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_CREATE_ANALOG_LEVER;
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_DNDECOR_STEPPED_LEVER;
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_DNDECOR_BREAKER_SWITCH;
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_COMPACT_GEARBOX;
    /**
     * Two Compact Gearbox input switches, both on by default; their config text presents the
     * smooth one as a style of the manual H-gate.
     */
    public static final ModConfigSpec.BooleanValue COMPACT_GEARBOX_MANUAL_GATE;
    public static final ModConfigSpec.BooleanValue COMPACT_GEARBOX_SMOOTH_MANUAL_GATE;
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_SUPPLEMENTARIES_CRANK;
    public static final ModConfigSpec.BooleanValue SHOW_INTERFACE_PANEL;
    public static final ModConfigSpec.BooleanValue SHOW_STEP_MARKERS;
    public static final ModConfigSpec.BooleanValue BREAKER_SWITCH_BLOCK_THEME;
    public static final ModConfigSpec.BooleanValue SHOW_BREAKER_SWITCH_STEP_LABELS;
    public static final ModConfigSpec.BooleanValue SHOW_FAIR_CRANK_NUMBERS;

    static {
        // The builder collects definitions and section paths until build is called at the end of
        // this block.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Keys defined until the next pop are stored under the position section, such as
        // position.linear_offset_x.
        builder.push("position");
        LINEAR_OFFSET_X = builder
                .comment("Horizontal offset for the linear lever UI.")
                .translation("config.analogleverdrag.linear_offset_x")
                .defineInRange("linear_offset_x", 0, -400, 400);
        LINEAR_OFFSET_Y = builder
                .comment("Vertical offset for the linear lever UI.")
                .translation("config.analogleverdrag.linear_offset_y")
                .defineInRange("linear_offset_y", 0, -400, 400);
        CIRCULAR_OFFSET_X = builder
                .comment("Horizontal offset for the circular crank UI.")
                .translation("config.analogleverdrag.circular_offset_x")
                .defineInRange("circular_offset_x", 0, -400, 400);
        CIRCULAR_OFFSET_Y = builder
                .comment("Vertical offset for the circular crank UI.")
                .translation("config.analogleverdrag.circular_offset_y")
                .defineInRange("circular_offset_y", 0, -400, 400);
        // Range 0.10..10 keeps the scale above zero, and the default 0.85 is the size the config
        // text calls the original.
        INTERFACE_SCALE = builder
                .comment("Scale for the drag interface overlay. 0.85 is the original size.")
                .translation("config.analogleverdrag.interface_scale")
                .defineInRange("interface_scale", 0.85D, 0.10D, 10.00D);
        CIRCULAR_INTERFACE_SCALE = builder
                .comment("Scale for the circular crank interface overlay. 0.85 is the normal size.")
                .translation("config.analogleverdrag.circular_interface_scale")
                .defineInRange("circular_interface_scale", 0.85D, 0.10D, 10.00D);
        // Closes the position section; each push here needs a matching pop before the next section
        // opens, or later keys nest under the wrong path.
        builder.pop();

        // Display options for the overlays. SHOW_INTERFACE hides only the visuals, and dragging
        // keeps working.
        builder.push("interface");
        // Defaults to true, so wall-mounted linear levers use the inverted vertical layout unless
        // this is turned off.
        ORIENTATION_AWARE_LINEAR_UI = builder
                .comment("If enabled, wall-mounted linear levers use inverted vertical UI: signal 0 at top and 15 at bottom. Disable to keep one direction everywhere.")
                .translation("config.analogleverdrag.orientation_aware_linear_ui")
                .define("orientation_aware_linear_ui", true);
        WRENCH_INVERTS_INTERFACE = builder
                .comment("If enabled, using a Create wrench to invert a lever also flips the linear drag interface. Wall-mounted inversion remains a separate setting.")
                .translation("config.analogleverdrag.wrench_inverts_interface")
                .define("wrench_inverts_interface", true);
        THROTTLE_STYLE_LINEAR_UI = builder
                .comment("If enabled, Create and DnDecor linear levers use the texture-packable throttle-style overlay instead of the classic ALD slider.")
                .translation("config.analogleverdrag.throttle_style_linear_ui")
                .define("throttle_style_linear_ui", false);
        // Stored under the key ui_smoothing; renaming the key would leave values already saved
        // under the old name unread.
        STEP_FADE_SECONDS = builder
                .comment("UI smoothing for the linear/throttle interface. 0.15 matches the quick Aeronautics-style catch-up; 0.00 snaps instantly; higher values are slower.")
                .translation("config.analogleverdrag.ui_smoothing")
                .defineInRange("ui_smoothing", 0.15D, 0.00D, 0.80D);
        // Its own key and range let the crank overlay be smoothed separately from the linear one,
        // with the same 0.15 default.
        CIRCULAR_STEP_FADE_SECONDS = builder
                .comment("UI smoothing for the circular crank interface only. 0.15 matches the linear throttle-style catch-up; 0.00 snaps instantly; higher values are slower.")
                .translation("config.analogleverdrag.circular_ui_smoothing")
                .defineInRange("circular_ui_smoothing", 0.15D, 0.00D, 0.80D);
        // Still defined so that existing config files keep their key. Gameplay ignores it.
        WRENCH_PRESERVES_HANDLE_POSITION = builder
                .comment("Deprecated/internal compatibility flag. Wrench inversion now always preserves the in-world handle position for Create and DnDecor levers; this value is ignored by gameplay code.")
                .translation("config.analogleverdrag.wrench_preserves_handle_position")
                .define("wrench_preserves_handle_position", true);
        // Defaults to true, so the overlay is visible unless a player turns it off.
        SHOW_INTERFACE = builder
                .comment("If enabled, the drag interface overlay is shown. Disable to keep drag control active but hide all drag HUD/interface visuals.")
                .translation("config.analogleverdrag.show_interface")
                .define("show_interface", true);
        // Defaults to false, which keeps the hold-to-drag behaviour that the config text calls
        // classic.
        TOGGLE_INTERACTION = builder
                .comment("If enabled, click a supported lever once to open the drag interface and click Use again to close it. Disable for the classic hold-to-drag behavior.")
                .translation("config.analogleverdrag.toggle_interaction")
                .define("toggle_interaction", false);
        // Controls only the outer panel; the lever element itself is still drawn.
        SHOW_INTERFACE_PANEL = builder
                .comment("If enabled, the outer rectangular overlay panel is drawn around the lever UI. Disable to show only the lever element itself.")
                .translation("config.analogleverdrag.show_interface_panel")
                .define("show_interface_panel", true);
        // On by default, and also required by the breaker switch step labels.
        SHOW_STEP_MARKERS = builder
                .comment("If enabled, discrete step markers are drawn on the linear lever UI.")
                .translation("config.analogleverdrag.show_step_markers")
                .define("show_step_markers", true);
        // On by default; when off, the breaker switch uses the normal DnDecor linear lever
        // colours.
        BREAKER_SWITCH_BLOCK_THEME = builder
                .comment("If enabled, DnDecor breaker switch uses its own dark red/gray overlay theme. If disabled, it uses the normal DnDecor linear lever colors.")
                .translation("config.analogleverdrag.breaker_switch_block_theme")
                .define("breaker_switch_block_theme", true);
        // These labels depend on SHOW_STEP_MARKERS also being on.
        SHOW_BREAKER_SWITCH_STEP_LABELS = builder
                .comment("If enabled, DnDecor breaker switch shows 0/8/15 labels next to its three allowed positions. Requires step markers to be enabled.")
                .translation("config.analogleverdrag.show_breaker_switch_step_labels")
                .define("show_breaker_switch_step_labels", true);
        // Affects only the numbers drawn on the crank overlay; the config text states it changes
        // neither timing nor redstone.
        SHOW_FAIR_CRANK_NUMBERS = builder
                .comment("If enabled, the circular crank UI shows 0..15 numbers in both normal and fair crank modes. Visual only; does not change timing or redstone.")
                .translation("config.analogleverdrag.show_fair_crank_numbers")
                .define("show_fair_crank_numbers", true);
        builder.pop();

        // Input-related switches, including the per-block client toggles, live in the controls
        // section.
        builder.push("controls");
        // Off by default, so signal follows mouse movement while Use is held unless this is turned
        // on.
        USE_MOUSE_WHEEL_CONTROL = builder
                .comment("If enabled, the drag interface changes signal with the mouse wheel instead of mouse movement while Use is held.")
                .translation("config.analogleverdrag.use_mouse_wheel_control")
                .define("use_mouse_wheel_control", false);
        // Off by default; when on, the config text points to the mouse wheel or keybinds for
        // changing the signal, since mouse movement turns the camera.
        UNLOCK_CAMERA = builder
                .comment("If enabled, the camera stays unlocked while the lever interface is open. Mouse movement looks around; use the mouse wheel or lever keybinds to change signal.")
                .translation("config.analogleverdrag.unlock_camera")
                .define("unlock_camera", false);
        // On by default, letting the increase and decrease signal keys act while the interface is
        // open.
        ENABLE_SIGNAL_KEYBINDS = builder
                .comment("If enabled, the configured increase/decrease lever signal keys work while the lever interface is open.")
                .translation("config.analogleverdrag.enable_signal_keybinds")
                .define("enable_signal_keybinds", true);
        CLIENT_ENABLE_CREATE_ANALOG_LEVER = builder
                .comment("Client-side toggle: show/use ALD UI for Create analog lever on this client.")
                .translation("config.analogleverdrag.client_enable_create_analog_lever")
                .define("client_enable_create_analog_lever", true);
        CLIENT_ENABLE_DNDECOR_STEPPED_LEVER = builder
                .comment("Client-side toggle: show/use ALD UI for DnDecor stepped lever on this client.")
                .translation("config.analogleverdrag.client_enable_dndecor_stepped_lever")
                .define("client_enable_dndecor_stepped_lever", true);
        CLIENT_ENABLE_DNDECOR_BREAKER_SWITCH = builder
                .comment("Client-side toggle: show/use ALD UI for DnDecor breaker switch on this client.")
                .translation("config.analogleverdrag.client_enable_dndecor_breaker_switch")
                .define("client_enable_dndecor_breaker_switch", true);
        // Adds input helpers while the gearbox keeps its own interface, as its config text
        // describes.
        CLIENT_ENABLE_COMPACT_GEARBOX = builder
                .comment("Client-side toggle: enable lever drugster input helpers for Compact Gearbox manual gear selector / sequential gearbox on this client without replacing the original gearbox UI.")
                .translation("config.analogleverdrag.client_enable_compact_gearbox")
                .define("client_enable_compact_gearbox", true);
        // On by default, giving the H-pattern route through neutral; when off, diagonal quick
        // zones choose gears at once.
        COMPACT_GEARBOX_MANUAL_GATE = builder
                .comment("If enabled, Compact Gearbox mouse input behaves like a manual H-pattern shifter: move through neutral first, then up/down into a gear. If disabled, diagonal quick zones select gears immediately.")
                .translation("config.analogleverdrag.compact_gearbox_manual_gate")
                .define("compact_gearbox_manual_gate", true);
        COMPACT_GEARBOX_SMOOTH_MANUAL_GATE = builder
                .comment("If enabled, Compact Gearbox manual H-gate uses real mouse-driven stick movement through neutral and along the H path. If disabled, it uses the older firm stepped lane/gear clicks.")
                .translation("config.analogleverdrag.compact_gearbox_smooth_manual_gate")
                .define("compact_gearbox_smooth_manual_gate", true);
        // The Supplementaries crank toggle, the last definition in the controls section before its
        // pop.
        CLIENT_ENABLE_SUPPLEMENTARIES_CRANK = builder
                .comment("Client-side toggle: show/use ALD UI for Supplementaries crank on this client.")
                .translation("config.analogleverdrag.client_enable_supplementaries_crank")
                .define("client_enable_supplementaries_crank", true);
        builder.pop();

        // Sensitivity values sit in their own section, so their keys read like
        // sensitivity.linear_sensitivity.
        builder.push("sensitivity");
        LINEAR_SENSITIVITY = builder
                .comment("Sensitivity for Create and DnDecor linear levers.")
                .translation("config.analogleverdrag.linear_sensitivity")
                .defineInRange("linear_sensitivity", 0.65D, 0.01D, 10.00D);
        CIRCULAR_SENSITIVITY = builder
                .comment("Sensitivity for the Supplementaries circular crank.")
                .translation("config.analogleverdrag.circular_sensitivity")
                .defineInRange("circular_sensitivity", 0.60D, 0.01D, 10.00D);
        // Its config text notes that lower values make H-gate movement stiffer and less likely to
        // skip through neutral.
        COMPACT_GEARBOX_SENSITIVITY = builder
                .comment("Sensitivity for Compact Gearbox manual selector mouse input. Lower values make H-gate movement stiffer and less likely to skip through neutral.")
                .translation("config.analogleverdrag.compact_gearbox_sensitivity")
                .defineInRange("compact_gearbox_sensitivity", 0.1D, 0.01D, 10.00D);
        builder.pop();

        // Must stay after the last pop and every definition; anything defined on the builder after
        // this line would not be in SPEC.
        SPEC = builder.build();
    }

    /**
     * Private so the class is never instantiated; it only holds static config handles.
     */
    private ClientConfig() {
    }
}
