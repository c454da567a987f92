// Stand-in for Minecraft 1.20.1's Perspective (intermediary net.minecraft.class_5498): the camera perspectives.
package net.minecraft;

public enum class_5498 {
    field_26664,
    field_26665,
    field_26666
}
