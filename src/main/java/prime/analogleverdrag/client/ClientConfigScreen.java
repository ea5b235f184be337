/*
 * Provides an in-game settings screen that edits client and common config values across five tabs,
 * and writes them only when Done is pressed. Values load once into string and boolean fields that
 * serve as the working copy. Each tab switch, scroll step or reset calls rebuildLayout, which
 * copies typed text back into those strings and then recreates all widgets and row records. Each
 * frame, render recolors invalid text and draws labels, the scrollbar and hover descriptions; on
 * the Visual tab it also draws draggable previews whose hit boxes the mouse handlers read.
 * saveAndClose parses every numeric string and saves both specs only if all are in range.
 */
package prime.analogleverdrag.client;

import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;

public final class ClientConfigScreen extends Screen {
    /**
     * Inclusive bounds for the four offset fields. They are checked both for the red text while
     * typing and by readInt when saving, so a value such as 401 or -401 blocks saving.
     */
    private static final int MIN_OFFSET = -400;
    private static final int MAX_OFFSET = 400;
    /**
     * Inclusive range for the three sensitivity fields. Text may use a comma as the decimal mark,
     * so "0,5" passes, while "0.005" is below the minimum and fails.
     */
    private static final double MIN_SENSITIVITY = 0.01D;
    private static final double MAX_SENSITIVITY = 10.0D;
    /**
     * Inclusive range shared by the linear and circular interface scale fields.
     */
    private static final double MIN_INTERFACE_SCALE = 0.10D;
    private static final double MAX_INTERFACE_SCALE = 10.0D;
    /**
     * Inclusive range in seconds for both smoothing fields, so 0 is accepted and 0.81 is rejected.
     */
    private static final double MIN_STEP_FADE_SECONDS = 0.0D;
    private static final double MAX_STEP_FADE_SECONDS = 0.80D;
    /**
     * Edit box text colors: NORMAL_TEXT for parseable in-range input and INVALID_TEXT for anything
     * else. INVALID_TEXT also colors the label of a failing value row.
     */
    private static final int NORMAL_TEXT = 0xFFE0E0E0;
    private static final int INVALID_TEXT = 0xFFFF5555;

    /**
     * Unscaled preview sizes in pixels. They match the panel sizes drawn by renderSliderPreview
     * and renderThrottlePreview (44 by 112) and by renderCircularPreview (125 by 125).
     * renderVisualPreviews multiplies them by previewScale for layout and hit boxes.
     */
    private static final int LINEAR_PREVIEW_W = 44;
    private static final int LINEAR_PREVIEW_H = 112;
    private static final int CIRCULAR_PREVIEW_W = 125;
    private static final int CIRCULAR_PREVIEW_H = 125;
    /**
     * Crank preview textures in this mod's namespace; the base, handle and pivot are drawn at 100
     * by 100, 13 by 55 and 15 by 15 pixels.
     */
    private static final ResourceLocation CRANK_BASE = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/base.png");
    private static final ResourceLocation CRANK_LAYER_1 = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/layer1.png");
    private static final ResourceLocation CRANK_LAYER_2 = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/layer2.png");
    private static final ResourceLocation CRANK_LAYER_3 = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/layer3.png");
    private static final ResourceLocation CRANK_LAYER_4 = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/layer4.png");
    private static final ResourceLocation CRANK_LAYER_5 = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/layer5.png");
    private static final ResourceLocation CRANK_LAYER_6 = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/layer6.png");
    private static final ResourceLocation CRANK_HANDLE = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/handle.png");
    private static final ResourceLocation CRANK_PIVOT = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/crank/pivot.png");
    /**
     * Throttle textures of this mod, drawn only when the value settings texture under the create
     * namespace cannot be found.
     */
    private static final ResourceLocation THROTTLE_PANEL = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/throttle/panel.png");
    private static final ResourceLocation THROTTLE_TRACK = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/throttle/track.png");
    private static final ResourceLocation THROTTLE_FILL = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/throttle/fill.png");
    /**
     * Texture from another namespace. Whether it exists in the resource manager decides which path
     * renderThrottlePreview takes, and when it is present its regions are sampled as a 256 by 256
     * atlas.
     */
    private static final ResourceLocation CREATE_VALUE_SETTINGS = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/value_settings.png");
    private static final ResourceLocation THROTTLE_HANDLE = ResourceLocation.fromNamespaceAndPath("analogleverdrag", "textures/gui/throttle/handle.png");

    /**
     * Screen that onClose returns to, both after Cancel and after a successful save.
     */
    private final Screen parent;
    /**
     * Row records for the widgets of the current tab only. Both lists are emptied and refilled on
     * each rebuildLayout, and they drive label drawing, validation colors and hover descriptions.
     */
    private final List<ValueRow> valueRows = new ArrayList<>();
    private final List<ToggleRow> toggleRows = new ArrayList<>();

    /**
     * Tab shown when the screen first opens. Changing it also changes the column layout in
     * computeBounds, since only VISUAL reserves a preview column.
     */
    private Tab currentTab = Tab.VISUAL;
    /**
     * Set after the first load, so that later init calls, such as after a window resize, keep
     * unsaved edits instead of rereading the config.
     */
    private boolean loadedValues;
    /**
     * Number of pixels the form is shifted up. Rows are laid out at contentTop + 6 - formScroll,
     * and the value is kept within 0..maxFormScroll, which is recomputed on each rebuild.
     */
    private int formScroll;
    private int maxFormScroll;

    /**
     * Working copy of the numeric fields as raw text, so an invalid entry survives tab switches
     * and rebuilds. saveAndClose parses these strings, not the edit boxes, after
     * captureVisibleTextFields has refreshed them.
     */
    private String linearXValue;
    private String linearYValue;
    private String circularXValue;
    private String circularYValue;
    private String linearSensitivityValue;
    private String circularSensitivityValue;
    private String compactGearboxSensitivityValue;
    private String interfaceScaleValue;
    private String circularInterfaceScaleValue;
    private String stepFadeSecondsValue;
    private String circularStepFadeSecondsValue;

    /**
     * Working copies of common config flags. They are written to CommonConfig and saved only when
     * Done succeeds.
     */
    private boolean enableCreateAnalogLever;
    private boolean enableDnDecorSteppedLever;
    private boolean enableDnDecorBreakerSwitch;
    private boolean enableCompactGearbox;
    private boolean enableSupplementariesCrank;
    private boolean allowWrenchInversion;
    private boolean allowUnlockCamera;
    private boolean fairCrankMode;
    /**
     * Further working copies of flags, edited by toggle rows through getter and setter lambdas.
     * saveAndClose writes each one to ClientConfig or CommonConfig; closing without saving
     * discards them.
     */
    private boolean clientEnableCreateAnalogLever;
    private boolean clientEnableDnDecorSteppedLever;
    private boolean clientEnableDnDecorBreakerSwitch;
    private boolean clientEnableCompactGearbox;
    private boolean compactGearboxManualGate;
    private boolean compactGearboxSmoothManualGate;
    private boolean clientEnableSupplementariesCrank;
    private boolean forcePulleySync;
    private boolean debugLogs;
    private boolean orientationAwareLinearUi;
    private boolean wrenchInvertsInterface;
    private boolean throttleStyleLinearUi;
    private boolean wrenchPreservesHandlePosition;
    private boolean showInterface;
    private boolean toggleInteraction;
    private boolean useMouseWheelControl;
    private boolean unlockCamera;
    private boolean enableSignalKeybinds;
    private boolean showInterfacePanel;
    private boolean showStepMarkers;
    private boolean breakerSwitchBlockTheme;
    private boolean showBreakerSwitchStepLabels;
    private boolean showFairCrankNumbers;

    /**
     * Edit boxes from the most recent build of each numeric row. They are not cleared on tab
     * switches, so one may refer to a box that is no longer on screen. Its text still equals the
     * stored string, so captureVisibleTextFields only copies back the same value.
     */
    private EditBox linearX;
    private EditBox linearY;
    private EditBox circularX;
    private EditBox circularY;
    private EditBox linearSensitivity;
    private EditBox circularSensitivity;
    private EditBox compactGearboxSensitivity;
    private EditBox interfaceScale;
    private EditBox circularInterfaceScale;
    private EditBox stepFadeSeconds;
    private EditBox circularStepFadeSeconds;

    /**
     * Message shown above the bottom buttons. readInt or readDouble set it on a failed save, any
     * rebuild or reset button clears it, and it is drawn only when its text is non-empty.
     */
    private Component errorMessage = Component.empty();

    /**
     * Layout edges that computeBounds derives from the screen size and the current tab.
     * rebuildLayout, the render helpers and the hit tests all read them, so they hold real values
     * only after the first rebuild.
     */
    private int panelLeft;
    private int panelRight;
    private int panelTop;
    private int panelBottom;
    private int contentLeft;
    private int contentRight;
    private int contentTop;
    private int contentBottom;
    private int infoTop;
    private int dividerX;
    private int formLeft;
    private int formRight;
    private int previewLeft;
    private int previewRight;
    /**
     * Width a row label may use before it wraps, set in rebuildLayout from the space left of the
     * edit field.
     */
    private int labelMaxWidth;
    /**
     * Scale applied to the previews, recomputed each frame by renderVisualPreviews from the free
     * preview area.
     */
    private float previewScale = 1.0F;

    /**
     * Screen-space hit boxes of the four previews, overwritten each frame while the Visual tab is
     * drawn and read by mouse handling and hover text. Before the first Visual frame they are all
     * zero-sized, so nothing matches them.
     */
    private final PreviewRect analogPreviewRect = new PreviewRect();
    private final PreviewRect steppedPreviewRect = new PreviewRect();
    private final PreviewRect breakerPreviewRect = new PreviewRect();
    private final PreviewRect circularPreviewRect = new PreviewRect();

    /**
     * Preview currently being dragged with the left button, or NONE when no drag is active.
     * rebuildLayout resets it, so a scroll or tab change ends a drag.
     */
    private PreviewType activePreviewDrag = PreviewType.NONE;
    /**
     * Dummy signal levels from 0 to 15 shown by the previews. Dragging changes them, resetDefaults
     * restores these starting values, and they are never saved.
     */
    private int analogPreviewSignal = 9;
    private int steppedPreviewSignal = 8;
    private int breakerPreviewSignal = 8;
    private int circularPreviewSignal = 5;

    /**
     * Keeps the parent so that closing returns to it; config values are loaded later, on the first
     * init.
     */
    public ClientConfigScreen(Screen parent) {
        super(Component.translatable("screen.analogleverdrag.config.title"));
        this.parent = parent;
    }

    /**
     * Runs when the screen opens and again whenever its size changes. rebuildLayout recomputes
     * every edge from width and height, while the loaded flag prevents the config from overwriting
     * edits.
     */
    @Override
    protected void init() {
        if (!this.loadedValues) {
            loadValuesFromConfig();
        }
        rebuildLayout();
    }

