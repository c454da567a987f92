// Stand-in for Minecraft 1.20.1's EntityModelLayers (intermediary net.minecraft.class_5602): only what the mod reads.
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27577 = new class_5601(class_2960.method_12829("minecraft:player"), "main");
    public static final class_5601 field_27581 = new class_5601(class_2960.method_12829("minecraft:player_slim"), "main");
}
