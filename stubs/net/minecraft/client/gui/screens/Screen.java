// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the base GUI screen, written from the mod's calls; not the real class.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Holds widgets in the order they were added and routes input to them: mouse events go to the
 * first widget under the pointer (a widget taking a click becomes the focused one), keys and
 * typed characters go to the focused widget, and Escape closes the screen.
 */
public abstract class Screen {
    /** GLFW key code of Escape. */
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called when the screen is shown and again on every resize; rebuilds all widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    /** Removes every widget; the focus goes with them. */
    protected void clearWidgets() {
        this.widgets.clear();
        setFocused(null);
    }

    public List<? extends AbstractWidget> children() {
        return Collections.unmodifiableList(this.widgets);
    }

    /** Focuses the given widget (or none) and unfocuses the one focused before. */
    public void setFocused(AbstractWidget widget) {
        if (this.focused != null) this.focused.setFocused(false);
        this.focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : new ArrayList<>(this.widgets)) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /**
     * A click taken by a widget focuses it; a click nobody takes clears the focus. A widget whose
     * click handler rebuilt the screen is no longer a child and is not focused.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(this.widgets)) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(this.widgets.contains(widget) ? widget : null);
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        AbstractWidget widget = widgetAt(mouseX, mouseY);
        return widget != null && widget.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Goes to the widget under the pointer here; the host sends a left drag to the focused widget
     * instead.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        AbstractWidget widget = widgetAt(mouseX, mouseY);
        return widget != null && widget.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        AbstractWidget widget = widgetAt(mouseX, mouseY);
        return widget != null && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The host also asks shouldCloseOnEsc() first and moves focus on Tab and arrow keys; this
        // stub does neither.
        if (keyCode == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return this.focused != null && this.focused.charTyped(codePoint, modifiers);
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }

    private AbstractWidget widgetAt(double mouseX, double mouseY) {
        for (AbstractWidget widget : this.widgets) {
            if (widget.isMouseOver(mouseX, mouseY)) return widget;
        }
        return null;
    }
}
