// Stand-in for Minecraft 1.20.1's Registries (intermediary net.minecraft.class_7923): only the block registry.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>(new class_2960("air"), class_2246::bootstrap);

    private class_7923() {
    }
}
