// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a chat text component, written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.resources.language.I18n;

/**
 * Either a literal text or a translation key with arguments. Immutable, so copy() is a plain
 * duplicate. A translation is looked up through I18n each time getString() runs, so it follows
 * whatever the language table holds at that moment.
 */
public final class Component {
    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = Objects.requireNonNull(text, "text");
        this.translatable = translatable;
        this.args = args;
    }

    /**
     * Returns a plain value here; the host returns a MutableComponent that also carries a style
     * and appended siblings.
     */
    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args == null ? new Object[0] : args.clone());
    }

    /** The text as shown: a translation resolved and its %s / %1$s arguments filled in. */
    public String getString() {
        return this.translatable ? I18n.get(this.text, this.args) : this.text;
    }

    public Component copy() {
        return new Component(this.text, this.translatable, this.args.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component c && c.translatable == this.translatable
                && c.text.equals(this.text) && Arrays.equals(c.args, this.args);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.text.hashCode() + Boolean.hashCode(this.translatable)) + Arrays.hashCode(this.args);
    }

    @Override
    public String toString() {
        return this.translatable ? "translatable{" + this.text + ", " + Arrays.toString(this.args) + "}" : "literal{" + this.text + "}";
    }
}
