// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a registered config and its file, written from the mod's calls; not the real class.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final Path fullPath;

    /** Binds the spec to config/<modid>-<type>.toml and loads it, filling in defaults. */
    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fullPath = FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        // Loads at once here; the host loads configs later, per type.
        CommentedFileConfig config = CommentedFileConfig.builder(fullPath).sync().build();
        config.load();
        spec.acceptConfig(config);
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public Path getFullPath() {
        return fullPath;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
