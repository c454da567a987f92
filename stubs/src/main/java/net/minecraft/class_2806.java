// Stand-in for Minecraft 1.20.1's ChunkStatus (intermediary net.minecraft.class_2806): only the statuses used.
package net.minecraft;

public final class class_2806 {
    public static final class_2806 EMPTY = new class_2806("empty", 0);
    /**
     * Minecraft has many statuses between empty and full, but here full comes right after empty.
     */
    public static final class_2806 field_12803 = new class_2806("full", 1);

    private final String name;
    private final int index;

    private class_2806(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isAtLeast(class_2806 other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
