// Stand-in for Minecraft 1.20.1's ConstantFloatProvider (intermediary net.minecraft.class_5862): only what the mod calls.
package net.minecraft;

public class class_5862 extends class_5863 {
    private final float value;

    private class_5862(float value) {
        this.value = value;
    }

    public static class_5862 method_33908(float value) {
        return new class_5862(value);
    }

    public float getValue() {
        return value;
    }

    @Override
    public float get(class_5819 random) {
        return value;
    }
}
