// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a loaded mod: its configs and extension points, written from the mod's calls; not the real class.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, ModConfig> configs = new HashMap<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // The config file is read during this call, while NeoForge only records the config here
        // and loads it later at its config-loading stage.
        configs.put(type, new ModConfig(type, spec, modId));
    }

    public Optional<ModConfig> getConfig(ModConfig.Type type) {
        return Optional.ofNullable(configs.get(type));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        registerExtensionPoint(point, (Supplier<T>) () -> extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(supplier -> point.cast(supplier.get()));
    }
}
