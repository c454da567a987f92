/*
 * Plays per-world ambient tracks whose volume follows the zone mix at the player's position. tick
 * polls zones.json off the main thread every 20 counted ticks and swaps in new zone data only when
 * its revision changes. On every second tick it eases each track's gain toward its mixed target,
 * starting tracks that enter the mix and ending ones that have faded out. A started track puts its
 * file into the static FILES map under its own random id, where stream looks it up, and end
 * removes that entry. bind imports an Ogg file into the world's audio folder under its SHA-256
 * name.
 */
package priteno.traffic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_4856;
import net.minecraft.class_5218;
import net.minecraft.class_5819;

public final class AmbientAudio {
    /**
     * Shared by every instance and concurrent because stream may read it on a different thread
     * from the tick that writes it. An entry exists from a track's first start until its end.
     */
    private static final Map<class_2960, Path> FILES = new ConcurrentHashMap<>();
    /**
     * Keyed by the track names that zones.mix returns, and touched only inside tick.
     */
    private final Map<String, Track> playing = new HashMap<>();
    private Path folder;
    private AmbientZones zones;
    private AmbientZones.Revision revision;
    /**
     * At most one load is in flight; its result is null when the revision is unchanged or the read
     * failed.
     */
    private CompletableFuture<Load> pending;
    /**
     * Counts only ticks with a folder and a player; nextPoll is the counted tick at which the next
     * poll may start.
     */
    private int tick;
    private int nextPoll;

    private record Load(AmbientZones.Revision revision, AmbientZones zones) {
    }

