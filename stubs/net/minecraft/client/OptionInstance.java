// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): one game option value, written from the mod's calls; not the real class.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // This has no validation, unlike vanilla.
        this.value = value;
    }
}
