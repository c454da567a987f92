// Stand-in for Minecraft 1.20.1's SoundManager (intermediary net.minecraft.class_1144): sound events from assets/*/sounds.json, prints what is played, opens streams, ticks sounds.
package net.minecraft;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_1144 {
    private final class_4237 loader;
    private final Map<class_2960, class_1146> sets = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();
    private final Map<class_1113, class_4234> playing = new LinkedHashMap<>();
    private final Map<class_1113, Integer> remainingTicks = new HashMap<>();

    public class_1144(class_4237 loader) {
        this.loader = loader;
    }

    public void register(class_1146 set) {
        sets.put(set.id(), set);
    }

    /**
     * Events are read from the classpath on the first lookup in a namespace, not at a resource
     * reload as in Minecraft; a missing or broken file is not retried until reload().
     */
    public class_1146 method_4869(class_2960 id) {
        if (loadedNamespaces.add(id.method_12836())) load(id.method_12836());
        return sets.get(id);
    }

    public void reload() {
        stopAll();
        sets.clear();
        loadedNamespaces.clear();
    }

    private void load(String namespace) {
        try {
            Enumeration<URL> files = class_1144.class.getClassLoader().getResources("assets/" + namespace + "/sounds.json");
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                JsonObject events;
                try (InputStreamReader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    events = JsonParser.parseReader(in).getAsJsonObject();
                }
                for (String event : events.keySet()) {
                    class_1146 set = new class_1146(class_2960.method_12829(namespace + ":" + event), null);
                    for (JsonElement entry : events.getAsJsonObject(event).getAsJsonArray("sounds")) {
                        set.method_4885(sound(namespace, entry));
                    }
                    // A later sounds.json replaces the event's whole list here, and subtitle and
                    // replace are not read; Minecraft appends unless replace is true.
                    register(set);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[sound] could not read assets/" + namespace + "/sounds.json: " + e);
        }
    }

    /**
     * The type key is not read, so an entry naming another event is treated as a sound file.
     */
    private static class_1111 sound(String namespace, JsonElement entry) {
        JsonObject object = entry.isJsonObject() ? entry.getAsJsonObject() : null;
        String name = object == null ? entry.getAsString() : object.get("name").getAsString();
        if (!name.contains(":")) name = namespace + ":" + name;
        float volume = object != null && object.has("volume") ? object.get("volume").getAsFloat() : 1.0F;
        float pitch = object != null && object.has("pitch") ? object.get("pitch").getAsFloat() : 1.0F;
        int weight = object != null && object.has("weight") ? object.get("weight").getAsInt() : 1;
        boolean stream = object != null && object.has("stream") && object.get("stream").getAsBoolean();
        int distance = object != null && object.has("attenuation_distance") ? object.get("attenuation_distance").getAsInt() : 16;
        return new class_1111(name, class_5862.method_33908(volume), class_5862.method_33908(pitch), weight,
                class_1111.class_1112.field_5474, stream, false, distance);
    }

    public void method_4873(class_1113 sound) {
        if (playing.containsKey(sound)) return;
        class_1146 set = sound.method_4783(this);
        class_1111 file = sound.method_4776();
        System.out.println(String.format(Locale.ROOT, "[sound] play %s %s volume %.2f pitch %.2f at %.1f %.1f %.1f%s",
                sound.method_4775(), sound.method_4774().method_14840(), sound.method_4781(), sound.method_4782(),
                sound.method_4784(), sound.method_4779(), sound.method_4778(),
                set == null ? " (unknown sound event)" : file == null ? "" : " file " + file.method_4766()));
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
        // Streamed and repeating sounds get no countdown and stay listed until stopped, whereas
        // Minecraft ends a non-repeating stream when it runs out.
        if (file != null && !file.method_4769() && !sound.method_4786()) {
            try (class_4228 clip = new class_4228(loader.open(file.method_4766()))) {
                remainingTicks.put(sound, (int) Math.ceil(clip.seconds() * 20.0));
            } catch (IOException e) {
                System.out.println("[sound] " + file.method_4766() + " failed: " + e);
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
        remainingTicks.remove(sound);
        System.out.println("[sound] stop " + sound.method_4775());
    }

    public void tick() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            if (sound instanceof class_1101 moving) {
                moving.method_16896();
                if (moving.method_4793()) method_4870(sound);
            }
            Integer left = remainingTicks.get(sound);
            if (left != null && left <= 0) {
                close(playing.remove(sound));
                remainingTicks.remove(sound);
            } else if (left != null) {
                remainingTicks.put(sound, left - 1);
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
