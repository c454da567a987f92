// Stand-in for Minecraft 1.20.1's EntityPose (intermediary net.minecraft.class_4050): standing and the swimming pose the mod uses for lying.
package net.minecraft;

/**
 * Ordinals differ from Minecraft's enum, which has other poses between these two.
 */
public enum class_4050 {
    field_18076,
    field_18079
}
