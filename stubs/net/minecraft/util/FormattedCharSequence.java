// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): one laid-out line of text, written from the mod's calls; not the real class.
package net.minecraft.util;

/** A plain line of text as Font.split returns it; styling is not modelled. */
public final class FormattedCharSequence {
    private final String text;

    private FormattedCharSequence(String text) {
        this.text = text;
    }

    public static FormattedCharSequence of(String text) {
        return new FormattedCharSequence(text);
    }

    /** Stand-in only: the characters of this line, so tests can read what was laid out. */
    public String text() {
        return this.text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FormattedCharSequence s && s.text.equals(this.text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public String toString() {
        return this.text;
    }
}
