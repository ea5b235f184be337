// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the game folders; the game directory is the working directory unless fml.gameDir says otherwise; not the real class.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path gameDir = Path.of(System.getProperty("fml.gameDir", "."));
        Path path = this == GAMEDIR ? gameDir : gameDir.resolve("config");
        try {
            return Files.createDirectories(path);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
