// Stand-in for Minecraft 1.20.1's ResourceType (intermediary net.minecraft.class_3264): client resources (assets/).
package net.minecraft;

public enum class_3264 {
    /**
     * Only assets; the game also has a data type.
     */
    field_14188("assets");

    public final String directory;

    class_3264(String directory) {
        this.directory = directory;
    }
}
