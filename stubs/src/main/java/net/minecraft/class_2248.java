// Stand-in for Minecraft 1.20.1's Block (intermediary net.minecraft.class_2248): settings and the table of its states.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class class_2248 {
    private final Settings settings;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new LinkedHashMap<>();
    private final class_2680 defaultState;

    public class_2248(Settings settings) {
        this.settings = settings;
        List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (class_2769<?> property : settings.properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getValues()) {
                    Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>(partial);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (Map<class_2769<?>, Comparable<?>> values : combinations)
            states.put(values, new class_2680(this, Map.copyOf(values)));
        Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (class_2769<?> property : settings.properties)
            defaults.put(property, settings.defaults.getOrDefault(property, property.getValues().get(0)));
        // Picks the default state from the values given to Settings.property, or else each
        // property's first value; in Minecraft a block's default state is the first state of its
        // state manager unless the block calls setDefaultState.
        this.defaultState = states.get(defaults);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    public List<class_2680> getStates() {
        return List.copyOf(states.values());
    }

    public List<class_2769<?>> getProperties() {
        return settings.properties;
    }

    class_2680 stateWith(Map<class_2769<?>, Comparable<?>> values) {
        Map<class_2769<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (class_2769<?> property : settings.properties) ordered.put(property, values.get(property));
        return states.get(ordered);
    }

    public Settings settings() {
        return settings;
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }

    public static final class Settings {
        class_3620 mapColor = class_3620.CLEAR;
        int luminance;
        boolean opaque = true;
        boolean air;
        class_2960 fluid;
        Function<class_2680, class_265> shape = state -> class_259.fullCube();
        final List<class_2769<?>> properties = new ArrayList<>();
        final Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        final Set<class_6862<class_2248>> tags = new HashSet<>();

        public static Settings create() {
            return new Settings();
        }

        public Settings mapColor(class_3620 color) {
            mapColor = color;
            return this;
        }

        public Settings luminance(int level) {
            luminance = level;
            return this;
        }

        public Settings nonOpaque() {
            opaque = false;
            return this;
        }

        public Settings noCollision() {
            shape = state -> class_259.empty();
            return nonOpaque();
        }

        public Settings shape(Function<class_2680, class_265> shape) {
            this.shape = shape;
            return nonOpaque();
        }

        public Settings air() {
            air = true;
            return noCollision();
        }

        public Settings fluid(class_2960 fluid) {
            this.fluid = fluid;
            return noCollision();
        }

        /**
         * Minecraft's AbstractBlock.Settings has no property, tag, shape or fluid methods; there,
         * properties are declared in appendProperties and tags come from data packs.
         */
        public <T extends Comparable<T>> Settings property(class_2769<T> property, T defaultValue) {
            properties.add(property);
            defaults.put(property, defaultValue);
            return this;
        }

        public Settings tag(class_6862<class_2248> tag) {
            tags.add(tag);
            return this;
        }
    }
}
