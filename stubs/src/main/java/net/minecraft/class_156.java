// Stand-in for Minecraft 1.20.1's Util (intermediary net.minecraft.class_156): the worker pool and the operating system.
package net.minecraft;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class class_156 {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), task -> {
                Thread thread = new Thread(task, "Worker-Main-" + WORKERS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private class_156() {
    }

    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }

    public static class_158 method_668() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return class_158.WINDOWS;
        if (name.contains("mac")) return class_158.OSX;
        // Solaris and SunOS fall to UNKNOWN here; Minecraft has a SOLARIS value for them.
        if (name.contains("linux") || name.contains("unix")) return class_158.LINUX;
        return class_158.UNKNOWN;
    }

    public enum class_158 {
        LINUX, WINDOWS, OSX, UNKNOWN;

        // The stand-in game does not start a browser or file manager; it reports what would be opened.
        public void method_673(URI uri) {
            System.out.println("[Util] open " + uri);
        }
    }
}
