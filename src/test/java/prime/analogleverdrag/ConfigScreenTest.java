/*
 * Drives the mod's config screen the way a player would: it is built from the screen factory
 * registered on Host's container, and widgets are clicked by their label, typed into with
 * Backspace and charTyped, scrolled and dragged. Toggles are found by an Enabled or Disabled
 * message and reset buttons as the child right after their row, while private screen state such as
 * the error message and preview signals is read by reflection. Assertions cover the live config
 * values, the files on disk and a full return to defaults after cancel, escape or reset, and
 * closeScreen clears the screen after each test.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import example.Host;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;

/** The config screen, opened through the registered factory and driven through its input methods. */
class ConfigScreenTest {
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * An empty screen that closing the config screen must hand back to, checked with assertSame.
     */
    private final Screen parent = new Screen(Component.literal("Parent")) {
    };
    private Screen screen;

    @AfterEach
    void closeScreen() {
        // Leaves no screen open for the next test, whatever the outcome.
        mc.setScreen(null);
    }

    @Test
    void editsOnSeveralTabsAreSavedByDoneToBothConfigsAndFiles() {
        TestWorld.open();
        open();
        press("Position");
        type("Linear Offset X", "25");
        press("Controls");
        click(toggle(0)); // Toggle Interaction: off -> on
        press("Server");
        click(toggle(0)); // Enable Create Analog Lever: on -> off
        press("Position");
        assertEquals("25", field("Linear Offset X").getValue()); // kept across tab switches
        // Done writes every tab's edits, which the assertions read back both from the config
        // values and from the files.
        press("Done");

        assertSame(parent, mc.screen);
        assertEquals(25, ClientConfig.LINEAR_OFFSET_X.get());
        assertTrue(ClientConfig.TOGGLE_INTERACTION.get());
        assertFalse(CommonConfig.ENABLE_CREATE_ANALOG_LEVER.get());
        // Through Number, so whatever numeric type the file reader returns compares as an int.
        assertEquals(25, ((Number) stored(ModConfig.Type.CLIENT, "position.linear_offset_x")).intValue());
        assertEquals(true, stored(ModConfig.Type.CLIENT, "interface.toggle_interaction"));
        assertEquals(false, stored(ModConfig.Type.COMMON, "enabled_controls.enable_create_analog_lever"));
    }

    @Test
    void outOfRangeOrNonNumericTextTurnsRedAndBlocksDoneButCommaDecimalsSave() {
        TestWorld.open();
        open();
        String[][] cases = { // tab, field, bad text, message, good text
                {"Position", "Linear Offset X", "401", "Enter a whole number from -400 to 400.", "-400"},
                {"Position", "Linear Offset X", "12a", "Enter a whole number from -400 to 400.", "-400"},
                {"Sensitivity", "Linear Sensitivity", "10.5", "Enter a number from 0.01 to 10.00.", "0,5"},
                {"Sensitivity", "Linear Sensitivity", "fast", "Enter a number from 0.01 to 10.00.", "0,5"}};
        for (String[] c : cases) {
            press(c[0]);
            type(c[1], c[2]);
            render(0, 0);
            // 0xFFFF5555 is the red text color an invalid field gets once rendered.
            assertEquals(0xFFFF5555, field(c[1]).getTextColor(), c[2]);
            press("Done");
            // Done refuses while a field is invalid: the screen stays, its error message names the
            // range, and no config value has changed.
            assertSame(screen, mc.screen, c[2]);
            assertEquals(c[3], ((Component) get(screen, "errorMessage")).getString());
            render(0, 0);
            assertDefaults();
            // The good text makes the field valid again; the comma in 0,5 parses as a decimal
            // point, so 0.5 is what gets saved.
            type(c[1], c[4]);
            render(0, 0);
            assertNotEquals(0xFFFF5555, field(c[1]).getTextColor(), c[4]);
        }
        press("Done");
        assertSame(parent, mc.screen);
        assertEquals(-400, ClientConfig.LINEAR_OFFSET_X.get());
        assertEquals(0.5D, ClientConfig.LINEAR_SENSITIVITY.get());
    }

