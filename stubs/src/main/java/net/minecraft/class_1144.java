// Stand-in for Minecraft 1.20.1's SoundManager (intermediary net.minecraft.class_1144): prints what is played, opens streams, ticks sounds.
package net.minecraft;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class class_1144 {
    private final class_4237 loader;
    private final Map<class_2960, class_1146> sets = new HashMap<>();
    private final Map<class_1113, class_4234> playing = new LinkedHashMap<>();

    public class_1144(class_4237 loader) {
        this.loader = loader;
    }

    public void register(class_1146 set) {
        sets.put(set.id(), set);
    }

    public class_1146 method_4869(class_2960 id) {
        return sets.get(id);
    }

    public void method_4873(class_1113 sound) {
        if (playing.containsKey(sound)) return;
        sound.method_4783(this);
        class_1111 file = sound.method_4776();
        System.out.println(String.format(Locale.ROOT, "[sound] play %s %s volume %.2f pitch %.2f at %.1f %.1f %.1f",
                sound.method_4775(), sound.method_4774().method_14840(), sound.method_4781(), sound.method_4782(),
                sound.method_4784(), sound.method_4779(), sound.method_4778()));
        class_4234 stream = null;
        if (file != null && file.method_4769()) {
            try {
                stream = loader.method_19744(file.method_4766(), sound.method_4786()).get(30, TimeUnit.SECONDS);
                ByteBuffer first = stream.method_19720(65536);
                System.out.println("[sound] stream " + file.method_4766() + " decoded " + first.remaining() / 2 + " samples");
            } catch (Exception e) {
                System.out.println("[sound] stream " + file.method_4766() + " failed: " + e);
            }
        }
        playing.put(sound, stream);
    }

    public boolean method_4877(class_1113 sound) {
        return playing.containsKey(sound);
    }

    public void method_4870(class_1113 sound) {
        if (!playing.containsKey(sound)) return;
        close(playing.remove(sound));
        System.out.println("[sound] stop " + sound.method_4775());
    }

    public void tick() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            if (sound instanceof class_1101 moving) {
                moving.method_16896();
                if (moving.method_4793()) method_4870(sound);
            }
        }
    }

    public void stopAll() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) method_4870(sound);
    }

    private static void close(class_4234 stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
