// Stand-in for Minecraft 1.20.1's BlockPos (intermediary net.minecraft.class_2338): only what the mod calls.
package net.minecraft;

public class class_2338 implements Comparable<class_2338> {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public class_2338 add(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    public class_2338 method_10079(class_2350 direction, int distance) {
        return add(direction.offsetX() * distance, direction.offsetY() * distance, direction.offsetZ() * distance);
    }

    public class_2338 method_10086(int distance) {
        return add(0, distance, 0);
    }

    public class_2338 method_10087(int distance) {
        return add(0, -distance, 0);
    }

    /**
     * Always returns a new copy, unlike Minecraft's BlockPos.toImmutable, which returns the same
     * instance.
     */
    public class_2338 toImmutable() {
        return new class_2338(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(class_2338 o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_10102(double x, double y, double z) {
            return method_10103((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public class_2339 method_33098(int y) {
            this.y = y;
            return this;
        }
    }
}
