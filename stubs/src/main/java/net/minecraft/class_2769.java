// Stand-in for Minecraft 1.20.1's block state Property (intermediary net.minecraft.class_2769): name, values, parsing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;
    private final Function<T, String> names;

    private class_2769(String name, List<T> values, Function<T, String> names) {
        this.name = name;
        this.values = List.copyOf(values);
        this.names = names;
    }

    public static class_2769<Boolean> ofBoolean(String name) {
        return new class_2769<>(name, List.of(true, false), String::valueOf);
    }

    /**
     * Minecraft's int property throws for a negative min or for a max not above min. Here such
     * ranges just give fewer values or none.
     */
    public static class_2769<Integer> ofInt(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return new class_2769<>(name, values, String::valueOf);
    }

    public static <E extends Enum<E>> class_2769<E> ofEnum(String name, Class<E> type, Function<E, String> names) {
        return new class_2769<>(name, List.of(type.getEnumConstants()), names);
    }

    public String method_11899() {
        return name;
    }

    public List<T> getValues() {
        return values;
    }

    public String name(T value) {
        return names.apply(value);
    }

    public Optional<T> method_11900(String text) {
        for (T value : values) if (names.apply(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", values=" + values + "}";
    }
}
