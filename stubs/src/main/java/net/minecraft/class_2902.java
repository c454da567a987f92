// Stand-in for Minecraft 1.20.1's Heightmap (intermediary net.minecraft.class_2902) and its Type: only what the mod uses.
package net.minecraft;

import java.util.function.Predicate;

public final class class_2902 {
    private class_2902() {
    }

    /**
     * Only two kinds exist here, while Minecraft also has worldgen, ocean-floor and leaf-ignoring
     * ones.
     */
    public enum class_2903 {
        field_13202("WORLD_SURFACE", state -> !state.method_26215()),
        MOTION_BLOCKING("MOTION_BLOCKING", state -> !state.method_26220(class_2682.field_12294, class_2338.field_10980).isEmpty()
                || !state.method_26227().method_15769());

        private final String name;
        private final Predicate<class_2680> blocks;

        class_2903(String name, Predicate<class_2680> blocks) {
            this.name = name;
            this.blocks = blocks;
        }

        public String getName() {
            return name;
        }

        public boolean blocks(class_2680 state) {
            return blocks.test(state);
        }
    }
}
