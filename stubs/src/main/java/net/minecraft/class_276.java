// Stand-in for Minecraft 1.20.1's Framebuffer (intermediary net.minecraft.class_276): only what the mod reads.
package net.minecraft;

public class class_276 {
    public int field_1476;
    public int field_1480;
    public int field_1477;

    public class_276(int fbo, int width, int height) {
        this.field_1476 = fbo;
        this.field_1480 = width;
        this.field_1477 = height;
    }
}
