// Stand-in for Minecraft 1.20.1's EmptyBlockView (intermediary net.minecraft.class_2682): air everywhere.
package net.minecraft;

public enum class_2682 implements class_1922 {
    field_12294;

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return class_2246.AIR.method_9564();
    }
}
