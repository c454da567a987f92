// Stand-in for Minecraft 1.20.1's ClientChunkManager (intermediary net.minecraft.class_631): loaded chunks of the client world.
package net.minecraft;

public class class_631 {
    private final class_638 world;

    public class_631(class_638 world) {
        this.world = world;
    }

    public class_2818 method_2857(int cx, int cz, class_2806 status, boolean create) {
        return create || world.isChunkLoaded(cx, cz) ? world.method_8497(cx, cz) : null;
    }
}