    @Test
    void eachTabShowsItsOwnRowsRendersAndOverflowingFormsScroll() {
        TestWorld.open();
        open();
        String[][] tabs = { // tab, its text fields, its toggle count
                {"Position", "Linear Offset X|Linear Offset Y|Crank Offset X|Crank Offset Y|Interface Scale|Crank Interface Scale", "0"},
                {"Sensitivity", "Linear Sensitivity|Crank Sensitivity|Gearbox Sensitivity", "0"},
                {"Visual", "UI Smoothing|Crank UI Smoothing", "9"},
                {"Controls", "", "11"},
                {"Server", "", "10"}};
        for (String[] tab : tabs) {
            press(tab[0]);
            // An EditBox's message is its label, so joining them gives the tab's field names in
            // the order they were added.
            List<String> boxes = screen.children().stream().filter(w -> w instanceof EditBox).map(ConfigScreenTest::text).toList();
            assertEquals(tab[1], String.join("|", boxes), tab[0]);
            assertEquals(Integer.parseInt(tab[2]), toggles().size(), tab[0]);
            // Hovering just inside the seventh child exercises the description tooltip when the
            // row renders.
            AbstractWidget reset = screen.children().get(6);
            render(0, 0);
            render(reset.getX() + 1, reset.getY() + 1); // hovering a row shows its description
        }

        press("Sensitivity"); // fits the 427x240 window: the wheel moves nothing
        assertFalse(screen.mouseScrolled(100, 120, 0, -1));
        // With nothing to scroll the field stays at y 90.
        assertEquals(90, field("Linear Sensitivity").getY());

        press("Visual"); // overflows: a notch moves the rows 24 px and scrolled-in rows become usable
        int y = field("UI Smoothing").getY();
        // Row 8 starts below the visible area and is inactive, so it cannot be clicked until
        // scrolled in.
        assertFalse(toggle(8).active);
        assertTrue(screen.mouseScrolled(100, 120, 0, -1));
        assertEquals(y - 24, field("UI Smoothing").getY());
        // Ten more notches bring row 8 into view, where it becomes visible, active and clickable.
        for (int i = 0; i < 10; i++) {
            screen.mouseScrolled(100, 120, 0, -1);
        }
        assertTrue(toggle(8).visible && toggle(8).active);
        click(toggle(8));
        assertEquals("Disabled", text(toggle(8)));
        render(0, 0);
        press("Position");
        press("Visual");
        assertEquals(y, field("UI Smoothing").getY()); // a tab switch resets the scroll
    }

    @Test
    void togglesFlipAndEveryResetRestoresItsDefault() {
        TestWorld.open();
        open();
        Button toggle = toggle(0); // Orientation-Aware Linear UI, default on
        // Each click flips the toggle, so three clicks from the default on read off, on, off.
        for (String expected : List.of("Disabled", "Enabled", "Disabled")) {
            click(toggle);
            assertEquals(expected, text(toggle));
        }
        // The row's reset button brings it back to Enabled after the third click left it Disabled.
        click(next(toggle));
        assertEquals("Enabled", text(toggle));

        type("UI Smoothing", "0.5");
        press("Position");
        press("Visual");
        click(next(field("UI Smoothing")));
        // The typed 0.5 survived the tab switch, and the field's reset restores the 0.15 default.
        assertEquals("0.15", field("UI Smoothing").getValue());

        click(toggle(0));
        type("UI Smoothing", "0.4");
        press("Position");
        type("Linear Offset X", "7");
        // Reset All restores rows on every tab, not just the one shown: the Visual edits made
        // before switching to Position come back too.
        press("Reset All");
        assertEquals("0", field("Linear Offset X").getValue());
        press("Visual");
        assertEquals("Enabled", text(toggle(0)));
        assertEquals("0.15", field("UI Smoothing").getValue());
        press("Done");
        assertSame(parent, mc.screen);
        // Done after Reset All saves nothing but defaults.
        assertDefaults();
    }

    @Test
    void draggingEachPreviewChangesOnlyItsPreviewSignal() {
        TestWorld.open();
        open();
        render(0, 0); // places the preview rectangles
        // Orientation-aware (inverted) linear previews: top 0, bottom 15; the breaker snaps to 0/8/15.
        dragLinear("analog", 6, 6);
        dragLinear("stepped", 6, 6);
        // Step 10 lies between the breaker's snap points and lands on 8.
        dragLinear("breaker", 10, 8);

        Object crank = get(screen, "circularPreviewRect");
        // The centre of the crank preview, from which the clicks below are offset by 20 px in each
        // direction.
        int cx = (int) get(crank, "x") + (int) get(crank, "w") / 2;
        int cy = (int) get(crank, "y") + (int) get(crank, "h") / 2;
        screen.mouseClicked(cx + 20, cy, 0); // right of the pivot: 4
        assertEquals(4, get(screen, "circularPreviewSignal"));
        screen.mouseDragged(cx, cy + 20, 0, -20, 20); // below: 8
        assertEquals(8, get(screen, "circularPreviewSignal"));
        render(cx, cy + 20);
        screen.mouseDragged(cx - 20, cy, 0, -20, -20); // left: 12
        assertEquals(12, get(screen, "circularPreviewSignal"));
        screen.mouseReleased(cx - 20, cy, 0);
        screen.mouseDragged(cx, cy - 20, 0, 20, -20); // released: no longer follows
        assertEquals(12, get(screen, "circularPreviewSignal"));

        // The third toggle switches the previews to the throttle style so that path renders; its
        // reset puts the setting back.
        click(toggle(2)); // the throttle-style previews render too
        render(cx, cy);
        click(next(toggle(2)));
        // Preview drags leave the config untouched: defaults hold before and after Done.
        assertDefaults();
        press("Done");
        assertDefaults();
    }

