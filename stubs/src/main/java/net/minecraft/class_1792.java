// Stand-in for Minecraft 1.20.1's Item (intermediary net.minecraft.class_1792): an item kind with its id.
package net.minecraft;

public class class_1792 {
    public final String id;

    public class_1792(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
