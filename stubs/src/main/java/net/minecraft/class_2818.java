// Stand-in for Minecraft 1.20.1's WorldChunk (intermediary net.minecraft.class_2818): a 16x16 column view of a world's block store.
package net.minecraft;

public class class_2818 {
    public final class_1937 world;
    public final int x;
    public final int z;

    public class_2818(class_1937 world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public class_2680 method_8320(class_2338 pos) {
        return world.method_8320(pos);
    }

    public int method_12005(class_2902.class_2903 type, int localX, int localZ) {
        // The type is ignored and this always gives the topmost non-air block; the game reads the
        // heightmap of that type.
        return world.store.top((x << 4) + (localX & 15), (z << 4) + (localZ & 15), s -> !s.method_26215());
    }
}
