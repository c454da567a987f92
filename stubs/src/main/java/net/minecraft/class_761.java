// Stand-in for Minecraft 1.20.1's WorldRenderer (intermediary net.minecraft.class_761): only what the mod calls.
package net.minecraft;

public class class_761 {
    public static int method_23794(class_1937 world, class_2338 pos) {
        int sky = world.method_8314(class_1944.field_9284, pos);
        int block = world.method_8314(class_1944.field_9282, pos);
        return sky << 20 | block << 4;
    }
}
