// Stand-in for Minecraft 1.20.1's MapColor (intermediary net.minecraft.class_3620): an RGB colour per block.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 CLEAR = new class_3620(0);
    public static final class_3620 GRASS = new class_3620(0x7CB23A);
    public static final class_3620 SAND = new class_3620(0xF2E6A4);
    public static final class_3620 WOOL = new class_3620(0xC8C8C8);
    public static final class_3620 FIRE = new class_3620(0xFF0000);
    public static final class_3620 ICE = new class_3620(0xA0A0FF);
    public static final class_3620 IRON = new class_3620(0xA8A8A8);
    public static final class_3620 FOLIAGE = new class_3620(0x137A10);
    public static final class_3620 WHITE = new class_3620(0xFFFFFF);
    public static final class_3620 DIRT = new class_3620(0x95704F);
    public static final class_3620 STONE = new class_3620(0x717171);
    public static final class_3620 WATER = new class_3620(0x4245F8);
    public static final class_3620 OAK = new class_3620(0x8E7749);
    public static final class_3620 BLACK = new class_3620(0x1A1A1A);
    public static final class_3620 GRAY = new class_3620(0x4D4D4D);
    public static final class_3620 LIGHT_GRAY = new class_3620(0x999999);
    public static final class_3620 DEEPSLATE = new class_3620(0x656565);
    public static final class_3620 NETHER = new class_3620(0x700303);

    public final int field_16011;

    /**
     * Minecraft's MapColor constructor is private and also takes a numeric id, which this stub
     * does not keep.
     */
    public class_3620(int rgb) {
        this.field_16011 = rgb;
    }
}
