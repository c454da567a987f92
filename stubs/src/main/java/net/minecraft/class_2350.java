// Stand-in for Minecraft 1.20.1's Direction (intermediary net.minecraft.class_2350), with Axis and Type: only what the mod calls.
package net.minecraft;

import java.util.Arrays;
import java.util.Iterator;

public enum class_2350 {
    DOWN(0, -1, 0, class_2351.field_11052),
    UP(0, 1, 0, class_2351.field_11052),
    NORTH(0, 0, -1, class_2351.field_11051),
    SOUTH(0, 0, 1, class_2351.field_11051),
    WEST(-1, 0, 0, class_2351.field_11048),
    EAST(1, 0, 0, class_2351.field_11048);

    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;
    private final class_2351 axis;

    class_2350(int offsetX, int offsetY, int offsetZ, class_2351 axis) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.axis = axis;
    }

    public int offsetX() {
        return offsetX;
    }

    public int offsetY() {
        return offsetY;
    }

    public int offsetZ() {
        return offsetZ;
    }

    public class_2351 axis() {
        return axis;
    }

    /**
     * Pairs constants by flipping the lowest ordinal bit, so it depends on the order above; the
     * real Direction stores each opposite instead.
     */
    public class_2350 opposite() {
        return values()[ordinal() ^ 1];
    }

    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051;

        public double choose(double x, double y, double z) {
            return switch (this) {
                case field_11048 -> x;
                case field_11052 -> y;
                case field_11051 -> z;
            };
        }

        public String getName() {
            return switch (this) {
                case field_11048 -> "x";
                case field_11052 -> "y";
                case field_11051 -> "z";
            };
        }
    }

    public enum class_2353 implements Iterable<class_2350> {
        field_11062(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final class_2350[] directions;

        class_2353(class_2350... directions) {
            this.directions = directions;
        }

        public boolean test(class_2350 direction) {
            return Arrays.asList(directions).contains(direction);
        }

        @Override
        public Iterator<class_2350> iterator() {
            return Arrays.asList(directions).iterator();
        }
    }
}
