// Stand-in for Minecraft 1.20.1's BlockTags (intermediary net.minecraft.class_3481): only the tags the mod reads.
package net.minecraft;

public final class class_3481 {
    private static final class_2960 BLOCK = new class_2960("block");

    public static final class_6862<class_2248> field_15503 = new class_6862<>(BLOCK, new class_2960("leaves"));

    private class_3481() {
    }
}
