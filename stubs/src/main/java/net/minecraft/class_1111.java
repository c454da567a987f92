// Stand-in for Minecraft 1.20.1's Sound (intermediary net.minecraft.class_1111): one sound file of a sound event.
package net.minecraft;

public class class_1111 {
    private final class_2960 id;
    private final class_5862 volume;
    private final class_5862 pitch;
    private final int weight;
    private final class_1112 registrationType;
    private final boolean stream;
    private final boolean preload;
    private final int attenuation;

    public class_1111(String id, class_5862 volume, class_5862 pitch, int weight, class_1112 registrationType,
            boolean stream, boolean preload, int attenuation) {
        this.id = class_2960.method_12829(id);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.registrationType = registrationType;
        this.stream = stream;
        this.preload = preload;
        this.attenuation = attenuation;
    }

    public class_2960 method_4767() {
        return id;
    }

    public class_2960 method_4766() {
        return class_2960.method_12829(id.method_12836() + ":sounds/" + id.method_12832() + ".ogg");
    }

    public boolean method_4769() {
        return stream;
    }

    public int method_4770() {
        return attenuation;
    }

    public enum class_1112 {
        field_5474,
        field_5473
    }
}
