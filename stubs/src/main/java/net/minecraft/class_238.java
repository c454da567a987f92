// Stand-in for Minecraft 1.20.1's Box (intermediary net.minecraft.class_238): only what the mod calls.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public double min(class_2350.class_2351 axis) {
        return axis.choose(field_1323, field_1322, field_1321);
    }

    public double max(class_2350.class_2351 axis) {
        return axis.choose(field_1320, field_1325, field_1324);
    }

    public class_238 method_1012(double x, double y, double z) {
        return new class_238(x < 0 ? field_1323 + x : field_1323, y < 0 ? field_1322 + y : field_1322,
                z < 0 ? field_1321 + z : field_1321, x > 0 ? field_1320 + x : field_1320,
                y > 0 ? field_1325 + y : field_1325, z > 0 ? field_1324 + z : field_1324);
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_997(class_243 offset) {
        return method_989(offset.field_1352, offset.field_1351, offset.field_1350);
    }

    public class_238 method_996(class_2338 offset) {
        return method_989(offset.method_10263(), offset.method_10264(), offset.method_10260());
    }

    public boolean method_994(class_238 other) {
        return field_1323 < other.field_1320 && field_1320 > other.field_1323
                && field_1322 < other.field_1325 && field_1325 > other.field_1322
                && field_1321 < other.field_1324 && field_1324 > other.field_1321;
    }

    @Override
    public boolean equals(Object o) {
        // Compares bounds with ==, so 0.0 and -0.0 count as equal and NaN never matches, unlike
        // Minecraft's Box.equals, which uses Double.compare on each bound.
        return o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322
                && b.field_1321 == field_1321 && b.field_1320 == field_1320 && b.field_1325 == field_1325
                && b.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(field_1323);
        h = 31 * h + Double.hashCode(field_1322);
        h = 31 * h + Double.hashCode(field_1321);
        h = 31 * h + Double.hashCode(field_1320);
        h = 31 * h + Double.hashCode(field_1325);
        return 31 * h + Double.hashCode(field_1324);
    }

    @Override
    public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", "
                + field_1325 + ", " + field_1324 + "]";
    }
}
