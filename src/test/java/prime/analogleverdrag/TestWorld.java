package prime.analogleverdrag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import example.Host;

/** Test helper: starts the mod once per JVM in a throwaway game directory. */
final class TestWorld {
    private static boolean booted;

    private TestWorld() {
    }

    static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        Path gameDir = Path.of("target", "test-game");
        deleteTree(gameDir);
        System.setProperty("fml.gameDir", gameDir.toString());
        Host.startMod();
    }

    static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
