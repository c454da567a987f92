// Stand-in for Minecraft 1.20.1's VoxelShapes (intermediary net.minecraft.class_259): shape factories and collision offsets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));
    private static final double EPSILON = 1.0E-7;

    private class_259() {
    }

    public static class_265 empty() {
        return EMPTY;
    }

    public static class_265 fullCube() {
        return FULL_CUBE;
    }

    public static class_265 cuboid(double x1, double y1, double z1, double x2, double y2, double z2) {
        return method_1078(new class_238(x1, y1, z1, x2, y2, z2));
    }

    public static class_265 method_1078(class_238 box) {
        return new class_265(List.of(box));
    }

    /**
     * Boxes are only appended, not merged and simplified as in Minecraft's union. So isFullCube
     * below, which accepts just one box equal to the unit cube, finds two stacked half slabs not
     * full.
     */
    public static class_265 union(class_265... shapes) {
        List<class_238> boxes = new ArrayList<>();
        for (class_265 shape : shapes) boxes.addAll(shape.method_1090());
        return new class_265(boxes);
    }

    public static boolean isFullCube(class_265 shape) {
        return shape.method_1090().size() == 1 && shape.method_1090().get(0).equals(FULL_CUBE.method_1090().get(0));
    }

    // How far the box may move along the axis (up to maxDist, signed) before it hits one of the shapes.
    public static double method_1085(class_2350.class_2351 axis, class_238 box, Iterable<class_265> shapes, double maxDist) {
        for (class_265 shape : shapes) {
            for (class_238 other : shape.method_1090()) {
                if (Math.abs(maxDist) < EPSILON) return 0.0;
                if (!overlapsOtherAxes(axis, box, other)) continue;
                if (maxDist > 0.0 && other.min(axis) >= box.max(axis) - EPSILON)
                    maxDist = Math.min(maxDist, other.min(axis) - box.max(axis));
                else if (maxDist < 0.0 && other.max(axis) <= box.min(axis) + EPSILON)
                    maxDist = Math.max(maxDist, other.max(axis) - box.min(axis));
            }
        }
        return Math.abs(maxDist) < EPSILON ? 0.0 : maxDist;
    }

    private static boolean overlapsOtherAxes(class_2350.class_2351 axis, class_238 a, class_238 b) {
        for (class_2350.class_2351 other : class_2350.class_2351.values()) {
            if (other == axis) continue;
            if (a.max(other) - EPSILON <= b.min(other) || a.min(other) + EPSILON >= b.max(other)) return false;
        }
        return true;
    }
}
