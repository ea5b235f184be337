// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a one-line text field, written from the mod's calls; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A text field without a cursor: typing appends and backspace removes the last character. It
 * takes typing only while visible, active and focused; a left click inside it is taken, so the
 * screen focuses it.
 */
public class EditBox extends AbstractWidget {
    /** GLFW key code of Backspace. */
    private static final int KEY_BACKSPACE = 259;

    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        // The font is only needed for drawing, which the stand-in does not do.
        super(x, y, width, height, message);
    }

    /** Text already longer than the new limit is cut to it. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
        }
    }

    /** Text longer than the limit is cut to it. */
    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
    }

    public String getValue() {
        return this.value;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** The colour the text is drawn in, as last set; lets a test see a field turn red. */
    public int getTextColor() {
        return this.textColor;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return button == 0 && isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Control characters and the formatting sign are not text.
        if (!takesInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        if (this.value.length() < this.maxLength) {
            this.value += codePoint;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled here; the host's field also handles Delete, arrows, Home, End
        // and Ctrl with A, C, V or X.
        if (!takesInput() || keyCode != KEY_BACKSPACE) return false;
        if (!this.value.isEmpty()) {
            this.value = this.value.substring(0, this.value.length() - 1);
        }
        return true;
    }

    private boolean takesInput() {
        return this.visible && this.active && isFocused();
    }
}