    /**
     * An id missing from FILES yields null instead of a future. Opening and decoding run on the
     * class_156.method_18349() executor. If decoder setup fails, the input is closed before
     * rethrowing, and an IOException completes the future exceptionally as UncheckedIOException.
     */
    public static CompletableFuture<class_4234> stream(class_2960 id, boolean looping) {
        Path file = FILES.get(id);
        if (file == null) return null;
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS);
                try {
                    return looping ? new class_4856(AmbientDecoder::open, input)
                            : AmbientDecoder.open(input);
                } catch (IOException | RuntimeException failure) {
                    input.close();
                    throw failure;
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }, class_156.method_18349());
    }

    /**
     * Names ending in ".ogg" in any case pass, as long as the file is regular and no larger than
     * AmbientZones.MAX_AUDIO.
     */
    static String bind(Path source, Path directory) throws IOException {
        if (!source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg")
                || !Files.isRegularFile(source) || Files.size(source) > AmbientZones.MAX_AUDIO) {
            throw new IOException("请选择不超过 64 MB 的 Ogg Vorbis 音效");
        }
        Path audio = directory.resolve("audio");
        Files.createDirectories(audio);
        // The temp file sits in the target folder, so the final ATOMIC_MOVE stays within one
        // directory.
        Path temp = Files.createTempFile(audio, ".import-", ".tmp");
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError(impossible);
            }
            try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(temp)) {
                long total = 0;
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Bytes are counted again because the file can grow between the size check and
                    // the read.
                    if ((total += n) > AmbientZones.MAX_AUDIO) {
                        throw new IOException("音效超过 64 MB");
                    }
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                }
            }
            // A trial decode of up to 4096 bytes rejects files with no audio data, and decoder
            // RuntimeExceptions become IOExceptions.
            try (InputStream input = Files.newInputStream(temp); class_4234 decoder = AmbientDecoder.open(input)) {
                if (decoder.method_19720(4096).remaining() == 0) {
                    throw new IOException("音效没有可播放内容");
                }
            } catch (RuntimeException error) {
                throw new IOException("无法读取 Ogg Vorbis 音效", error);
            }
            // The name is the 64-char hex digest plus ".ogg", so importing identical content twice
            // gives the same name, and REPLACE_EXISTING overwrites it with the same bytes.
            String name = HexFormat.of().formatHex(digest.digest()) + ".ogg";
            Files.move(temp, audio.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return name;
        } finally {
            // After a successful move the temp file is gone and this does nothing; on any failure
            // it removes the partial copy.
            Files.deleteIfExists(temp);
        }
    }

    void tick(class_310 client, String world) {
        Path next = world == null ? null : AmbientZones.directory(
                client.method_1576().method_27050(class_5218.field_24188).normalize());
        // A world change ends every track and clears the loaded state; nextPoll = 0 makes the next
        // counted tick poll at once, since tick is never below 0.
        if (!Objects.equals(folder, next)) {
            for (Track track : playing.values()) track.end(client.method_1483());
            playing.clear();
            folder = next;
            pending = null;
            zones = null;
            revision = null;
            nextPoll = 0;
        }
        if (folder == null || client.field_1724 == null) return;
        tick++;
        // isDone is checked first, so join does not block the tick.
        if (pending != null && pending.isDone()) {
            Load result = pending.join();
            pending = null;
            if (result != null) {
                zones = result.zones;
                revision = result.revision;
            }
        }
        if (pending == null && tick >= nextPoll) {
            nextPoll = tick + 20;
            // Locals are captured so the async task never reads fields that later ticks reassign.
            Path directory = folder;
            AmbientZones.Revision last = revision;
            pending = CompletableFuture.supplyAsync(() -> {
                try {
                    AmbientZones.Revision current = AmbientZones.revision(directory.resolve("zones.json"));
                    // Comparing revisions first means the full zone data is read only when
                    // zones.json has changed.
                    return Objects.equals(last, current) ? null : new Load(current, AmbientZones.read(directory));
                } catch (IOException error) {
                    TrafficClient.LOG.debug("Could not read ambient zone data", error);
                    return null;
                }
            });
        }
        class_1144 sound = client.method_1483();
        // Mixing runs on even ticks and is skipped while client.method_1493() is true.
        if (tick % 2 != 0 || client.method_1493()) return;
        class_243 position = VehicleWorldPose.of(client.field_1724, 1).position();
        Map<String, Float> targets = zones == null ? Map.of()
                : zones.mix(position.field_1352, position.field_1351, position.field_1350);
        // Tracks missing from the new mix get target 0 and fade out.
        playing.forEach((name, active) -> active.target = targets.getOrDefault(name, 0f));
        for (Map.Entry<String, Float> item : targets.entrySet()) {
            // Targets below 0.003 never start a track.
            if (item.getValue() < 0.003f || playing.containsKey(item.getKey())) continue;
            Track track = new Track(zones.track(item.getKey()));
            track.target = item.getValue();
            playing.put(item.getKey(), track);
        }
        Iterator<Track> iterator = playing.values().iterator();
        while (iterator.hasNext()) {
            Track track = iterator.next();
            // Each update closes 35% of the gap. From 0 toward 1, gain goes 0.35, 0.5775, 0.725;
            // fading from 1 to 0 takes 15 updates (0.65^15 ≈ 0.0016), which is 30 ticks.
            track.gain += (track.target - track.gain) * 0.35f;
            // A track ends only when its target is exactly 0, not merely small.
            if (track.target == 0 && track.gain < 0.002f) {
                track.end(sound);
                iterator.remove();
            } else if (!sound.method_4877(track) && tick >= track.retry) {
                if (Files.isRegularFile(track.file, LinkOption.NOFOLLOW_LINKS)) {
                    FILES.put(track.soundPath(), track.file);
                    // Copying gain into field_5442 before method_4873 starts the sound at its
                    // current level.
                    track.method_16896();
                    sound.method_4873(track);
                }
                track.retry = tick + 40;
            }
        }
    }

    /**
     * Each track gets a fresh UUID id under priteno_traffic:local/, so no two tracks share a FILES
     * key. field_5444 and event are built from that id, and method_4783 hands back that event.
     */
    private static final class Track extends class_1101 {
        final Path file;
        final class_1146 event;
        float target;
        float gain;
        int retry;

        Track(Path file) {
            super(class_3414.method_47908(class_2960.method_12829("priteno_traffic:local/" + UUID.randomUUID())),
                    class_3419.field_15256, class_5819.method_43047());
            this.file = file;
            field_5444 = AmbientDecoder.sound(field_5448);
            event = new class_1146(field_5448, null);
            event.method_4885(field_5444);
            field_18936 = true;
            field_5446 = true;
            field_5440 = class_1113.class_1114.field_5478;
        }

        /**
         * Value used both to add and to remove the FILES entry.
         */
        class_2960 soundPath() {
            return field_5444.method_4766();
        }

        public class_1146 method_4783(class_1144 manager) {
            return event;
        }

        public boolean method_4785() {
            return true;
        }

        @SuppressWarnings("deprecation")
        public void method_16896() {
            field_5442 = gain;
        }

        void end(class_1144 manager) {
            manager.method_4870(this);
            // Afterwards stream returns null for this track's id.
            FILES.remove(soundPath());
        }
    }
}
