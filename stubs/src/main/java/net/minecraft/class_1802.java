// Stand-in for Minecraft 1.20.1's Items (intermediary net.minecraft.class_1802): the items the mod names (ids are best guesses for the editor icons).
package net.minecraft;

public final class class_1802 {
    /**
     * These items are plain objects with an id and are put in no registry, unlike Minecraft's
     * Items.
     */
    public static final class_1792 field_8360 = new class_1792("minecraft:written_book");
    public static final class_1792 field_8131 = new class_1792("minecraft:lime_dye");
    public static final class_1792 field_8674 = new class_1792("minecraft:writable_book");
    public static final class_1792 field_8107 = new class_1792("minecraft:arrow");
    public static final class_1792 field_8236 = new class_1792("minecraft:spectral_arrow");
    public static final class_1792 field_8106 = new class_1792("minecraft:chest");
    public static final class_1792 field_8251 = new class_1792("minecraft:compass");
    public static final class_1792 field_8895 = new class_1792("minecraft:map");
    public static final class_1792 field_8204 = new class_1792("minecraft:filled_map");
    public static final class_1792 field_8407 = new class_1792("minecraft:paper");
    public static final class_1792 field_8810 = new class_1792("minecraft:torch");

    private class_1802() {
    }
}