    @Test
    void cancelAndEscapeEachDiscardEveryEdit() {
        TestWorld.open();
        for (String close : List.of("Cancel", "Escape")) {
            open();
            press("Position");
            type("Linear Offset X", "12");
            press("Server");
            click(toggle(0));
            if (close.equals("Cancel")) {
                press("Cancel");
            } else {
                // 256 is GLFW's Escape key code.
                screen.keyPressed(256, 0, 0);
            }
            assertSame(parent, mc.screen, close);
            assertDefaults();
            open();
            press("Position");
            // A reopened screen reads the saved config, so neither discarded edit shows.
            assertEquals("0", field("Linear Offset X").getValue(), close);
            press("Server");
            assertEquals("Enabled", text(toggle(0)), close);
        }
    }

    private void open() {
        // Gets the factory AnalogLeverDrag registered on the container; orElseThrow fails the test
        // if none was registered.
        screen = Host.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(Host.CONTAINER, parent);
        mc.setScreen(screen);
    }

    /** Presses at the top of a linear preview, drags to a step, then past the bottom, and releases. */
    private void dragLinear(String preview, int step, int expected) {
        Object rect = get(screen, preview + "PreviewRect");
        String signal = preview + "PreviewSignal";
        int x = (int) get(rect, "x") + (int) get(rect, "w") / 2;
        int top = (int) get(rect, "y");
        int h = (int) get(rect, "h");
        screen.mouseClicked(x, top, 0);
        assertEquals(0, get(screen, signal), signal);
        // The y for a step is top + (h - 1) * step / 15, so step 6 sits 40% of the way down and
        // step 15 on the bottom row.
        screen.mouseDragged(x, top + (h - 1) * step / 15.0D, 0, 0, 1);
        assertEquals(expected, get(screen, signal), signal);
        screen.mouseDragged(x, top + h + 30, 0, 0, 1); // outside the rectangle the drag holds, clamped
        assertEquals(15, get(screen, signal), signal);
        render(x, top + h + 30);
        screen.mouseReleased(x, top + h + 30, 0);
    }

    private void render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0.0F);
        // A depth of 1 after render means every pose push inside it was popped.
        assertEquals(1, graphics.pose().depth(), "pose stack balanced");
    }

    private void click(AbstractWidget widget) {
        // Press and release at the widget's centre, the pair a real click sends.
        double x = widget.getX() + widget.getWidth() / 2.0D;
        double y = widget.getY() + widget.getHeight() / 2.0D;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    private void press(String text) {
        click(widget(text));
    }

    /** Clicks the field, deletes its text with Backspace and types the new text. */
    private void type(String label, String value) {
        EditBox box = field(label);
        click(box);
        while (!box.getValue().isEmpty()) {
            // 259 is Backspace; each press must be handled and removes one character until the
            // field is empty.
            assertTrue(screen.keyPressed(259, 0, 0));
        }
        value.chars().forEach(c -> screen.charTyped((char) c, 0));
        assertEquals(value, box.getValue());
    }

    private static String text(AbstractWidget widget) {
        return widget.getMessage().getString();
    }

    private AbstractWidget widget(String text) {
        // The first child whose message equals the text; the AssertionError names the label that
        // was not found.
        return screen.children().stream().filter(w -> text.equals(text(w))).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    private EditBox field(String label) {
        return (EditBox) widget(label);
    }

    private List<Button> toggles() {
        // Toggle rows are the buttons reading Enabled or Disabled, in child order, so toggle(n)
        // counts within the open tab.
        return screen.children().stream().filter(w -> List.of("Enabled", "Disabled").contains(text(w))).map(w -> (Button) w).toList();
    }

    private Button toggle(int row) {
        return toggles().get(row);
    }

    /** The reset button added right after a row's field or toggle. */
    private Button next(AbstractWidget widget) {
        Button reset = (Button) screen.children().get(screen.children().indexOf(widget) + 1);
        assertEquals("Reset", text(reset));
        return reset;
    }

    private static void assertDefaults() {
        for (ModConfigSpec spec : List.of(ClientConfig.SPEC, CommonConfig.SPEC)) {
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                // The joined config path names the value that failed to return to its default.
                assertEquals(value.getDefault(), value.get(), String.join(".", value.getPath()));
            }
        }
    }

    /** Reads a value back from the config file on disk, as a new start would. */
    private static Object stored(ModConfig.Type type, String path) {
        // A new file config on the spec's own path, loaded and closed here, so the value comes
        // from disk rather than memory.
        CommentedFileConfig file = CommentedFileConfig.builder(Host.CONTAINER.getConfig(type).orElseThrow().getFullPath()).build();
        file.load();
        Object value = file.get(path);
        file.close();
        return value;
    }

    private static Object get(Object target, String name) {
        try {
            // getDeclaredField searches just the runtime class itself, so a field inherited from a
            // superclass would not be found and ends in IllegalStateException.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
