// Stand-in for Minecraft 1.20.1's TextureManager (intermediary net.minecraft.class_1060): textures by id, PNGs loaded from assets on demand.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public class_1044 method_4619(class_2960 id) {
        class_1044 texture = textures.get(id);
        // An id with no readable file under assets caches and returns null, where Minecraft falls
        // back to its missing-texture placeholder.
        if (texture != null || textures.containsKey(id)) return texture;
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream input = class_1060.class.getClassLoader().getResourceAsStream(path)) {
            if (input != null) texture = new class_1043(class_1011.method_4309(input));
        } catch (IOException e) {
            System.out.println("[textures] failed to load " + id + ": " + e.getMessage());
        }
        textures.put(id, texture);
        return texture;
    }

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int number = dynamicIds.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_12829("minecraft:dynamic/" + prefix + "_" + number);
        method_4616(id, texture);
        return id;
    }

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