    /**
     * Copies the current config values into the working fields. Numbers become text, with doubles
     * formatted to two decimals by formatDouble, so 0.6 shows as "0.60".
     */
    private void loadValuesFromConfig() {
        this.linearXValue = Integer.toString(ClientConfig.LINEAR_OFFSET_X.get());
        this.linearYValue = Integer.toString(ClientConfig.LINEAR_OFFSET_Y.get());
        this.circularXValue = Integer.toString(ClientConfig.CIRCULAR_OFFSET_X.get());
        this.circularYValue = Integer.toString(ClientConfig.CIRCULAR_OFFSET_Y.get());
        this.linearSensitivityValue = formatDouble(ClientConfig.LINEAR_SENSITIVITY.get());
        this.circularSensitivityValue = formatDouble(ClientConfig.CIRCULAR_SENSITIVITY.get());
        this.compactGearboxSensitivityValue = formatDouble(ClientConfig.COMPACT_GEARBOX_SENSITIVITY.get());
        this.interfaceScaleValue = formatDouble(ClientConfig.INTERFACE_SCALE.get());
        this.circularInterfaceScaleValue = formatDouble(ClientConfig.CIRCULAR_INTERFACE_SCALE.get());
        this.stepFadeSecondsValue = formatDouble(ClientConfig.STEP_FADE_SECONDS.get());
        this.circularStepFadeSecondsValue = formatDouble(ClientConfig.CIRCULAR_STEP_FADE_SECONDS.get());

        this.enableCreateAnalogLever = CommonConfig.ENABLE_CREATE_ANALOG_LEVER.get();
        this.enableDnDecorSteppedLever = CommonConfig.ENABLE_DNDECOR_STEPPED_LEVER.get();
        this.enableDnDecorBreakerSwitch = CommonConfig.ENABLE_DNDECOR_BREAKER_SWITCH.get();
        this.enableCompactGearbox = CommonConfig.ENABLE_COMPACT_GEARBOX.get();
        this.enableSupplementariesCrank = CommonConfig.ENABLE_SUPPLEMENTARIES_CRANK.get();
        this.allowWrenchInversion = CommonConfig.ALLOW_WRENCH_INVERSION.get();
        this.allowUnlockCamera = CommonConfig.ALLOW_UNLOCK_CAMERA.get();
        this.fairCrankMode = CommonConfig.FAIR_CRANK_MODE.get();
        this.forcePulleySync = CommonConfig.FORCE_PULLEY_SYNC.get();
        this.debugLogs = CommonConfig.DEBUG_LOGS.get();

        this.orientationAwareLinearUi = ClientConfig.ORIENTATION_AWARE_LINEAR_UI.get();
        this.wrenchInvertsInterface = ClientConfig.WRENCH_INVERTS_INTERFACE.get();
        this.throttleStyleLinearUi = ClientConfig.THROTTLE_STYLE_LINEAR_UI.get();
        this.wrenchPreservesHandlePosition = true;
        this.showInterface = ClientConfig.SHOW_INTERFACE.get();
        this.toggleInteraction = ClientConfig.TOGGLE_INTERACTION.get();
        this.useMouseWheelControl = ClientConfig.USE_MOUSE_WHEEL_CONTROL.get();
        this.unlockCamera = ClientConfig.UNLOCK_CAMERA.get();
        this.enableSignalKeybinds = ClientConfig.ENABLE_SIGNAL_KEYBINDS.get();

        this.clientEnableCreateAnalogLever = ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.get();
        this.clientEnableDnDecorSteppedLever = ClientConfig.CLIENT_ENABLE_DNDECOR_STEPPED_LEVER.get();
        this.clientEnableDnDecorBreakerSwitch = ClientConfig.CLIENT_ENABLE_DNDECOR_BREAKER_SWITCH.get();
        this.clientEnableCompactGearbox = ClientConfig.CLIENT_ENABLE_COMPACT_GEARBOX.get();
        this.compactGearboxManualGate = ClientConfig.COMPACT_GEARBOX_MANUAL_GATE.get();
        this.compactGearboxSmoothManualGate = ClientConfig.COMPACT_GEARBOX_SMOOTH_MANUAL_GATE.get();
        this.clientEnableSupplementariesCrank = ClientConfig.CLIENT_ENABLE_SUPPLEMENTARIES_CRANK.get();

        this.showInterfacePanel = ClientConfig.SHOW_INTERFACE_PANEL.get();
        this.showStepMarkers = ClientConfig.SHOW_STEP_MARKERS.get();
        this.breakerSwitchBlockTheme = ClientConfig.BREAKER_SWITCH_BLOCK_THEME.get();
        this.showBreakerSwitchStepLabels = ClientConfig.SHOW_BREAKER_SWITCH_STEP_LABELS.get();
        this.showFairCrankNumbers = ClientConfig.SHOW_FAIR_CRANK_NUMBERS.get();
        this.loadedValues = true;
    }

