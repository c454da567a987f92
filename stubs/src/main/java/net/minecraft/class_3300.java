// Stand-in for Minecraft 1.20.1's ResourceManager (intermediary net.minecraft.class_3300): resources looked up on the class path.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public class class_3300 {
    private final ClassLoader loader;
    private final class_3264 type;

    public class_3300(ClassLoader loader, class_3264 type) {
        this.loader = loader;
        this.type = type;
    }

    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = loader.getResource(type.directory + "/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    }
}
