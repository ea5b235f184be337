// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the GUI font metrics, written from the mod's calls; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A monospaced font: every character is CHAR_WIDTH px wide, so layout in tests is predictable.
 */
public class Font {
    /** Stand-in only: the fixed advance of every character, in px. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /**
     * Word-wraps the text into lines at most maxWidth px wide. Breaks at spaces and at '\n'; a word
     * wider than a line is cut by characters (at least one per line). An empty text gives no lines.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String whole = text.getString();
        if (whole.isEmpty()) return lines;
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : whole.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) continue;
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (candidate.length() <= maxChars) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.of(line));
                line = word;
                while (line.length() > maxChars) {
                    lines.add(FormattedCharSequence.of(line.substring(0, maxChars)));
                    line = line.substring(maxChars);
                }
            }
            lines.add(FormattedCharSequence.of(line));
        }
        return lines;
    }

    /** The longest prefix of text that is at most maxWidth px wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
