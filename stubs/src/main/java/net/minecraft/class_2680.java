// Stand-in for Minecraft 1.20.1's BlockState (intermediary net.minecraft.class_2680): a block with property values.
// States are shared instances, one per combination of values.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return block.settings().tags.contains(tag);
    }

    public boolean method_26215() {
        return block.settings().air;
    }

    public boolean method_26225() {
        return block.settings().opaque;
    }

    /**
     * This is one fixed value per block. Minecraft takes luminance from a function of the state,
     * so a value such as a lit property can change it there but not here.
     */
    public int method_26213() {
        return block.settings().luminance;
    }

    public class_3620 method_26205(class_1922 world, class_2338 pos) {
        return block.settings().mapColor;
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return block.settings().shape.apply(this);
    }

    public boolean method_26234(class_1922 world, class_2338 pos) {
        return class_259.isFullCube(method_26220(world, pos));
    }

    public class_3610 method_26227() {
        class_2960 fluid = block.settings().fluid;
        if (fluid == null) return class_3610.EMPTY;
        int level = 0;
        for (Map.Entry<class_2769<?>, Comparable<?>> entry : values.entrySet())
            if (entry.getKey().method_11899().equals("level")) level = (Integer) entry.getValue();
        return new class_3610(fluid, level == 0 || level >= 8 ? 8 : 8 - level, level == 0);
    }

    public Collection<class_2769<?>> method_28501() {
        return block.getProperties();
    }

    public <T extends Comparable<T>> T get(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>> class_2680 method_11657(class_2769<T> property, T value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateWith(changed);
    }

    @Override
    public String toString() {
        // Minecraft prints the block as Block{id} before the brackets, where this prints only the
        // id.
        String id = class_7923.field_41175.method_10221(block).toString();
        if (values.isEmpty()) return id;
        StringJoiner joiner = new StringJoiner(",", id + "[", "]");
        for (class_2769<?> property : block.getProperties()) joiner.add(property.method_11899() + "=" + name(property));
        return joiner.toString();
    }

    private <T extends Comparable<T>> String name(class_2769<T> property) {
        return property.name(get(property));
    }
}
