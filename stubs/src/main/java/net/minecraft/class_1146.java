// Stand-in for Minecraft 1.20.1's WeightedSoundSet (intermediary net.minecraft.class_1146): the sounds of one event.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1146 {
    private final class_2960 id;
    private final String subtitle;
    private final List<class_1111> sounds = new ArrayList<>();

    public class_1146(class_2960 id, String subtitle) {
        this.id = id;
        this.subtitle = subtitle;
    }

    public void method_4885(class_1111 sound) {
        sounds.add(sound);
    }

    public class_2960 id() {
        return id;
    }

    /**
     * Minecraft instead draws a sound at random by weight.
     */
    public class_1111 first() {
        return sounds.isEmpty() ? null : sounds.get(0);
    }
}
