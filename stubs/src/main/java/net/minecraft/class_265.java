// Stand-in for Minecraft 1.20.1's VoxelShape (intermediary net.minecraft.class_265): a union of boxes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /**
     * This is true only when there are no boxes, so a zero-size box still makes a non-empty shape.
     * Minecraft's cuboid returns the empty shape for such a box.
     */
    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<class_238> method_1090() {
        return boxes;
    }

    public class_238 method_1107() {
        // Minecraft throws UnsupportedOperationException for the bounds of an empty shape, where
        // this returns a zero box.
        if (boxes.isEmpty()) return new class_238(0, 0, 0, 0, 0, 0);
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (class_238 box : boxes) {
            minX = Math.min(minX, box.field_1323);
            minY = Math.min(minY, box.field_1322);
            minZ = Math.min(minZ, box.field_1321);
            maxX = Math.max(maxX, box.field_1320);
            maxY = Math.max(maxY, box.field_1325);
            maxZ = Math.max(maxZ, box.field_1324);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public double min(class_2350.class_2351 axis) {
        double min = Double.POSITIVE_INFINITY;
        for (class_238 box : boxes) min = Math.min(min, box.min(axis));
        return min;
    }

    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 box : boxes) max = Math.max(max, box.max(axis));
        return max;
    }

    // Highest end along the axis of the boxes that contain the point given in the two other axes (x,z for Y; y,z for X; x,y for Z).
    public double method_1102(class_2350.class_2351 axis, double first, double second) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 box : boxes) {
            boolean inside = switch (axis) {
                case field_11048 -> within(first, box.field_1322, box.field_1325) && within(second, box.field_1321, box.field_1324);
                case field_11052 -> within(first, box.field_1323, box.field_1320) && within(second, box.field_1321, box.field_1324);
                case field_11051 -> within(first, box.field_1323, box.field_1320) && within(second, box.field_1322, box.field_1325);
            };
            if (inside) max = Math.max(max, box.max(axis));
        }
        return max;
    }

    private static boolean within(double value, double min, double max) {
        return value >= min && value < max;
    }

    public class_265 offset(double x, double y, double z) {
        List<class_238> moved = new ArrayList<>(boxes.size());
        for (class_238 box : boxes) moved.add(box.method_989(x, y, z));
        return new class_265(moved);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
