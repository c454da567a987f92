// Stand-in for Iris's Iris class: the current shader pack and its name, chosen by the host.
package net.irisshaders.iris;

import java.nio.file.Path;
import java.util.Optional;

public final class Iris {
    private static Pack current;

    private Iris() {
    }

    public static Optional<Pack> getCurrentPack() {
        return Optional.ofNullable(current);
    }

    public static String getCurrentPackName() {
        return current == null ? "(off)" : current.name();
    }

    public static void setCurrentPack(Pack pack) {
        current = pack;
    }

    public record Pack(String name, Path root) {
    }
}
