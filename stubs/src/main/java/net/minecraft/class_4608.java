// Stand-in for Minecraft 1.20.1's OverlayTexture (intermediary net.minecraft.class_4608): only what the mod calls.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 10 << 16;
}
