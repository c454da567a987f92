// Stand-in for Minecraft 1.20.1's IntegratedServer (intermediary net.minecraft.class_1132): one overworld, a task queue run each tick.
package net.minecraft;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class class_1132 implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3324 playerManager = new class_3324();
    private final class_3218 overworld;
    public final Path saveDir;
    public final String name;

    public class_1132(Path saveDir, String name, class_1937.Store store, long seed) {
        this.saveDir = saveDir;
        this.name = name;
        this.overworld = new class_3218(this, store, seed);
    }

    /**
     * Tasks are always queued for runTasks, while Minecraft runs them at once when already on the
     * server thread; method_5385 likewise.
     */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public <V> CompletableFuture<V> method_5385(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return class_1937.field_25179.equals(key) ? overworld : null;
    }

    public Path method_27050(class_5218 path) {
        return saveDir.resolve(path.relativePath);
    }

    public void runTasks() {
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) tasks.poll().run();
    }

    public void tick() {
        runTasks();
        overworld.tick();
    }
}
