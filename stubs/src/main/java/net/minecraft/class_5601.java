// Stand-in for Minecraft 1.20.1's EntityModelLayer (intermediary net.minecraft.class_5601): only what the mod uses.
package net.minecraft;

public record class_5601(class_2960 id, String name) {
    @Override
    public String toString() {
        return id + "#" + name;
    }
}
