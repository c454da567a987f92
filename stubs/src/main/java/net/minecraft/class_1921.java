// Stand-in for Minecraft 1.20.1's RenderLayer (intermediary net.minecraft.class_1921): only what the mod calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1921 {
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();

    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /**
     * A layer here is only a cached name and texture, with no vertex format, shader or render
     * state.
     */
    public static class_1921 of(String name, class_2960 texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return LAYERS.computeIfAbsent(key, ignored -> new class_1921(name, texture));
    }

    public static class_1921 method_23576(class_2960 texture) {
        return of("entity_cutout", texture);
    }

    public static class_1921 method_23578(class_2960 texture) {
        return of("entity_cutout_no_cull", texture);
    }

    public String name() {
        return name;
    }

    public class_2960 texture() {
        return texture;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