    /**
     * Recreates every widget of the screen from the working fields, and the order of steps
     * matters. captureVisibleTextFields must run before clearWidgets so typed text is kept.
     * computeBounds must run before any row is placed, because rows use formLeft, formRight and
     * contentTop.
     */
    private void rebuildLayout() {
        captureVisibleTextFields();
        clearWidgets();
        this.valueRows.clear();
        this.toggleRows.clear();
        this.errorMessage = Component.empty();
        this.activePreviewDrag = PreviewType.NONE;
        computeBounds();

        // Spreads five tab buttons evenly, each 74 to 120 wide, across at most 640 pixels of panel
        // width. On an 854-wide screen the panel width 814 is capped to 640 and (640 - 24) / 5 =
        // 123 is capped to 120. The row is then 624 wide and starts at x = 427 - 312 = 115.
        // renderTabHighlight repeats this math and must stay in step with it.
        int gap = 6;
        int totalTabWidth = Math.min(this.panelRight - this.panelLeft, 640);
        int tabWidth = Math.max(74, Math.min(120, (totalTabWidth - gap * 4) / 5));
        int totalTabs = tabWidth * 5 + gap * 4;
        int tabStartX = this.width / 2 - totalTabs / 2;
        int tabY = 34;
        addTabButton(Tab.POSITION, tabStartX, tabY, tabWidth);
        addTabButton(Tab.SENSITIVITY, tabStartX + (tabWidth + gap), tabY, tabWidth);
        addTabButton(Tab.VISUAL, tabStartX + (tabWidth + gap) * 2, tabY, tabWidth);
        addTabButton(Tab.CONTROLS, tabStartX + (tabWidth + gap) * 3, tabY, tabWidth);
        addTabButton(Tab.SERVER, tabStartX + (tabWidth + gap) * 4, tabY, tabWidth);

        // Right-aligns the field and the reset button in the form. On a non-Visual tab of an
        // 854-wide screen the form spans 38..816, which is 778 wide. That gives fieldWidth =
        // min(120, 194) = 120, resetWidth = min(72, 155) = 72 and fieldX = 816 - 120 - 72 - 6 =
        // 618, leaving labels 618 - 38 - 10 = 570 pixels.
        int fieldWidth = Math.max(86, Math.min(120, (this.formRight - this.formLeft) / 4));
        int resetWidth = Math.max(58, Math.min(72, (this.formRight - this.formLeft) / 5));
        int controlGap = 6;
        int fieldX = this.formRight - fieldWidth - resetWidth - controlGap;
        this.labelMaxWidth = Math.max(72, fieldX - this.formLeft - 10);
        // Row tops start 6 pixels below contentTop and move up by the scroll offset. Rows are 26
        // pixels apart, with 34 before a new group.
        int y = this.contentTop + 6 - this.formScroll;

        if (this.currentTab == Tab.POSITION) {
            // Each value row keeps its returned edit box so captureVisibleTextFields can read it
            // later. The default string passed here is what that row's reset button writes.
            this.linearX = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.linear_offset_x", "screen.analogleverdrag.config.linear_offset_x.description", this.linearXValue, "0", ValueType.INT);
            y += 26;
            this.linearY = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.linear_offset_y", "screen.analogleverdrag.config.linear_offset_y.description", this.linearYValue, "0", ValueType.INT);
            y += 34;
            this.circularX = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.circular_offset_x", "screen.analogleverdrag.config.circular_offset_x.description", this.circularXValue, "0", ValueType.INT);
            y += 26;
            this.circularY = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.circular_offset_y", "screen.analogleverdrag.config.circular_offset_y.description", this.circularYValue, "0", ValueType.INT);
            y += 34;
            this.interfaceScale = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.interface_scale", "screen.analogleverdrag.config.interface_scale.description", this.interfaceScaleValue, "0.85", ValueType.SCALE);
            y += 26;
            this.circularInterfaceScale = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.circular_interface_scale", "screen.analogleverdrag.config.circular_interface_scale.description", this.circularInterfaceScaleValue, "0.85", ValueType.SCALE);
        } else if (this.currentTab == Tab.SENSITIVITY) {
            this.linearSensitivity = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.linear_sensitivity", "screen.analogleverdrag.config.linear_sensitivity.description", this.linearSensitivityValue, "0.65", ValueType.DOUBLE);
            y += 26;
            this.circularSensitivity = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.circular_sensitivity", "screen.analogleverdrag.config.circular_sensitivity.description", this.circularSensitivityValue, "0.60", ValueType.DOUBLE);
            y += 26;
            this.compactGearboxSensitivity = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.compact_gearbox_sensitivity", "screen.analogleverdrag.config.compact_gearbox_sensitivity.description", this.compactGearboxSensitivityValue, "0.10", ValueType.DOUBLE);
        } else if (this.currentTab == Tab.VISUAL) {
            // Toggle rows bind to a working field through a getter and a setter lambda. The final
            // argument is the value the row's reset button restores.
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.orientation_aware_linear_ui", "screen.analogleverdrag.config.orientation_aware_linear_ui.description", () -> this.orientationAwareLinearUi, value -> this.orientationAwareLinearUi = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.wrench_inverts_interface", "screen.analogleverdrag.config.wrench_inverts_interface.description", () -> this.wrenchInvertsInterface, value -> this.wrenchInvertsInterface = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, throttleStyleLabel(), throttleStyleDescription(), () -> this.throttleStyleLinearUi, value -> this.throttleStyleLinearUi = value, false);
            y += 26;
            this.stepFadeSeconds = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.ui_smoothing", "screen.analogleverdrag.config.ui_smoothing.description", this.stepFadeSecondsValue, "0.15", ValueType.STEP_FADE);
            y += 26;
            this.circularStepFadeSeconds = addValueRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.circular_ui_smoothing", "screen.analogleverdrag.config.circular_ui_smoothing.description", this.circularStepFadeSecondsValue, "0.15", ValueType.STEP_FADE);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.show_interface", "screen.analogleverdrag.config.show_interface.description", () -> this.showInterface, value -> this.showInterface = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.show_interface_panel", "screen.analogleverdrag.config.show_interface_panel.description", () -> this.showInterfacePanel, value -> this.showInterfacePanel = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.show_step_markers", "screen.analogleverdrag.config.show_step_markers.description", () -> this.showStepMarkers, value -> this.showStepMarkers = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.breaker_switch_block_theme", "screen.analogleverdrag.config.breaker_switch_block_theme.description", () -> this.breakerSwitchBlockTheme, value -> this.breakerSwitchBlockTheme = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.show_breaker_switch_step_labels", "screen.analogleverdrag.config.show_breaker_switch_step_labels.description", () -> this.showBreakerSwitchStepLabels, value -> this.showBreakerSwitchStepLabels = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.show_fair_crank_numbers", "screen.analogleverdrag.config.show_fair_crank_numbers.description", () -> this.showFairCrankNumbers, value -> this.showFairCrankNumbers = value, true);
        } else if (this.currentTab == Tab.CONTROLS) {
            // The Controls tab lists the input toggles first, then, after a larger 34-pixel gap,
            // the client-side per-block switches.
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.toggle_interaction", "screen.analogleverdrag.config.toggle_interaction.description", () -> this.toggleInteraction, value -> this.toggleInteraction = value, false);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.use_mouse_wheel_control", "screen.analogleverdrag.config.use_mouse_wheel_control.description", () -> this.useMouseWheelControl, value -> this.useMouseWheelControl = value, false);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.unlock_camera", "screen.analogleverdrag.config.unlock_camera.description", () -> this.unlockCamera, value -> this.unlockCamera = value, false);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.enable_signal_keybinds", "screen.analogleverdrag.config.enable_signal_keybinds.description", () -> this.enableSignalKeybinds, value -> this.enableSignalKeybinds = value, true);
            y += 34;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.client_enable_create_analog_lever", "screen.analogleverdrag.config.client_enable_create_analog_lever.description", () -> this.clientEnableCreateAnalogLever, value -> this.clientEnableCreateAnalogLever = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.client_enable_dndecor_stepped_lever", "screen.analogleverdrag.config.client_enable_dndecor_stepped_lever.description", () -> this.clientEnableDnDecorSteppedLever, value -> this.clientEnableDnDecorSteppedLever = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.client_enable_dndecor_breaker_switch", "screen.analogleverdrag.config.client_enable_dndecor_breaker_switch.description", () -> this.clientEnableDnDecorBreakerSwitch, value -> this.clientEnableDnDecorBreakerSwitch = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.client_enable_compact_gearbox", "screen.analogleverdrag.config.client_enable_compact_gearbox.description", () -> this.clientEnableCompactGearbox, value -> this.clientEnableCompactGearbox = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.compact_gearbox_manual_gate", "screen.analogleverdrag.config.compact_gearbox_manual_gate.description", () -> this.compactGearboxManualGate, value -> this.compactGearboxManualGate = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.compact_gearbox_smooth_manual_gate", "screen.analogleverdrag.config.compact_gearbox_smooth_manual_gate.description", () -> this.compactGearboxSmoothManualGate, value -> this.compactGearboxSmoothManualGate = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.client_enable_supplementaries_crank", "screen.analogleverdrag.config.client_enable_supplementaries_crank.description", () -> this.clientEnableSupplementariesCrank, value -> this.clientEnableSupplementariesCrank = value, true);
        } else if (this.currentTab == Tab.SERVER) {
            // The Server tab edits the common config flags, which are saved to CommonConfig.SPEC
            // together with the client file.
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.enable_create_analog_lever", "screen.analogleverdrag.config.enable_create_analog_lever.description", () -> this.enableCreateAnalogLever, value -> this.enableCreateAnalogLever = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.enable_dndecor_stepped_lever", "screen.analogleverdrag.config.enable_dndecor_stepped_lever.description", () -> this.enableDnDecorSteppedLever, value -> this.enableDnDecorSteppedLever = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.enable_dndecor_breaker_switch", "screen.analogleverdrag.config.enable_dndecor_breaker_switch.description", () -> this.enableDnDecorBreakerSwitch, value -> this.enableDnDecorBreakerSwitch = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.enable_compact_gearbox", "screen.analogleverdrag.config.enable_compact_gearbox.description", () -> this.enableCompactGearbox, value -> this.enableCompactGearbox = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.enable_supplementaries_crank", "screen.analogleverdrag.config.enable_supplementaries_crank.description", () -> this.enableSupplementariesCrank, value -> this.enableSupplementariesCrank = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.allow_wrench_inversion", "screen.analogleverdrag.config.allow_wrench_inversion.description", () -> this.allowWrenchInversion, value -> this.allowWrenchInversion = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.allow_unlock_camera", "screen.analogleverdrag.config.allow_unlock_camera.description", () -> this.allowUnlockCamera, value -> this.allowUnlockCamera = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.fair_crank_mode", "screen.analogleverdrag.config.fair_crank_mode.description", () -> this.fairCrankMode, value -> this.fairCrankMode = value, false);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.force_pulley_sync", "screen.analogleverdrag.config.force_pulley_sync.description", () -> this.forcePulleySync, value -> this.forcePulleySync = value, true);
            y += 26;
            addToggleRow(this.formLeft, fieldX, fieldWidth, resetWidth, y, "config.analogleverdrag.debug_logs", "screen.analogleverdrag.config.debug_logs.description", () -> this.debugLogs, value -> this.debugLogs = value, false);
        }

        // y is the top of the last row in scrolled coordinates, so adding formScroll back gives
        // its unscrolled top, plus 24 for its height and margin. A Visual tab with 11 rows ends at
        // contentTop + 266 + 24 = contentTop + 290. With 268 pixels of content height,
        // maxFormScroll is 22.
        int contentEndY = y + this.formScroll + 24;
        int availableContentH = Math.max(24, this.contentBottom - this.contentTop);
        int oldMaxFormScroll = this.maxFormScroll;
        this.maxFormScroll = Math.max(0, contentEndY - this.contentTop - availableContentH);
        int clampedScroll = Mth.clamp(this.formScroll, 0, this.maxFormScroll);
        // When the new maximum is smaller than the current offset, as after a resize, the rows
        // just placed used a stale offset. The layout is then rebuilt once more with the clamped
        // value, and this call returns so the bottom buttons are not added twice. The second pass
        // finds the offset already in range and the same maximum, so it does not recurse again.
        if (clampedScroll != this.formScroll || oldMaxFormScroll != this.maxFormScroll) {
            boolean scrollWasTooLarge = this.formScroll > clampedScroll;
            this.formScroll = clampedScroll;
            if (oldMaxFormScroll != this.maxFormScroll && scrollWasTooLarge) {
                rebuildLayout();
                return;
            }
        }

        // Places the Cancel, reset-all and Done buttons centred 30 pixels above the bottom, each
        // 86 to 100 wide. They are added on every rebuild because clearWidgets removed the
        // previous set.
        int buttonY = this.height - 30;
        int buttonW = Math.min(100, Math.max(86, (this.width - 80) / 6));
        int gapBottom = 8;
        int totalBottomW = buttonW * 3 + gapBottom * 2;
        int bottomStartX = this.width / 2 - totalBottomW / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose()).bounds(bottomStartX, buttonY, buttonW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("button.analogleverdrag.reset_defaults"), button -> resetDefaults()).bounds(bottomStartX + buttonW + gapBottom, buttonY, buttonW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose()).bounds(bottomStartX + (buttonW + gapBottom) * 2, buttonY, buttonW, 20).build());
    }

    /**
     * Derives all layout edges from width and height. For an 854 by 480 screen the panel spans
     * 20..834 and 62..438, the content spans 32..822 from y 84, infoTop = max(218, 362) = 362 and
     * contentBottom = 352. The max keeps the description box at least 156 pixels below the panel
     * top on short screens.
     */
    private void computeBounds() {
        this.panelLeft = 20;
        this.panelRight = this.width - 20;
        this.panelTop = 62;
        this.panelBottom = this.height - 42;
        this.contentLeft = this.panelLeft + 12;
        this.contentRight = this.panelRight - 12;
        this.contentTop = this.panelTop + 22;
        this.infoTop = Math.max(this.panelTop + 156, this.panelBottom - 76);
        this.contentBottom = this.infoTop - 10;

        // The Visual tab splits the content into a form column and a preview column of 232 to 360
        // pixels, about five elevenths of the width. For content 790 wide: 790 * 5 / 11 = 359 and
        // dividerX = 822 - 359 - 12 = 451. The form then ends at 443 and the previews span
        // 467..818.
        if (this.currentTab == Tab.VISUAL) {
            int previewColumnWidth = Math.max(232, Math.min(360, (this.contentRight - this.contentLeft) * 5 / 11));
            this.dividerX = this.contentRight - previewColumnWidth - 12;
            this.formLeft = this.contentLeft + 6;
            this.formRight = this.dividerX - 8;
            this.previewLeft = this.dividerX + 16;
            this.previewRight = this.contentRight - 4;
        } else {
            // Other tabs use the full width, and a dividerX of -1 makes renderMainPanel skip the
            // divider line.
            this.dividerX = -1;
            this.formLeft = this.contentLeft + 6;
            this.formRight = this.contentRight - 6;
            this.previewRight = 0;
            this.previewLeft = 0;
        }
    }

    /**
     * Clicking the tab that is already active does nothing. A new tab starts scrolled to the top
     * with maxFormScroll at 0, so the rebuild works out the new tab's range from scratch.
     */
    private void addTabButton(Tab tab, int x, int y, int width) {
        Button button = Button.builder(Component.translatable(tab.translationKey), b -> {
            if (this.currentTab != tab) {
                this.currentTab = tab;
                this.formScroll = 0;
                this.maxFormScroll = 0;
                rebuildLayout();
            }
        }).bounds(x, y, width, 20).build();
        addRenderableWidget(button);
    }

    /**
     * Adds an 18-pixel edit box and a reset button for one numeric setting, records them in
     * valueRows, and caps the text at 16 characters. The row's visibility is decided once here
     * from y; that stays correct because every scroll rebuilds the layout.
     */
    private EditBox addValueRow(int labelX, int fieldX, int fieldWidth, int resetWidth, int y, String labelKey, String descriptionKey, String value, String defaultValue, ValueType type) {
        EditBox box = new EditBox(this.font, fieldX, y, fieldWidth, 18, Component.translatable(labelKey));
        box.setMaxLength(16);
        box.setValue(value);
        box.setTextColor(NORMAL_TEXT);
        boolean rowVisible = isRowVisible(y);
        box.visible = rowVisible;
        box.active = rowVisible;
        addRenderableWidget(box);

        // Reset writes the default text only into the box. The stored string picks it up at the
        // next capture, which runs before any rebuild and on save.
        Button resetButton = Button.builder(Component.translatable("button.analogleverdrag.reset_field"), button -> {
            box.setValue(defaultValue);
            box.setTextColor(NORMAL_TEXT);
            this.errorMessage = Component.empty();
        }).bounds(fieldX + fieldWidth + 6, y, resetWidth, 18).build();
        resetButton.visible = rowVisible;
        resetButton.active = rowVisible;
        addRenderableWidget(resetButton);

        this.valueRows.add(new ValueRow(Component.translatable(labelKey), Component.translatable(descriptionKey), box, resetButton, labelX, y, type));
        return box;
    }

    /**
     * This and supportedBlockDescription are not called from anywhere.
     */
    private Component supportedBlockLabel(String externalBlockKey, String fallbackBlockKey) {
        return localizedName(externalBlockKey, fallbackBlockKey);
    }

    private Component supportedBlockDescription(String externalBlockKey, String fallbackBlockKey) {
        return Component.translatable("screen.analogleverdrag.config.enable_supported_block.description");
    }

    private Component throttleStyleLabel() {
        return Component.translatable("config.analogleverdrag.throttle_style_linear_ui");
    }

    private Component throttleStyleDescription() {
        return Component.translatable("screen.analogleverdrag.config.throttle_style_linear_ui.description");
    }

    /**
     * Uses a translation key from another namespace, as literal text, when the current language
     * defines it. Otherwise it falls back to this mod's translatable key, which resolves when
     * drawn.
     */
    private Component localizedName(String externalKey, String fallbackKey) {
        if (I18n.exists(externalKey)) {
            return Component.literal(I18n.get(externalKey));
        }
        return Component.translatable(fallbackKey);
    }

    /**
     * Overload that turns translation keys into components and delegates to the main addToggleRow.
     */
    private void addToggleRow(int labelX, int fieldX, int fieldWidth, int resetWidth, int y, String labelKey, String descriptionKey, BoolGetter getter, Consumer<Boolean> setter, boolean defaultValue) {
        addToggleRow(labelX, fieldX, fieldWidth, resetWidth, y, Component.translatable(labelKey), Component.translatable(descriptionKey), getter, setter, defaultValue);
    }

    /**
     * Builds an on/off button and a reset button for one boolean setting. The row is created first
     * so both button lambdas can reach row.toggleButton, which is filled in below before either
     * button can be clicked. Each click flips the field through the setter and reads it back
     * through the getter to refresh the button text.
     */
    private void addToggleRow(int labelX, int fieldX, int fieldWidth, int resetWidth, int y, Component label, Component description, BoolGetter getter, Consumer<Boolean> setter, boolean defaultValue) {
        ToggleRow row = new ToggleRow(label, description, labelX, y, getter, setter, defaultValue);

        Button toggleButton = Button.builder(toggleText(getter.get()), button -> {
            setter.accept(!getter.get());
            row.toggleButton.setMessage(toggleText(getter.get()));
        }).bounds(fieldX, y, fieldWidth, 18).build();
        Button resetButton = Button.builder(Component.translatable("button.analogleverdrag.reset_field"), button -> {
            setter.accept(defaultValue);
            row.toggleButton.setMessage(toggleText(getter.get()));
            this.errorMessage = Component.empty();
        }).bounds(fieldX + fieldWidth + 6, y, resetWidth, 18).build();
        boolean rowVisible = isRowVisible(y);
        toggleButton.visible = rowVisible;
        toggleButton.active = rowVisible;
        resetButton.visible = rowVisible;
        resetButton.active = rowVisible;
        row.toggleButton = toggleButton;
        row.resetButton = resetButton;

        addRenderableWidget(toggleButton);
        addRenderableWidget(resetButton);
        this.toggleRows.add(row);
    }

    /**
     * Button text for a boolean: the enabled or the disabled translation.
     */
    private Component toggleText(boolean value) {
        return Component.translatable(value ? "button.analogleverdrag.enabled" : "button.analogleverdrag.disabled");
    }

    protected void applyBlur(float partialTick) {
    }

    /**
     * Draws nothing; render paints its own translucent full-screen fill instead of the default
     * background.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void applyBlur(GuiGraphics graphics) {
    }

    /**
     * Returning false keeps the game running while the screen is open in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Frame order: validation colors come first so edit boxes and labels show the current state.
     * Then the backdrop, title, panel, labels, previews and scrollbar are drawn beneath the
     * widgets, super.render draws the widgets, and the tab outline, description box and error text
     * go on top last.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateValidationColors();
        graphics.fill(0, 0, this.width, this.height, 0x77000000);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        renderMainPanel(graphics);
        renderCurrentTabLabels(graphics);
        if (this.currentTab == Tab.VISUAL) {
            renderVisualPreviews(graphics, mouseX, mouseY);
        }
        renderFormScrollbar(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTabHighlight(graphics);
        renderInfoBox(graphics, mouseX, mouseY);
        if (!this.errorMessage.getString().isEmpty()) {
            graphics.drawCenteredString(this.font, this.errorMessage, this.width / 2, this.height - 54, 0xFFFF6060);
        }
    }

    /**
     * Draws the panel with an offset shadow behind it and one-pixel edge lines. On the Visual tab
     * it adds a vertical divider between the form and preview columns.
     */
    private void renderMainPanel(GuiGraphics graphics) {
        graphics.fill(this.panelLeft + 2, this.panelTop + 3, this.panelRight + 2, this.panelBottom + 3, 0x66000000);
        graphics.fill(this.panelLeft, this.panelTop, this.panelRight, this.panelBottom, -871361512);
        graphics.fill(this.panelLeft, this.panelTop, this.panelRight, this.panelTop + 1, -11709608);
        graphics.fill(this.panelLeft, this.panelBottom - 1, this.panelRight, this.panelBottom, -16447992);
        graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + 1, this.panelBottom, -11709608);
        graphics.fill(this.panelRight - 1, this.panelTop, this.panelRight, this.panelBottom, -16447992);

        if (this.currentTab == Tab.VISUAL && this.dividerX > 0) {
            graphics.fill(this.dividerX, this.contentTop - 8, this.dividerX + 1, this.infoTop - 8, -2006290312);
        }
    }

    /**
     * Position of each tab in the button row; it must match the order rebuildLayout uses when
     * placing the tab buttons.
     */
    private static int tabIndex(Tab tab) {
        return switch (tab) {
            case POSITION -> 0;
            case SENSITIVITY -> 1;
            case VISUAL -> 2;
            case CONTROLS -> 3;
            case SERVER -> 4;
        };
    }

    /**
     * Outlines the active tab with a one-pixel white border just outside its 20-pixel-high button,
     * recomputing the same positions as rebuildLayout.
     */
    private void renderTabHighlight(GuiGraphics graphics) {
        int gap = 6;
        int totalTabWidth = Math.min(this.panelRight - this.panelLeft, 640);
        int tabWidth = Math.max(74, Math.min(120, (totalTabWidth - gap * 4) / 5));
        int totalTabs = tabWidth * 5 + gap * 4;
        int startX = this.width / 2 - totalTabs / 2;
        int x = startX + (tabWidth + gap) * tabIndex(this.currentTab);
        int y = 34;
        graphics.fill(x - 1, y - 1, x + tabWidth + 1, y, 0xFFFFFFFF);
        graphics.fill(x - 1, y + 20, x + tabWidth + 1, y + 21, 0xFFFFFFFF);
        graphics.fill(x - 1, y - 1, x, y + 21, 0xFFFFFFFF);
        graphics.fill(x + tabWidth, y - 1, x + tabWidth + 1, y + 21, 0xFFFFFFFF);
    }

    /**
     * Draws labels for visible rows only, 6 pixels below the row top to line up with the 18-pixel
     * widgets. A value row's label turns red when its current text fails validation; toggle labels
     * are always white.
     */
    private void renderCurrentTabLabels(GuiGraphics graphics) {
        for (ValueRow row : this.valueRows) {
            if (!isRowVisible(row.y)) continue;
            int labelColor = isValueRowValid(row) ? 0xFFFFFFFF : INVALID_TEXT;
            drawTrimmedLabel(graphics, row.label, row.labelX, row.y + 6, labelColor);
        }
        for (ToggleRow row : this.toggleRows) {
            if (!isRowVisible(row.y)) continue;
            drawTrimmedLabel(graphics, row.label, row.labelX, row.y + 6, 0xFFFFFFFF);
        }
    }

    /**
     * A row counts as visible when any part of its 18-pixel height overlaps
     * contentTop..contentBottom, so a row partly cut off at an edge is still shown and active.
     * With contentTop 84, a row at y 66 is visible, since 66 + 18 >= 84, and a row at y 65 is not.
     */
    private boolean isRowVisible(int y) {
        return y + 18 >= this.contentTop && y <= this.contentBottom;
    }

    /**
     * Draws a 2-pixel scrollbar right of the form when there is anything to scroll. The thumb
     * shrinks with the share of content in view but never goes below 14 pixels. With a 264-pixel
     * track and maxFormScroll 22, the thumb is round(264 * 264 / 286) = 244 pixels and travels 20
     * pixels as formScroll goes from 0 to 22.
     */
    private void renderFormScrollbar(GuiGraphics graphics) {
        if (this.maxFormScroll <= 0) return;
        int trackX = this.formRight + 3;
        int trackY1 = this.contentTop + 2;
        int trackY2 = this.contentBottom - 2;
        int trackH = Math.max(8, trackY2 - trackY1);
        graphics.fill(trackX, trackY1, trackX + 2, trackY2, 0x55000000);
        int thumbH = Math.max(14, Math.round(trackH * Math.min(1.0F, (float) trackH / (trackH + this.maxFormScroll))));
        int thumbY = trackY1 + Math.round((trackH - thumbH) * ((float) this.formScroll / Math.max(1, this.maxFormScroll)));
        graphics.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, -860307772);
    }

    private void drawTrimmedLabel(GuiGraphics graphics, Component label, int x, int y, int color) {
        List<FormattedCharSequence> lines = this.font.split(label, Math.max(24, this.labelMaxWidth));
        if (lines.isEmpty()) return;
        if (lines.size() == 1) {
            graphics.drawString(this.font, lines.get(0), x, y, color, true);
            return;
        }
        graphics.drawString(this.font, lines.get(0), x, y - 2, color, true);
        FormattedCharSequence secondLine = lines.get(1);
        if (lines.size() > 2) {
            String fullText = label.getString();
            int firstWidth = this.font.width(lines.get(0));
            // The character count of the first line is estimated from its pixel width, because
            // wrapped lines carry no offset into the original string. If the estimate covers the
            // whole text, the full text is used.
            int approxChars = Math.max(0, this.font.plainSubstrByWidth(fullText, firstWidth).length());
            String remainder = approxChars < fullText.length() ? fullText.substring(approxChars).trim() : fullText;
            int ellipsisWidth = this.font.width("...");
            String trimmed = this.font.plainSubstrByWidth(remainder, Math.max(8, this.labelMaxWidth - ellipsisWidth));
            graphics.drawString(this.font, trimmed + "...", x, y + 8, color, true);
        } else {
            graphics.drawString(this.font, secondLine, x, y + 8, color, true);
        }
    }

    /**
     * Lays out the four previews in one row and stores their hit boxes. 257 is the sum of the
     * unscaled widths, 3 * 44 + 125. For a 351 by 268 area, the width scale is (351 - 16 - 30) /
     * 257 = 1.19 and the height scale is (268 - 16) / 125 = 2.02, so previewScale = 1.19, inside
     * 0.52..1.28.
     */
    private void renderVisualPreviews(GuiGraphics graphics, int mouseX, int mouseY) {
        int previewAreaW = this.previewRight - this.previewLeft;
        int previewAreaH = this.contentBottom - this.contentTop;
        int padding = 8;
        int gap = 10;
        float rowScaleW = (previewAreaW - padding * 2.0F - gap * 3.0F) / 257.0F;
        float rowScaleH = (previewAreaH - padding * 2.0F) / Math.max(LINEAR_PREVIEW_H, CIRCULAR_PREVIEW_H);
        this.previewScale = Mth.clamp(Math.min(1.28F, Math.min(rowScaleW, rowScaleH)), 0.52F, 1.28F);
        // Scaled sizes have floors so small screens keep usable targets. At scale 1.1868 the
        // linear previews are 52 by 133, the circular one 148 by 148, and the gap 12. The row is
        // then 3 * 52 + 148 + 36 = 340 wide and starts at x = 467 + max(8, 5) = 475.
        int linearW = Math.max(24, Math.round(LINEAR_PREVIEW_W * this.previewScale));
        int linearH = Math.max(60, Math.round(LINEAR_PREVIEW_H * this.previewScale));
        int circularW = Math.max(76, Math.round(CIRCULAR_PREVIEW_W * this.previewScale));
        int circularH = Math.max(76, Math.round(CIRCULAR_PREVIEW_H * this.previewScale));

        gap = Math.max(8, Math.round(10 * this.previewScale));
        int rowW = linearW * 3 + circularW + gap * 3;
        int rowH = Math.max(linearH, circularH);
        int startX = this.previewLeft + Math.max(padding, (previewAreaW - rowW) / 2);
        int startY = this.contentTop + Math.max(padding, (previewAreaH - rowH) / 2);
        int linearY = startY + Math.max(0, (rowH - linearH) / 2);
        int circularY = startY + Math.max(0, (rowH - circularH) / 2);

        int analogX = startX;
        int steppedX = analogX + linearW + gap;
        int breakerX = steppedX + linearW + gap;
        int circularDrawX = breakerX + linearW + gap;

        this.analogPreviewRect.set(analogX, linearY, linearW, linearH);
        this.steppedPreviewRect.set(steppedX, linearY, linearW, linearH);
        this.breakerPreviewRect.set(breakerX, linearY, linearW, linearH);
        // Insets the crank hit box by 12 scaled pixels on each side, so clicks in the panel
        // corners do not start a drag. At scale 1.19 the inset is 14 and the box is 120 by 120;
        // each side has a floor of 24.
        int crankHitInset = Math.max(0, Math.round(12 * this.previewScale));
        this.circularPreviewRect.set(circularDrawX + crankHitInset, circularY + crankHitInset,
                Math.max(24, circularW - crankHitInset * 2), Math.max(24, circularH - crankHitInset * 2));

        // Drawing is skipped when the interface is turned off, but the hit boxes above are still
        // stored, so hover outlines and drags still respond on the empty area.
        if (this.showInterface) {
            drawScaledLinearPreview(graphics, this.analogPreviewRect.x, this.analogPreviewRect.y, this.previewScale, this.analogPreviewSignal, this.orientationAwareLinearUi, false, false, false);
            // The stepped and breaker previews differ from the analog one only in their flags: the
            // stepped theme, breaker behaviour, and, for the breaker, the block theme toggle.
            drawScaledLinearPreview(graphics, this.steppedPreviewRect.x, this.steppedPreviewRect.y, this.previewScale, this.steppedPreviewSignal, this.orientationAwareLinearUi, true, false, false);
            drawScaledLinearPreview(graphics, this.breakerPreviewRect.x, this.breakerPreviewRect.y, this.previewScale, this.breakerPreviewSignal, this.orientationAwareLinearUi, true, true, this.breakerSwitchBlockTheme);
            drawScaledCircularPreview(graphics, circularDrawX, circularY, this.previewScale, this.circularPreviewSignal);
        }

        // Outlines appear for the hovered preview and for the one being dragged, even after the
        // pointer has left it.
        if (this.activePreviewDrag != PreviewType.NONE || this.analogPreviewRect.contains(mouseX, mouseY)
                || this.steppedPreviewRect.contains(mouseX, mouseY)
                || this.breakerPreviewRect.contains(mouseX, mouseY)
                || this.circularPreviewRect.contains(mouseX, mouseY)) {
            int outline = 0x55FFFFFF;
            highlightPreview(graphics, this.analogPreviewRect, this.analogPreviewRect.contains(mouseX, mouseY) || this.activePreviewDrag == PreviewType.ANALOG, outline);
            highlightPreview(graphics, this.steppedPreviewRect, this.steppedPreviewRect.contains(mouseX, mouseY) || this.activePreviewDrag == PreviewType.STEPPED, outline);
            highlightPreview(graphics, this.breakerPreviewRect, this.breakerPreviewRect.contains(mouseX, mouseY) || this.activePreviewDrag == PreviewType.BREAKER, outline);
            highlightPreview(graphics, this.circularPreviewRect, this.circularPreviewRect.contains(mouseX, mouseY) || this.activePreviewDrag == PreviewType.CRANK, outline);
        }
    }

    /**
     * Draws a one-pixel frame one pixel outside rect, only when active.
     */
    private void highlightPreview(GuiGraphics graphics, PreviewRect rect, boolean active, int color) {
        if (!active) return;
        graphics.fill(rect.x - 2, rect.y - 2, rect.x + rect.w + 2, rect.y - 1, color);
        graphics.fill(rect.x - 2, rect.y + rect.h + 1, rect.x + rect.w + 2, rect.y + rect.h + 2, color);
        graphics.fill(rect.x - 2, rect.y - 2, rect.x - 1, rect.y + rect.h + 2, color);
        graphics.fill(rect.x + rect.w + 1, rect.y - 2, rect.x + rect.w + 2, rect.y + rect.h + 2, color);
    }

    /**
     * Draws a linear preview at (x, y) in its unscaled 44 by 112 space by pushing a translate and
     * scale. The throttle setting chooses between the textured style and the flat slider style,
     * and the push and pop must stay paired.
     */
    private void drawScaledLinearPreview(GuiGraphics graphics, int x, int y, float scale, int signal, boolean invertedVisual, boolean steppedLeverTheme, boolean breakerSwitchActive, boolean breakerSwitchTheme) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        if (this.throttleStyleLinearUi) {
            renderThrottlePreview(graphics, signal, invertedVisual, breakerSwitchActive);
        } else {
            renderSliderPreview(graphics, signal, invertedVisual, steppedLeverTheme, breakerSwitchActive, breakerSwitchTheme);
        }
        graphics.pose().popPose();
    }

    /**
     * Applies the same transform as the linear preview, for the 125 by 125 crank preview.
     */
    private void drawScaledCircularPreview(GuiGraphics graphics, int x, int y, float scale, int signal) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        renderCircularPreview(graphics, signal);
        graphics.pose().popPose();
    }

    /**
     * Maps a signal to one of three handle positions for the breaker switch: 0..4 gives 0, 5..11
     * gives 0.5 and 12..15 gives 1. Out-of-range signals are clamped first, so -3 gives 0 and 20
     * gives 1.
     */
    private static float breakerSwitchVisualValue(int signal) {
        int clamped = Mth.clamp(signal, 0, 15);
        if (clamped <= 4) return 0.0F;
        if (clamped <= 11) return 0.5F;
        return 1.0F;
    }

    /**
     * Draws an 18-pixel square switch handle from nested fills, centred on the given point. When
     * labels are enabled, the signal number is centred on it.
     */
    private void drawBreakerSwitchHandle(GuiGraphics graphics, Font font, int centerX, int centerY, int signal, boolean showSignalText) {
        int size = 18;
        int x = centerX - size / 2;
        int y = centerY - size / 2;

        graphics.fill(x, y, x + size, y + size, -15461352);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, -6599851);
        graphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, -8441027);
        graphics.fill(x + 3, y + 3, x + size - 3, y + size - 3, -14935006);
        graphics.fill(x + 4, y + 4, x + size - 4, y + size / 2, -14014161);
        graphics.fill(x + 4, y + size - 5, x + size - 4, y + size - 4, -16053490);

        if (showSignalText) {
            String text = String.valueOf(signal);
            int textY = y + (size - 8) / 2;
            drawCentered(graphics, font, text, centerX, textY, -725785, true);
        }
    }

    /**
     * Draws the flat slider preview in order: the optional panel, a framed 8 by 88 bar, the fill,
     * the step ticks, then the handle on top. Colors are picked per theme, and the breaker block
     * theme takes precedence over the stepped theme.
     */
    private void renderSliderPreview(GuiGraphics graphics, int signal, boolean invertedVisual, boolean steppedLeverTheme, boolean breakerSwitchActive, boolean breakerSwitchTheme) {
        int panelW = 44;
        int panelH = 112;
        int barW = 8;
        int barH = 88;
        int barX = (panelW - barW) / 2;
        int barY = 12;
        int slotCenterX = barX + barW / 2;

        int panelFill = breakerSwitchTheme ? -1440735198 : steppedLeverTheme ? -1441655784 : -1441526519;
        int panelTopColor = breakerSwitchTheme ? -4146512 : steppedLeverTheme ? -7432546 : -1524108;
        int panelBottomColor = breakerSwitchTheme ? -11908789 : steppedLeverTheme ? -11577763 : -9553379;
        int panelSide = breakerSwitchTheme ? -6317165 : steppedLeverTheme ? -7432546 : -1524108;
        int panelSideDark = breakerSwitchTheme ? -12632510 : steppedLeverTheme ? -11577763 : -9553379;
        if (this.showInterfacePanel) {
            graphics.fill(2, 3, panelW + 2, panelH + 3, 0x66000000);
            graphics.fill(0, 0, panelW, panelH, panelFill);
            graphics.fill(0, 0, panelW, 1, panelTopColor);
            graphics.fill(0, panelH - 1, panelW, panelH, panelBottomColor);
            graphics.fill(0, 0, 1, panelH, panelSide);
            graphics.fill(panelW - 1, 0, panelW, panelH, panelSideDark);
        }

        int frameOuter = breakerSwitchTheme ? -4409682 : steppedLeverTheme ? -987416 : -4753350;
        int frameInner = breakerSwitchTheme ? -12632510 : steppedLeverTheme ? -14342099 : -14019315;
        graphics.fill(barX - 3, barY - 3, barX + barW + 3, barY + barH + 3, frameOuter);
        graphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, frameInner);
        graphics.fill(barX, barY, barX + barW, barY + barH, breakerSwitchTheme ? -13816527 : steppedLeverTheme ? -14012361 : -15923194);

        int innerX1 = barX + 1;
        int innerX2 = barX + barW - 1;
        int innerY1 = barY + 1;
        int innerY2 = barY + barH - 1;
        int innerH = Math.max(1, innerY2 - innerY1);
        // The fill covers part of the 86-pixel inner bar. At signal 9, not a breaker, 9 / 15 = 0.6
        // and round(86 * 0.6) = 52 pixels, filling y 47..99 from the bottom. With invertedVisual
        // it fills y 13..65 from the top instead.
        float fillValue = breakerSwitchActive ? breakerSwitchVisualValue(signal) : Mth.clamp(signal / 15.0F, 0.0F, 1.0F);
        int filledHeight = Math.round(innerH * fillValue);
        if (filledHeight > 0) {
            int fillY1;
            int fillY2;
            if (invertedVisual) {
                fillY1 = innerY1;
                fillY2 = Math.min(innerY2, innerY1 + filledHeight);
            } else {
                fillY1 = Math.max(innerY1, innerY2 - filledHeight);
                fillY2 = innerY2;
            }
            if (breakerSwitchTheme) {
                graphics.fill(innerX1, fillY1, innerX2, fillY2, -8312013);
                graphics.fill(innerX1 + 1, fillY1, innerX2 - 1, fillY2, -6010285);
            } else if (steppedLeverTheme) {
                int fillWidth = innerX2 - innerX1;
                int stripe = Math.max(1, fillWidth / 3);
                int leftStripeEnd = innerX1 + stripe;
                int rightStripeStart = innerX2 - stripe;
                graphics.fill(innerX1, fillY1, leftStripeEnd, fillY2, -2959912);
                graphics.fill(leftStripeEnd, fillY1, rightStripeStart, fillY2, -1380882);
                graphics.fill(rightStripeStart, fillY1, innerX2, fillY2, -2959912);
            } else {
                graphics.fill(innerX1, fillY1, innerX2, fillY2, -7655395);
                graphics.fill(innerX1 + 1, fillY1, innerX2 - 1, fillY2, -3842265);
            }
        }

        // Breaker bars get a single tick at half height. Other bars get 15 ticks, one per signal
        // step, with every fifth in a different color. Stepped bars draw short ticks at both
        // edges, while the plain bar draws them across its full width.
        if (this.showStepMarkers) {
            if (breakerSwitchActive) {
                int tickY = innerY2 - Math.round(0.5F * innerH);
                graphics.fill(innerX1 - 1, tickY, innerX2 + 1, tickY + 1, -4146512);
            } else {
                for (int i = 1; i <= 15; i++) {
                    int tickY = innerY2 - Math.round((i / 15.0F) * innerH);
                    if (steppedLeverTheme) {
                        int tickColor = (i % 5) == 0 ? -11378580 : -9471098;
                        graphics.fill(innerX1, tickY, innerX1 + 3, tickY + 1, tickColor);
                        graphics.fill(innerX2 - 3, tickY, innerX2, tickY + 1, tickColor);
                    } else {
                        int tickColor = ((i % 5) == 0) ? -1426070874 : 2013253770;
                        graphics.fill(innerX1, tickY, innerX2, tickY + 1, tickColor);
                    }
                }
            }
        }

        // The handle centre uses the full 88-pixel bar rather than the inner 86, so at 0 or 15 it
        // sits on the frame edge. At signal 9, not inverted, the centre is 12 + 88 - round(52.8) =
        // 47.
        int handleW = breakerSwitchActive ? 18 : 28;
        int handleH = breakerSwitchActive ? 18 : 14;
        float handleValue = breakerSwitchActive ? breakerSwitchVisualValue(signal) : signal / 15.0F;
        int handleCenterY = invertedVisual ? barY + Math.round(handleValue * barH)
                : barY + barH - Math.round(handleValue * barH);
        int handleX = slotCenterX - handleW / 2;
        int handleY = handleCenterY - handleH / 2;
        // Shadow fill offset 2 right and 1 down, drawn before the handle in every style.
        graphics.fill(handleX + 2, handleY + 1, handleX + handleW + 2, handleY + handleH + 1, 0x66000000);
        if (breakerSwitchActive) {
            drawBreakerSwitchHandle(graphics, this.font, slotCenterX, handleCenterY, signal, this.showBreakerSwitchStepLabels);
        } else if (steppedLeverTheme) {
            int bodyX1 = handleX + 2;
            int bodyX2 = handleX + handleW - 2;
            graphics.fill(handleX, handleY, handleX + handleW, handleY + handleH, -9824495);
            graphics.fill(handleX + 1, handleY + 1, handleX + handleW - 1, handleY + handleH - 1, -7527397);
            graphics.fill(bodyX1, handleY + 2, bodyX2, handleY + handleH - 2, -8774635);
            // Draws ridges as 2-pixel stripes every 4 pixels across the handle body; the last
            // stripe is cut at the body edge.
            for (int x = bodyX1; x < bodyX2; x += 4) {
                graphics.fill(x, handleY + 2, Math.min(x + 2, bodyX2), handleY + handleH - 2, -6936031);
            }
            graphics.fill(bodyX1, handleY + 2, bodyX2, handleY + 3, -4899022);
            graphics.fill(bodyX1, handleY + handleH - 3, bodyX2, handleY + handleH - 2, -10546675);
            drawCentered(graphics, this.font, String.valueOf(signal), slotCenterX, handleY + 3, -527382, true);
        } else {
            graphics.fill(handleX, handleY, handleX + handleW, handleY + handleH, -1524108);
            graphics.fill(handleX + 1, handleY + 1, handleX + handleW - 1, handleY + handleH - 1, -2975147);
            graphics.fill(handleX + 2, handleY + 2, handleX + handleW - 2, handleY + handleH - 2, -2249110);
            graphics.fill(handleX + 2, handleY + 2, handleX + handleW - 2, handleY + 3, -8029);
            graphics.fill(handleX + 2, handleY + handleH - 3, handleX + handleW - 2, handleY + handleH - 2, -8699617);
            drawCentered(graphics, this.font, String.valueOf(signal), slotCenterX, handleY + 3, -14347766, false);
        }
    }

    /**
     * Draws the textured linear preview. If the value settings texture is available, drawing is
     * handed to renderCreateValueSettingsPreview and this method returns early; that path uses
     * neither the panel toggle nor this class's own throttle textures.
     */
    private void renderThrottlePreview(GuiGraphics graphics, int signal, boolean invertedVisual, boolean breakerSwitchActive) {
        int panelW = 44;
        int panelH = 112;
        if (hasCreateValueSettingsTexture()) {
            renderCreateValueSettingsPreview(graphics, signal, invertedVisual, breakerSwitchActive, panelW, panelH);
            return;
        }
        int trackW = 14;
        int trackH = 88;
        int trackX = (panelW - trackW) / 2;
        int trackY = 12;
        int slotCenterX = trackX + trackW / 2;
        if (this.showInterfacePanel) {
            blitTexture(graphics, THROTTLE_PANEL, 0, 0, panelW, panelH, 44, 112);
        }
        blitTexture(graphics, THROTTLE_TRACK, trackX, trackY, trackW, trackH, 14, 88);

        // Reveals the fill texture from the matching end. Inverted, it draws the texture's top
        // filledHeight rows from the top of the track. Otherwise it draws the bottom rows, from v
        // = 88 - filledHeight, at the bottom. Signal 9 fills round(88 * 0.6) = 53 rows, taken from
        // v 35 and drawn at y 47.
        float fillValue = breakerSwitchActive ? breakerSwitchVisualValue(signal) : Mth.clamp(signal / 15.0F, 0.0F, 1.0F);
        int filledHeight = Math.round(trackH * fillValue);
        if (filledHeight > 0) {
            if (invertedVisual) {
                blitTextureRegion(graphics, THROTTLE_FILL, trackX, trackY, trackW, filledHeight, 0, 0, 14, 88);
            } else {
                int fillY = trackY + trackH - filledHeight;
                blitTextureRegion(graphics, THROTTLE_FILL, trackX, fillY, trackW, filledHeight, 0, 88 - filledHeight, 14, 88);
            }
        }

        int handleW = breakerSwitchActive ? 18 : 30;
        int handleH = breakerSwitchActive ? 18 : 16;
        // The handle follows the same fill value as the bar, so breaker handles snap to the three
        // positions. At signal 9 the centre is y 47, so the 30 by 16 handle is drawn from y 39.
        int handleCenterY = invertedVisual ? trackY + Math.round(fillValue * trackH)
                : trackY + trackH - Math.round(fillValue * trackH);
        int handleX = slotCenterX - handleW / 2;
        int handleY = handleCenterY - handleH / 2;
        if (breakerSwitchActive) {
            graphics.fill(handleX + 2, handleY + 1, handleX + handleW + 2, handleY + handleH + 1, 0x66000000);
            drawBreakerSwitchHandle(graphics, this.font, slotCenterX, handleCenterY, signal, this.showBreakerSwitchStepLabels);
        } else {
            blitTexture(graphics, THROTTLE_HANDLE, handleX, handleY, handleW, handleH, 30, 16);
            drawCentered(graphics, this.font, String.valueOf(signal), slotCenterX, handleY + 4, -14675446, false);
        }
    }

    /**
     * Builds the preview from regions of the 256 by 256 value settings atlas: a 14 by 100 frame
     * centred in the 44 by 112 panel, a 94-pixel bar, and a 20 by 14 cursor.
     */
    private void renderCreateValueSettingsPreview(GuiGraphics graphics, int signal, boolean invertedVisual, boolean breakerSwitchActive, int panelW, int panelH) {
        int frameW = 14;
        int frameH = 100;
        int frameX = (panelW - frameW) / 2;
        int frameY = (panelH - frameH) / 2;
        int trackX = frameX + 3;
        int trackY = frameY + 3;
        int trackH = 94;
        int slotCenterX = trackX + 4;

        drawCreateFrame(graphics, frameX, frameY, frameW, frameH);
        drawCreateValueBar(graphics, trackX, trackY, trackH);

        float value = breakerSwitchActive ? breakerSwitchVisualValue(signal) : Mth.clamp(signal / 15.0F, 0.0F, 1.0F);
        float displayedValue = invertedVisual ? 1.0F - value : value;
        // Offsets the cursor from the frame centre by (1 - 2d) * 42 + 2, so d = 0 gives +44, 0.5
        // gives +2 and 1 gives -40. With frameY 6 the handle top is round(6 + 50 - 7 + offset): 93
        // at the bottom and 9 at the top. Inversion flips d before this step, so inverted previews
        // put 0 at the top.
        float cursorOffset = (1.0F - 2.0F * displayedValue) * 3.0F * 14.0F + 2.0F;
        int handleW = 20;
        int handleH = 14;
        int handleX = slotCenterX - handleW / 2;
        int handleY = Math.round(frameY + frameH / 2.0F - handleH / 2.0F + cursorOffset);
        drawCreateValueCursor(graphics, handleX, handleY, handleW, handleH);
        // Hides the number only for a breaker whose step labels are turned off.
        if (!breakerSwitchActive || this.showBreakerSwitchStepLabels) {
            graphics.drawString(this.font, String.valueOf(signal), handleX + 4, handleY + 3, -14675446, false);
        }
    }

    /**
     * Looks up the atlas in the resource manager on every call, so each linear preview checks for
     * it every frame. Any error, not only a missing resource, counts as absent.
     */
    private static boolean hasCreateValueSettingsTexture() {
        try {
            return Minecraft.getInstance().getResourceManager().getResource(CREATE_VALUE_SETTINGS).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Assembles the frame from the atlas: four 4 by 4 corners, left and right edges tiled from 3
     * by 4 texture strips, and top and bottom edges copied as strips of width - 8 by 3, which is 6
     * pixels for the 14-wide frame.
     */
    private static void drawCreateFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x, y, 4, 4, 65, 9, 256, 256);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x + width - 4, y, 4, 4, 70, 9, 256, 256);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x, y + height - 4, 4, 4, 65, 19, 256, 256);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x + width - 4, y + height - 4, 4, 4, 70, 19, 256, 256);
        blitTiledVertical(graphics, CREATE_VALUE_SETTINGS, x, y + 4, 3, height - 8, 65, 14, 3, 4);
        blitTiledVertical(graphics, CREATE_VALUE_SETTINGS, x + width - 3, y + 4, 3, height - 8, 71, 14, 3, 4);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x + 4, y, width - 8, 3, 0, 24, 256, 256);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x + 4, y + height - 3, width - 8, 3, 0, 27, 256, 256);
    }

    /**
     * Draws a horizontal 8-pixel strip rotated to stand upright. The origin moves to the bar's
     * bottom-left, and a -90 degree turn makes texture x run upward and texture y run right, so
     * the strip covers x..x+8 and y..y+height.
     */
    private static void drawCreateValueBar(GuiGraphics graphics, int x, int y, int height) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y + height, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(-90.0F));
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, 0, 0, height, 8, 7, 0, 256, 256);
        graphics.pose().popPose();
    }

    /**
     * Draws the cursor in three parts: a 3-pixel left cap, a middle section width - 6 pixels wide
     * (14 for the 20-wide cursor), and a 3-pixel right cap, each taken from its own column of the
     * atlas.
     */
    private static void drawCreateValueCursor(GuiGraphics graphics, int x, int y, int width, int height) {
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x, y, 3, height, 0, 9, 256, 256);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x + 3, y, Math.max(1, width - 6), height, 4, 9, 256, 256);
        blitTextureRegion(graphics, CREATE_VALUE_SETTINGS, x + width - 3, y, 3, height, 61, 9, 256, 256);
    }

    /**
     * Fills a tall region by repeating a tileH-high texture slice, with a shorter last slice when
     * height is not a multiple of tileH. A height of 92 with tileH 4 draws 23 full slices, and a
     * height of zero or less draws nothing.
     */
    private static void blitTiledVertical(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int u, int v, int tileW, int tileH) {
        for (int offset = 0; offset < height; ) {
            int h = Math.min(tileH, height - offset);
            blitTextureRegion(graphics, texture, x, y + offset, width, h, u, v, 256, 256);
            offset += h;
        }
    }

    /**
     * Draws the crank preview centred in its 125-pixel square, in order: the optional panel, the
     * base ring, the optional 0..15 labels at radius 49, the handle rotated to the signal's angle,
     * and the pivot on top. Angles come from LeverDragClient.crankAngleDegreesForSignal. Because
     * screen y grows downward, 0 degrees places a label to the right and 90 places it below the
     * centre.
     */
    private void renderCircularPreview(GuiGraphics graphics, int signal) {
        int panelW = CIRCULAR_PREVIEW_W;
        int panelH = CIRCULAR_PREVIEW_H;
        int centerX = panelW / 2;
        int centerY = panelH / 2;
        int labelRadius = 49;

        if (this.showInterfacePanel) {
            graphics.fill(2, 3, panelW + 2, panelH + 3, 0x66000000);
            graphics.fill(0, 0, panelW, panelH, -1156508649);
            graphics.fill(0, 0, panelW, 1, -2235931);
            graphics.fill(0, panelH - 1, panelW, panelH, -11709608);
            graphics.fill(0, 0, 1, panelH, -2235931);
            graphics.fill(panelW - 1, 0, panelW, panelH, -11709608);
        }

        drawCrankRingTextures(graphics, centerX, centerY);

        if (this.showFairCrankNumbers) {
            for (int i = 0; i < 16; i++) {
                double angle = Math.toRadians(LeverDragClient.crankAngleDegreesForSignal(i));
                int labelX = centerX + (int) Math.round(Math.cos(angle) * labelRadius);
                int labelCenterY = centerY + (int) Math.round(Math.sin(angle) * labelRadius);
                int labelY = labelCenterY - this.font.lineHeight / 2;
                // Draws the label of the current signal in white and the rest in another color,
                // each kept inside the panel by drawCenteredClamped.
                int color = i == signal ? 0xFFFFFFFF : -4669756;
                drawCenteredClamped(graphics, this.font, String.valueOf(i), labelX, labelY, color, true, panelW, panelH);
            }
        }

        drawCrankHandleTexture(graphics, centerX, centerY, LeverDragClient.crankAngleDegreesForSignal(signal));
        drawCrankPivotTexture(graphics, centerX, centerY);
    }

    /**
     * Draws only the 100 by 100 base texture, centred on the given point.
     */
    private void drawCrankRingTextures(GuiGraphics graphics, int centerX, int centerY) {
        blitTexture(graphics, CRANK_BASE, centerX - 50, centerY - 50, 100, 100, 100, 100);
    }

    /**
     * Rotates about the centre by angle - 270, so an angle of 270 leaves the texture as drawn. The
     * texture is then shifted so the point 6.5 across and 38.5 down from its top-left lies on the
     * centre; before rotation, 38.5 of its 55 pixels extend above the pivot.
     */
    private void drawCrankHandleTexture(GuiGraphics graphics, int centerX, int centerY, double angleDegrees) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees((float) angleDegrees - 270.0F));
        graphics.pose().translate(-6.5F, -38.5F, 0.0F);
        blitTexture(graphics, CRANK_HANDLE, 0, 0, 13, 55, 13, 55);
        graphics.pose().popPose();
    }

    /**
     * Centres the 15-pixel pivot texture on the crank centre; it is drawn after the handle so it
     * covers the handle's base.
     */
    private void drawCrankPivotTexture(GuiGraphics graphics, int centerX, int centerY) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0.0F);
        graphics.pose().translate(-7.5F, -7.5F, 0.0F);
        blitTexture(graphics, CRANK_PIVOT, 0, 0, 15, 15, 15, 15);
        graphics.pose().popPose();
    }

    /**
     * Draws a whole texture at 1:1 when width and height equal the texture size; a smaller width
     * or height shows only its top-left region.
     */
    private static void blitTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int texWidth, int texHeight) {
        graphics.blit(texture, x, y, 0.0F, 0.0F, width, height, texWidth, texHeight);
    }

    /**
     * Draws the width by height region starting at (u, v) of a texture whose full size is texWidth
     * by texHeight, without stretching.
     */
    private static void blitTextureRegion(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int u, int v, int texWidth, int texHeight) {
        graphics.blit(texture, x, y, u, v, width, height, texWidth, texHeight);
    }

    /**
     * Centres text on centerX by subtracting half its width, using integer division.
     */
    private void drawCentered(GuiGraphics graphics, Font font, String text, int centerX, int y, int color, boolean shadow) {
        int drawX = centerX - font.width(text) / 2;
        graphics.drawString(font, text, drawX, y, color, shadow);
    }

    /**
     * Centres text like drawCentered, then clamps it so the whole string stays inside 0..maxW and
     * 0..maxH. Crank labels near the panel edge are pushed inward instead of being cut off.
     */
    private void drawCenteredClamped(GuiGraphics graphics, Font font, String text, int centerX, int y, int color, boolean shadow, int maxW, int maxH) {
        int drawX = Mth.clamp(centerX - font.width(text) / 2, 0, Math.max(0, maxW - font.width(text)));
        int drawY = Mth.clamp(y, 0, Math.max(0, maxH - font.lineHeight));
        graphics.drawString(font, text, drawX, drawY, color, shadow);
    }

    /**
     * Draws the hovered row's description, or the preview hint, in a box spanning the content
     * width from infoTop to 10 pixels above the panel bottom. The box is pushed 300 units forward
     * so it covers the widgets drawn earlier in the frame. Text wraps to the box width minus 12,
     * and lines that would pass the bottom 10 pixels are dropped.
     */
    private void renderInfoBox(GuiGraphics graphics, int mouseX, int mouseY) {
        Component description = getInfoText(mouseX, mouseY);
        if (description == null) return;

        int x = this.contentLeft;
        int y = this.infoTop;
        int w = this.contentRight - this.contentLeft;
        int h = this.panelBottom - this.infoTop - 10;

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        graphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x66000000);
        graphics.fill(x, y, x + w, y + h, -586675700);
        graphics.fill(x, y, x + w, y + 1, -9801608);
        graphics.fill(x, y + h - 1, x + w, y + h, -15724012);

        List<FormattedCharSequence> lines = this.font.split(description, Math.max(40, w - 12));
        int textY = y + 7;
        for (FormattedCharSequence line : lines) {
            if (textY > y + h - 10) break;
            graphics.drawString(this.font, line, x + 6, textY, -1052689, false);
            textY += 10;
        }
        graphics.pose().popPose();
    }

    /**
     * Checks value rows first, then toggle rows, then the Visual previews. A row's hover band runs
     * from its label to the right edge of its reset button, and from 3 pixels above its top to 21
     * below. During a preview drag the hint stays up wherever the pointer is outside the rows.
     */
    private Component getInfoText(int mouseX, int mouseY) {
        for (ValueRow row : this.valueRows) {
            if (!isRowVisible(row.y)) continue;
            if (mouseX >= row.labelX && mouseX <= row.resetButton.getX() + row.resetButton.getWidth()
                    && mouseY >= row.y - 3 && mouseY <= row.y + 21) {
                return row.description;
            }
        }
        for (ToggleRow row : this.toggleRows) {
            if (!isRowVisible(row.y)) continue;
            if (mouseX >= row.labelX && mouseX <= row.resetButton.getX() + row.resetButton.getWidth()
                    && mouseY >= row.y - 3 && mouseY <= row.y + 21) {
                return row.description;
            }
        }
        if (this.currentTab == Tab.VISUAL && (this.analogPreviewRect.contains(mouseX, mouseY)
                || this.steppedPreviewRect.contains(mouseX, mouseY)
                || this.breakerPreviewRect.contains(mouseX, mouseY)
                || this.circularPreviewRect.contains(mouseX, mouseY)
                || this.activePreviewDrag != PreviewType.NONE)) {
            return Component.translatable("screen.analogleverdrag.config.preview.drag_dummy");
        }
        return null;
    }

    /**
     * Variant without a horizontal amount, routed to the same form scrolling.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        return handleFormScroll(scrollY);
    }

    /**
     * Form scrolling takes the wheel first; the event goes to the base screen only when the form
     * did not move.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return handleFormScroll(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Each wheel notch moves the form 24 pixels, and a positive scrollY scrolls up. At formScroll
     * 10, a notch up gives clamp(10 - 24) = 0 and triggers a rebuild. Another notch up changes
     * nothing and returns false, so no rebuild happens.
     */
    private boolean handleFormScroll(double scrollY) {
        if (this.maxFormScroll <= 0) return false;
        int oldScroll = this.formScroll;
        this.formScroll = Mth.clamp(this.formScroll - (int) Math.round(scrollY * 24.0D), 0, this.maxFormScroll);
        if (this.formScroll != oldScroll) {
            rebuildLayout();
            return true;
        }
        return false;
    }

    /**
     * A left click on a Visual preview starts a drag and sets the signal at once, without reaching
     * the widgets. All other clicks go to the base screen.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.currentTab == Tab.VISUAL && button == 0) {
            PreviewType type = previewAt(mouseX, mouseY);
            if (type != PreviewType.NONE) {
                this.activePreviewDrag = type;
                updatePreviewFromMouse(mouseX, mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * While a preview drag is active, each left-button drag event sets the signal from the current
     * pointer, even outside the preview's box; the result is clamped to the preview's range.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.currentTab == Tab.VISUAL && button == 0 && this.activePreviewDrag != PreviewType.NONE) {
            updatePreviewFromMouse(mouseX, mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Releasing the left button ends any preview drag, on any tab, and consumes the event.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.activePreviewDrag != PreviewType.NONE) {
            this.activePreviewDrag = PreviewType.NONE;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Returns the preview under the pointer, checking left to right, or NONE.
     */
    private PreviewType previewAt(double mouseX, double mouseY) {
        if (this.analogPreviewRect.contains(mouseX, mouseY)) return PreviewType.ANALOG;
        if (this.steppedPreviewRect.contains(mouseX, mouseY)) return PreviewType.STEPPED;
        if (this.breakerPreviewRect.contains(mouseX, mouseY)) return PreviewType.BREAKER;
        if (this.circularPreviewRect.contains(mouseX, mouseY)) return PreviewType.CRANK;
        return PreviewType.NONE;
    }

    /**
     * Updates only the signal of the preview being dragged; NONE does nothing. Linear previews
     * read the pointer's height and the orientation setting, while the crank reads its angle.
     */
    private void updatePreviewFromMouse(double mouseX, double mouseY) {
        switch (this.activePreviewDrag) {
            case ANALOG -> this.analogPreviewSignal = signalFromLinearPreview(mouseY, this.analogPreviewRect, this.orientationAwareLinearUi);
            case STEPPED -> this.steppedPreviewSignal = signalFromLinearPreview(mouseY, this.steppedPreviewRect, this.orientationAwareLinearUi);
            case BREAKER -> this.breakerPreviewSignal = breakerSignalFromLinearPreview(mouseY, this.breakerPreviewRect, this.orientationAwareLinearUi);
            case CRANK -> this.circularPreviewSignal = signalFromCircularPreview(mouseX, mouseY, this.circularPreviewRect);
            default -> {
            }
        }
    }

    /**
     * Maps the pointer height to a signal from 0 to 15. normalized is 0 at the top row of rect and
     * 1 at its last row; normally the top gives 15 and the bottom 0, and inverted swaps that. With
     * height 133 and the pointer 33 below the top, 33 / 132 = 0.25, giving round(11.25) = 11, or 4
     * when inverted. The max keeps a 1-pixel rect from dividing by zero.
     */
    private int signalFromLinearPreview(double mouseY, PreviewRect rect, boolean inverted) {
        double normalized = Mth.clamp((mouseY - rect.y) / Math.max(1.0D, rect.h - 1.0D), 0.0D, 1.0D);
        return inverted ? Mth.clamp((int) Math.round(normalized * 15.0D), 0, 15) : Mth.clamp((int) Math.round((1.0D - normalized) * 15.0D), 0, 15);
    }

    /**
     * Snaps a linear reading to a breaker state and back to that state's signal through
     * LeverAccess, so the breaker preview shows only signals that LeverAccess assigns to some
     * state.
     */
    private int breakerSignalFromLinearPreview(double mouseY, PreviewRect rect, boolean inverted) {
        return LeverAccess.breakerStateToSignal(LeverAccess.breakerSignalToState(signalFromLinearPreview(mouseY, rect, inverted)));
    }

    /**
     * Turns the pointer's direction from the hit box centre into one of 16 steps. atan2 in screen
     * space gives 0 to the right and 90 downward; subtracting 270 makes straight up 0, increasing
     * clockwise, with 22.5 degrees per step. A pointer to the right gives 90 / 22.5 = 4. An offset
     * of 350 degrees gives round(15.56) = 16, which & 15 wraps to 0.
     */
    private int signalFromCircularPreview(double mouseX, double mouseY, PreviewRect rect) {
        double cx = rect.x + rect.w / 2.0D;
        double cy = rect.y + rect.h / 2.0D;
        double angle = positiveModulo(Math.toDegrees(Math.atan2(mouseY - cy, mouseX - cx)), 360.0D);
        double offset = positiveModulo(angle - 270.0D, 360.0D);
        return (int) Math.round(offset / 22.5D) & 15;
    }

    /**
     * Java's % keeps the sign of the dividend, so -90 % 360 is -90. Adding the modulus gives 270,
     * keeping every result in 0..modulo.
     */
    private static double positiveModulo(double value, double modulo) {
        double result = value % modulo;
        return result < 0.0D ? result + modulo : result;
    }

    /**
     * Runs every frame before drawing, so text turns red as soon as it stops being a valid
     * in-range number.
     */
    private void updateValidationColors() {
        for (ValueRow row : this.valueRows) {
            row.box.setTextColor(isValueRowValid(row) ? NORMAL_TEXT : INVALID_TEXT);
        }
    }

    /**
     * Picks the accepted range from the row's type: offsets -400..400, sensitivities 0.01..10,
     * scales 0.1..10, smoothing 0..0.8 seconds, and 0..64 for SERVER_INT.
     */
    private boolean isValueRowValid(ValueRow row) {
        return switch (row.type) {
            case INT -> isValidInt(row.box.getValue(), MIN_OFFSET, MAX_OFFSET);
            case DOUBLE -> isValidDouble(row.box.getValue(), MIN_SENSITIVITY, MAX_SENSITIVITY);
            case SCALE -> isValidDouble(row.box.getValue(), MIN_INTERFACE_SCALE, MAX_INTERFACE_SCALE);
            case STEP_FADE -> isValidDouble(row.box.getValue(), MIN_STEP_FADE_SECONDS, MAX_STEP_FADE_SECONDS);
            case SERVER_INT -> isValidInt(row.box.getValue(), 0, 64);
        };
    }

    /**
     * Accepts surrounding spaces. Empty text, decimals such as "1.5", and numbers beyond int range
     * fail to parse and count as invalid.
     */
    private boolean isValidInt(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text.trim());
            return value >= min && value <= max;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Accepts a comma as the decimal mark by turning it into a dot, so "0,65" reads as 0.65. Text
     * such as "NaN" or "Infinity" parses but is rejected by the finite check.
     */
    private boolean isValidDouble(String text, double min, double max) {
        try {
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            return Double.isFinite(value) && value >= min && value <= max;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Reads every numeric string, including those of tabs not on screen, before writing anything,
     * so one invalid field leaves the whole config untouched and the screen open. Because every
     * read runs, errorMessage ends up describing the last failing field in this order.
     */
    private void saveAndClose() {
        captureVisibleTextFields();
        Integer lx = readInt(this.linearXValue, MIN_OFFSET, MAX_OFFSET);
        Integer ly = readInt(this.linearYValue, MIN_OFFSET, MAX_OFFSET);
        Integer cx = readInt(this.circularXValue, MIN_OFFSET, MAX_OFFSET);
        Integer cy = readInt(this.circularYValue, MIN_OFFSET, MAX_OFFSET);
        Double ls = readDouble(this.linearSensitivityValue, MIN_SENSITIVITY, MAX_SENSITIVITY);
        Double cs = readDouble(this.circularSensitivityValue, MIN_SENSITIVITY, MAX_SENSITIVITY);
        Double cgs = readDouble(this.compactGearboxSensitivityValue, MIN_SENSITIVITY, MAX_SENSITIVITY);
        Double uiScale = readDouble(this.interfaceScaleValue, MIN_INTERFACE_SCALE, MAX_INTERFACE_SCALE);
        Double circularUiScale = readDouble(this.circularInterfaceScaleValue, MIN_INTERFACE_SCALE, MAX_INTERFACE_SCALE);
        Double stepFade = readDouble(this.stepFadeSecondsValue, MIN_STEP_FADE_SECONDS, MAX_STEP_FADE_SECONDS);
        Double circularStepFade = readDouble(this.circularStepFadeSecondsValue, MIN_STEP_FADE_SECONDS, MAX_STEP_FADE_SECONDS);
        if (lx == null || ly == null || cx == null || cy == null || ls == null || cs == null || cgs == null || uiScale == null || circularUiScale == null || stepFade == null || circularStepFade == null) return;

        // All values are set first, then both specs are saved, then the screen returns to its
        // parent.
        ClientConfig.LINEAR_OFFSET_X.set(lx);
        ClientConfig.LINEAR_OFFSET_Y.set(ly);
        ClientConfig.CIRCULAR_OFFSET_X.set(cx);
        ClientConfig.CIRCULAR_OFFSET_Y.set(cy);
        ClientConfig.INTERFACE_SCALE.set(uiScale);
        ClientConfig.CIRCULAR_INTERFACE_SCALE.set(circularUiScale);
        ClientConfig.STEP_FADE_SECONDS.set(stepFade);
        ClientConfig.CIRCULAR_STEP_FADE_SECONDS.set(circularStepFade);
        ClientConfig.LINEAR_SENSITIVITY.set(ls);
        ClientConfig.CIRCULAR_SENSITIVITY.set(cs);
        ClientConfig.COMPACT_GEARBOX_SENSITIVITY.set(cgs);
        ClientConfig.ORIENTATION_AWARE_LINEAR_UI.set(this.orientationAwareLinearUi);
        ClientConfig.WRENCH_INVERTS_INTERFACE.set(this.wrenchInvertsInterface);
        ClientConfig.THROTTLE_STYLE_LINEAR_UI.set(this.throttleStyleLinearUi);
        ClientConfig.WRENCH_PRESERVES_HANDLE_POSITION.set(true);
        ClientConfig.SHOW_INTERFACE.set(this.showInterface);
        ClientConfig.TOGGLE_INTERACTION.set(this.toggleInteraction);
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(this.useMouseWheelControl);
        ClientConfig.UNLOCK_CAMERA.set(this.unlockCamera);
        ClientConfig.ENABLE_SIGNAL_KEYBINDS.set(this.enableSignalKeybinds);
        ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.set(this.clientEnableCreateAnalogLever);
        ClientConfig.CLIENT_ENABLE_DNDECOR_STEPPED_LEVER.set(this.clientEnableDnDecorSteppedLever);
        ClientConfig.CLIENT_ENABLE_DNDECOR_BREAKER_SWITCH.set(this.clientEnableDnDecorBreakerSwitch);
        ClientConfig.CLIENT_ENABLE_COMPACT_GEARBOX.set(this.clientEnableCompactGearbox);
        ClientConfig.COMPACT_GEARBOX_MANUAL_GATE.set(this.compactGearboxManualGate);
        ClientConfig.COMPACT_GEARBOX_SMOOTH_MANUAL_GATE.set(this.compactGearboxSmoothManualGate);
        ClientConfig.CLIENT_ENABLE_SUPPLEMENTARIES_CRANK.set(this.clientEnableSupplementariesCrank);
        ClientConfig.SHOW_INTERFACE_PANEL.set(this.showInterfacePanel);
        ClientConfig.SHOW_STEP_MARKERS.set(this.showStepMarkers);
        ClientConfig.BREAKER_SWITCH_BLOCK_THEME.set(this.breakerSwitchBlockTheme);
        ClientConfig.SHOW_BREAKER_SWITCH_STEP_LABELS.set(this.showBreakerSwitchStepLabels);
        ClientConfig.SHOW_FAIR_CRANK_NUMBERS.set(this.showFairCrankNumbers);

        CommonConfig.ENABLE_CREATE_ANALOG_LEVER.set(this.enableCreateAnalogLever);
        CommonConfig.ENABLE_DNDECOR_STEPPED_LEVER.set(this.enableDnDecorSteppedLever);
        CommonConfig.ENABLE_DNDECOR_BREAKER_SWITCH.set(this.enableDnDecorBreakerSwitch);
        CommonConfig.ENABLE_COMPACT_GEARBOX.set(this.enableCompactGearbox);
        CommonConfig.ENABLE_SUPPLEMENTARIES_CRANK.set(this.enableSupplementariesCrank);
        CommonConfig.ALLOW_WRENCH_INVERSION.set(this.allowWrenchInversion);
        CommonConfig.ALLOW_UNLOCK_CAMERA.set(this.allowUnlockCamera);
        CommonConfig.FAIR_CRANK_MODE.set(this.fairCrankMode);
        CommonConfig.FORCE_PULLEY_SYNC.set(this.forcePulleySync);
        CommonConfig.DEBUG_LOGS.set(this.debugLogs);

        ClientConfig.SPEC.save();
        CommonConfig.SPEC.save();
        onClose();
    }

    /**
     * Parses and range-checks one integer. On failure it sets the error message with the bounds
     * and returns null instead of throwing.
     */
    private Integer readInt(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text.trim());
            if (value < min || value > max) {
                this.errorMessage = Component.translatable("screen.analogleverdrag.config.invalid_int", min, max);
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            this.errorMessage = Component.translatable("screen.analogleverdrag.config.invalid_int", min, max);
            return null;
        }
    }

    /**
     * Works like readInt for decimals, accepting a comma and rejecting non-finite values. The
     * message shows the bounds with two decimals, such as 0.01 and 10.00.
     */
    private Double readDouble(String text, double min, double max) {
        try {
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            if (!Double.isFinite(value) || value < min || value > max) {
                this.errorMessage = Component.translatable("screen.analogleverdrag.config.invalid_double", formatDouble(min), formatDouble(max));
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            this.errorMessage = Component.translatable("screen.analogleverdrag.config.invalid_double", formatDouble(min), formatDouble(max));
            return null;
        }
    }

    /**
     * Copies the text of every edit box built so far into the stored strings. Boxes still null
     * because their tab has never been shown are skipped, and their strings keep the loaded config
     * text.
     */
    private void captureVisibleTextFields() {
        if (this.linearX != null) this.linearXValue = this.linearX.getValue();
        if (this.linearY != null) this.linearYValue = this.linearY.getValue();
        if (this.circularX != null) this.circularXValue = this.circularX.getValue();
        if (this.circularY != null) this.circularYValue = this.circularY.getValue();
        if (this.linearSensitivity != null) this.linearSensitivityValue = this.linearSensitivity.getValue();
        if (this.circularSensitivity != null) this.circularSensitivityValue = this.circularSensitivity.getValue();
        if (this.compactGearboxSensitivity != null) this.compactGearboxSensitivityValue = this.compactGearboxSensitivity.getValue();
        if (this.interfaceScale != null) this.interfaceScaleValue = this.interfaceScale.getValue();
        if (this.circularInterfaceScale != null) this.circularInterfaceScaleValue = this.circularInterfaceScale.getValue();
        if (this.stepFadeSeconds != null) this.stepFadeSecondsValue = this.stepFadeSeconds.getValue();
        if (this.circularStepFadeSeconds != null) this.circularStepFadeSecondsValue = this.circularStepFadeSeconds.getValue();
    }

    /**
     * Puts every working value back to built-in defaults, which match the reset targets of the
     * individual rows, and restores the dummy preview signals. Nothing is saved until Done.
     */
    private void resetDefaults() {
        this.linearXValue = "0";
        this.linearYValue = "0";
        this.circularXValue = "0";
        this.circularYValue = "0";
        this.linearSensitivityValue = "0.65";
        this.circularSensitivityValue = "0.60";
        this.compactGearboxSensitivityValue = "0.10";
        this.interfaceScaleValue = "0.85";
        this.circularInterfaceScaleValue = "0.85";
        this.stepFadeSecondsValue = "0.15";
        this.circularStepFadeSecondsValue = "0.15";

        this.enableCreateAnalogLever = true;
        this.enableDnDecorSteppedLever = true;
        this.enableDnDecorBreakerSwitch = true;
        this.enableCompactGearbox = true;
        this.enableSupplementariesCrank = true;
        this.allowWrenchInversion = true;
        this.allowUnlockCamera = true;
        this.fairCrankMode = false;
        this.forcePulleySync = true;
        this.debugLogs = false;

        this.orientationAwareLinearUi = true;
        this.wrenchInvertsInterface = true;
        this.throttleStyleLinearUi = false;
        this.wrenchPreservesHandlePosition = true;
        this.showInterface = true;
        this.toggleInteraction = false;
        this.useMouseWheelControl = false;
        this.unlockCamera = false;
        this.enableSignalKeybinds = true;

        this.clientEnableCreateAnalogLever = true;
        this.clientEnableDnDecorSteppedLever = true;
        this.clientEnableDnDecorBreakerSwitch = true;
        this.clientEnableCompactGearbox = true;
        this.compactGearboxManualGate = true;
        this.compactGearboxSmoothManualGate = true;
        this.clientEnableSupplementariesCrank = true;

        this.showInterfacePanel = true;
        this.showStepMarkers = true;
        this.breakerSwitchBlockTheme = true;
        this.showBreakerSwitchStepLabels = true;
        this.showFairCrankNumbers = true;
        this.analogPreviewSignal = 9;
        this.steppedPreviewSignal = 8;
        this.breakerPreviewSignal = 8;
        this.circularPreviewSignal = 5;

        // Drop the old text boxes so rebuildLayout does not copy their text back over the defaults
        this.linearX = this.linearY = this.circularX = this.circularY = null;
        this.linearSensitivity = this.circularSensitivity = this.compactGearboxSensitivity = null;
        this.interfaceScale = this.circularInterfaceScale = this.stepFadeSeconds = this.circularStepFadeSeconds = null;

        // The rebuild creates fresh boxes from the default strings and clears any error message.
        rebuildLayout();
    }

    /**
     * Returns to the parent screen without saving; Done also calls this after saving. The null
     * check covers a screen that was never attached to a game instance.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * Formats with two decimals and a dot whatever the user's locale, so 0.6 becomes "0.60" and 10
     * becomes "10.00". The text fields and the error messages both use this format.
     */
    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Tabs of the screen, each with the translation key of its button label.
     */
    private enum Tab {
        POSITION("analogleverdrag.configuration.overlay_position"),
        SENSITIVITY("analogleverdrag.configuration.sensitivity"),
        VISUAL("analogleverdrag.configuration.visual"),
        CONTROLS("analogleverdrag.configuration.controls"),
        SERVER("analogleverdrag.configuration.server");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Selects the validation range that isValueRowValid applies to a value row.
     */
    private enum ValueType {
        INT,
        DOUBLE,
        SCALE,
        STEP_FADE,
        SERVER_INT
    }

    /**
     * Which preview a drag is changing; NONE means no drag.
     */
    private enum PreviewType {
        NONE,
        ANALOG,
        STEPPED,
        BREAKER,
        CRANK
    }

    /**
     * Primitive boolean supplier that toggle rows use to read their working field.
     */
    @FunctionalInterface
    private interface BoolGetter {
        boolean get();
    }

    /**
     * Mutable screen-space rectangle, set each frame. contains is half-open, so x .. x + w - 1 and
     * y .. y + h - 1 are inside.
     */
    private static final class PreviewRect {
        int x;
        int y;
        int w;
        int h;

        void set(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.x + this.w && mouseY >= this.y && mouseY < this.y + this.h;
        }
    }

    /**
     * Widgets and layout of one numeric row. y is the scrolled screen position at build time,
     * which stays correct because every scroll rebuilds all rows.
     */
    private static final class ValueRow {
        final Component label;
        final Component description;
        final EditBox box;
        final Button resetButton;
        final int labelX;
        final int y;
        final ValueType type;

        ValueRow(Component label, Component description, EditBox box, Button resetButton, int labelX, int y, ValueType type) {
            this.label = label;
            this.description = description;
            this.box = box;
            this.resetButton = resetButton;
            this.labelX = labelX;
            this.y = y;
            this.type = type;
        }
    }

    /**
     * Toggle row record; its two buttons are assigned after construction because their click
     * handlers refer back to this row.
     */
    private static final class ToggleRow {
        final Component label;
        final Component description;
        final int labelX;
        final int y;
        final BoolGetter getter;
        final Consumer<Boolean> setter;
        final boolean defaultValue;
        Button toggleButton;
        Button resetButton;

        ToggleRow(Component label, Component description, int labelX, int y, BoolGetter getter, Consumer<Boolean> setter, boolean defaultValue) {
            this.label = label;
            this.description = description;
            this.labelX = labelX;
            this.y = y;
            this.getter = getter;
            this.setter = setter;
            this.defaultValue = defaultValue;
        }
    }
}
