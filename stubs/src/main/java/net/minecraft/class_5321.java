// Stand-in for Minecraft 1.20.1's RegistryKey (intermediary net.minecraft.class_5321): interned (registry, value) ids.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_5321<T> {
    private static final Map<String, class_5321<?>> INSTANCES = new ConcurrentHashMap<>();

    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> class_5321<T> of(class_2960 registry, class_2960 value) {
        return (class_5321<T>) INSTANCES.computeIfAbsent(registry + " / " + value, key -> new class_5321<>(registry, value));
    }

    public static <T> class_5321<T> of(String registry, String value) {
        return of(new class_2960(registry), new class_2960(value));
    }

    public class_2960 getRegistry() {
        return registry;
    }

    public class_2960 method_29177() {
        return value;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + value + "]";
    }
}
