// Stand-in for Minecraft 1.20.1's FluidState (intermediary net.minecraft.class_3610): which fluid and how high.
package net.minecraft;

public record class_3610(class_2960 fluid, int amount, boolean still) {
    public static final class_3610 EMPTY = new class_3610(null, 0, false);

    public boolean method_15769() {
        return fluid == null;
    }

    public float getHeight() {
        return amount / 9.0F;
    }
}
