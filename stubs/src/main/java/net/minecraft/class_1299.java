// Stand-in for Minecraft 1.20.1's EntityType (intermediary net.minecraft.class_1299): id, size and factory of an entity kind.
package net.minecraft;

import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1646> field_6077 = new class_1299<>("minecraft:villager", 0.6, 1.95, class_1646::new);
    public static final class_1299<class_1657> PLAYER = new class_1299<>("minecraft:player", 0.6, 1.8, null);

    public final String id;
    public final double width;
    public final double height;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String id, double width, double height, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public static class_1299<class_1297> plain(String id, double width, double height) {
        // plain does not exist on Minecraft's EntityType; it gives a type whose factory builds a
        // bare class_1297.
        return new class_1299<>(id, width, height, class_1297::new);
    }

    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }
}
