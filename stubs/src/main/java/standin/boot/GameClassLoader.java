// Stand-in for the Fabric loader's Knot class loader: defines game and mod classes child-first, through the Mixin transformer.
package standin.boot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "standin.boot.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.joml.", "org.lwjgl.",
        "org.junit.", "org.opentest4j.", "org.apiguardian.", "com.llamalad7.mixinextras."
    };

    GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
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
