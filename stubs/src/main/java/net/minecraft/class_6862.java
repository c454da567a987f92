// Stand-in for Minecraft 1.20.1's TagKey (intermediary net.minecraft.class_6862): a named tag of a registry.
package net.minecraft;

public record class_6862<T>(class_2960 registry, class_2960 id) {
    @Override
    public String toString() {
        return "TagKey[" + registry + " / " + id + "]";
    }
}
