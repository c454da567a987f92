// Stand-in for the Fabric loader's Knot class loader: defines game and mod classes child-first, through the Mixin transformer.
package standin.boot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "standin.boot.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.joml.", "org.lwjgl.",
        "org.junit.", "org.opentest4j.", "org.apiguardian.", "com.llamalad7.mixinextras."
    };

    private static final Map<String, List<String>> OPTIONAL_PACKAGES = Map.of(
        "distanthorizons", List.of("com.seibel.distanthorizons."),
        "voxy", List.of("me.cortex.voxy."),
        "iris", List.of("net.irisshaders.", "net.coderbot."),
        "valkyrienskies", List.of("org.valkyrienskies."),
        "compactchassis", List.of("dev.compactchassis."));
    private static volatile List<String> hidden = List.of();

    GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    /** Hides the stand-in classes of every optional mod that is not loaded, as if its jar were absent. */
    static void hideAllBut(Collection<String> loaded) {
        List<String> prefixes = new ArrayList<>();
        OPTIONAL_PACKAGES.forEach((mod, packages) -> {
            if (!loaded.contains(mod)) prefixes.addAll(packages);
        });
        hidden = List.copyOf(prefixes);
    }

    static boolean hidden(String name) {
        for (String prefix : hidden) if (name.startsWith(prefix)) return true;
        return false;
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // A hidden name fails even when its class file is on the class path; Fabric loader has
            // no such list, since it only sees the jars of mods that are installed.
            if (c == null && hidden(name)) throw new ClassNotFoundException(name);
            if (c == null) c = parentFirst(name) ? getParent().loadClass(name) : define(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> define(String name) throws ClassNotFoundException {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url != null && url.getProtocol().equals("jrt")) return getParent().loadClass(name);
        byte[] bytes;
        try {
            bytes = url == null ? null : HostMixinService.classBytes(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (HostMixinService.transformer != null) bytes = HostMixinService.transformer.transformClassBytes(name, name, bytes);
        if (bytes == null) return getParent().loadClass(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException alreadyDefined) {
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
