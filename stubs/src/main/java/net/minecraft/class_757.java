// Stand-in for Minecraft 1.20.1's GameRenderer (intermediary net.minecraft.class_757): only what the mod calls.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }
}
