/*
 * Keeps traffic data in a priteno-traffic folder under the loader's config directory: it lists
 * exported network JSON files, checks and installs an imported one, and loads and saves client
 * settings as a properties file. An import runs in two steps: inspect parses and validates the
 * file and works out its target, then install copies it into place. Settings holds mutable fields
 * that start at defaults. load overwrites them from disk, clamping numbers into range. save writes
 * every field back through a temporary file that is renamed over the old one.
 */
package priteno.traffic;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

final class TrafficFiles {
    /**
     * Resolved again on each call, so a change in LoaderAccess.configDir() is picked up by the
     * next call.
     */
    static Path folder() {
        return LoaderAccess.configDir().resolve("priteno-traffic");
    }

    /**
     * Editor sources sit one level deeper; e.g. name "city" with editor true gives
     * priteno-traffic/editor/city.json.
     */
    static Path sourcePath(String name, boolean editor) {
        return (editor ? folder().resolve("editor") : folder()).resolve(name + ".json");
    }

    /**
     * A missing folder yields an empty list rather than an exception. Files.list is not recursive,
     * so files in the editor subfolder are never listed. Results are sorted by path so the order
     * is stable.
     */
    static List<Path> exports() throws IOException {
        if (!Files.isDirectory(folder())) {
            return List.of();
        }
        try (var files = Files.list(folder())) {
            return files.filter(path -> path.getFileName().toString().endsWith(".json"))
                .filter(Files::isRegularFile)
                .sorted()
                .toList();
        }
    }

    /**
     * roads is taken from the parsed network; target is where install will place the file.
     */
    record Import(Path source, Path target, int roads) {
    }

    /**
     * Rejects anything that is not a regular .json file or that exceeds 16,000,000 bytes. It then
     * reads the top-level "world" string as the save name. Parse failures, a missing key or a
     * wrong JSON type surface as RuntimeExceptions, which the catch wraps in an IOException. The
     * IOException thrown for a bad name is not a RuntimeException, so it passes through unwrapped.
     */
    static Import inspect(Path source) throws IOException {
        if (!Files.isRegularFile(source) || !source.getFileName().toString().endsWith(".json")
                || Files.size(source) > 16000000L) {
            throw new IOException("\u8bf7\u9009\u62e9\u4e00\u4e2a\u6709\u6548\u7684\u8f66\u6d41 JSON \u6587\u4ef6");
        }
        try (var input = Files.newBufferedReader(source)) {
            var name = JsonParser.parseReader(input).getAsJsonObject().get("world").getAsString();
            // The name becomes a file name inside folder(). "." or ".." would resolve outside it,
            // and a separator such as "a/b" would reach into a subfolder, so all of these are
            // refused.
            if (name.isBlank() || name.equals(".") || name.equals("..") || name.contains("/")
                    || name.contains("\\") || name.indexOf('\0') >= 0) {
                throw new IOException("\u5b58\u6863\u540d\u79f0\u65e0\u6548");
            }
            // The whole network is parsed only to check that it reads and to count its roads;
            // install later copies the raw file, not this object.
            var network = TrafficNetwork.read(source, name);
            return new Import(source, folder().resolve(name + ".json"), network.roadCount);
        } catch (RuntimeException error) {
            throw new IOException("\u8f66\u6d41 JSON \u65e0\u6cd5\u8bfb\u53d6", error);
        }
    }

    /**
     * Copying a file onto itself is skipped. The copy first goes to a temp file in the target
     * folder, so the final move stays within one directory and ATOMIC_MOVE can apply. Without
     * replace, Files.move throws FileAlreadyExistsException when the target exists. The finally
     * block removes the temp file if the copy or move failed; after a successful move it no longer
     * exists.
     */
    static void install(Import request, boolean replace) throws IOException {
        if (request.source.toAbsolutePath().normalize()
                .equals(request.target.toAbsolutePath().normalize())) {
            return;
        }
        Files.createDirectories(folder());
        var temporary = Files.createTempFile(folder(), ".import-", ".tmp");
        try {
            Files.copy(request.source, temporary, StandardCopyOption.REPLACE_EXISTING);
            if (replace) {
                Files.move(temporary, request.target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(temporary, request.target);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Each field's initializer is its default. load keeps these defaults for any key that is
     * absent.
     */
    static final class Settings {
        enum FlockSize {
            /**
             * min and max are inclusive bounds. The file stores a size by ordinal, so reordering
             * the constants changes how existing settings files are read.
             */
            ANY(1, 24), SMALL(1, 6), MEDIUM(7, 12), LARGE(13, 18), VERY_LARGE(19, 24);

            final int min;
            final int max;

            FlockSize(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        /**
         * MAX_BIRD_DISTANCE is 6144. Both distance limits are multiples of BIRD_DISTANCE_STEP, so
         * rounding to a step keeps a value inside them.
         */
        static final int
            DEFAULT_BIRD_FLOCK_DENSITY = 2,
            DEFAULT_BIRD_ALTITUDE_MIN = 96,
            DEFAULT_BIRD_ALTITUDE_MAX = 192,
            DEFAULT_BIRD_DISTANCE = 1024,
            MAX_BIRD_FLOCK_DENSITY = 6,
            MIN_BIRD_ALTITUDE = -64,
            MAX_BIRD_ALTITUDE = 320,
            MIN_BIRD_DISTANCE = 256,
            MAX_BIRD_DISTANCE = 6 * 1024,
            BIRD_DISTANCE_STEP = 128;
        boolean enabled = true;
        int startChunks = 4;
        static final int MAX_START_CHUNKS = 64;
        int percent = 100;
        int pedestrianClearance = 3;
        static final int MAX_PEDESTRIAN_CLEARANCE = 32;
        boolean editor;
        boolean minimap = true;
        boolean physicalMap;
        boolean birdsEnabled = true;
        FlockSize birdFlockSize = FlockSize.ANY;
        int birdFlockDensity = DEFAULT_BIRD_FLOCK_DENSITY;
        int birdAltitudeMin = DEFAULT_BIRD_ALTITUDE_MIN;
        int birdAltitudeMax = DEFAULT_BIRD_ALTITUDE_MAX;
        int birdDistance = DEFAULT_BIRD_DISTANCE;

        /**
         * A missing file leaves all fields unchanged. Fields are assigned in order, so if a
         * NumberFormatException escapes (only density_percent parses without a fallback), the
         * fields after it keep their old values and the earlier ones keep the new ones.
         * Properties.load can also throw IllegalArgumentException on a malformed escape.
         */
        void load() {
            var path = folder().resolve("settings.properties");
            if (!Files.isRegularFile(path)) {
                return;
            }
            try (var input = Files.newBufferedReader(path)) {
                var values = new Properties();
                values.load(input);
                physicalMap = Boolean.parseBoolean(values.getProperty("physical_map", "false"));
                minimap = Boolean.parseBoolean(values.getProperty("minimap", "true"));
                // Any value other than exactly "editor", including a missing one, selects the
                // non-editor source.
                editor = "editor".equals(values.getProperty("source"));
                enabled = Boolean.parseBoolean(values.getProperty("enabled", "true"));
                startChunks = readStartChunks(values.getProperty("start_chunks"));
                pedestrianClearance = readInt(
                    values.getProperty("pedestrian_clearance_half_blocks"),
                    1,
                    MAX_PEDESTRIAN_CLEARANCE,
                    3
                );
                // Clamped to 0..200. A non-numeric value throws here and ends the load instead of
                // falling back.
                percent = Math.max(0, Math.min(200,
                    Integer.parseInt(values.getProperty("density_percent", "100"))));
                birdsEnabled = Boolean.parseBoolean(values.getProperty("birds_enabled", "true"));
                // The index is clamped to 0..values().length-1, so a bad number can never index
                // outside the enum array.
                birdFlockSize = FlockSize.values()[readInt(values.getProperty("bird_flock_size_range"),
                    0, FlockSize.values().length - 1, 0)];
                birdFlockDensity = readInt(values.getProperty("bird_flock_density"),
                    0, MAX_BIRD_FLOCK_DENSITY, DEFAULT_BIRD_FLOCK_DENSITY);
                birdAltitudeMin = readInt(values.getProperty("bird_altitude_min"),
                    MIN_BIRD_ALTITUDE, MAX_BIRD_ALTITUDE, DEFAULT_BIRD_ALTITUDE_MIN);
                birdAltitudeMax = readInt(values.getProperty("bird_altitude_max"),
                    MIN_BIRD_ALTITUDE, MAX_BIRD_ALTITUDE, DEFAULT_BIRD_ALTITUDE_MAX);
                // Stored values may arrive in the wrong order; e.g. min 200 and max 100 become 100
                // and 200.
                normalizeBirdAltitude();
                // Snaps to the nearest 128-block step; e.g. 1000 / 128 = 7.8125, which rounds to 8
                // and gives 1024.
                birdDistance = Math.round(
                    readInt(values.getProperty("bird_distance"),
                        MIN_BIRD_DISTANCE, MAX_BIRD_DISTANCE, DEFAULT_BIRD_DISTANCE)
                        / (float) BIRD_DISTANCE_STEP) * BIRD_DISTANCE_STEP;
                birdDistance = Math.max(MIN_BIRD_DISTANCE,
                    Math.min(MAX_BIRD_DISTANCE, birdDistance));
            } catch (IOException | IllegalArgumentException error) {
                TrafficClient.LOG.warn("Could not load traffic settings", error);
            }
        }

        /**
         * A missing or non-numeric value gives 4; anything else is clamped to 0..MAX_START_CHUNKS,
         * e.g. "100" gives 64.
         */
        private static int readStartChunks(String value) {
            if (value == null) {
                return 4;
            }
            try {
                return Math.max(0, Math.min(MAX_START_CHUNKS, Integer.parseInt(value)));
            } catch (NumberFormatException ignored) {
                return 4;
            }
        }

        /**
         * Only the bird fields are reset; traffic, map and editor settings are untouched.
         */
        void resetBirds() {
            birdsEnabled = true;
            birdFlockSize = FlockSize.ANY;
            birdFlockDensity = DEFAULT_BIRD_FLOCK_DENSITY;
            birdAltitudeMin = DEFAULT_BIRD_ALTITUDE_MIN;
            birdAltitudeMax = DEFAULT_BIRD_ALTITUDE_MAX;
            birdDistance = DEFAULT_BIRD_DISTANCE;
        }

        /**
         * Clamps both bounds into MIN/MAX_BIRD_ALTITUDE first, then swaps them so that min ≤ max
         * always holds afterwards.
         */
        void normalizeBirdAltitude() {
            birdAltitudeMin = Math.max(MIN_BIRD_ALTITUDE, Math.min(MAX_BIRD_ALTITUDE, birdAltitudeMin));
            birdAltitudeMax = Math.max(MIN_BIRD_ALTITUDE, Math.min(MAX_BIRD_ALTITUDE, birdAltitudeMax));
            if (birdAltitudeMin > birdAltitudeMax) {
                var swap = birdAltitudeMin;
                birdAltitudeMin = birdAltitudeMax;
                birdAltitudeMax = swap;
            }
        }

        /**
         * Writing to a temp file and renaming it atomically over settings.properties means a
         * reader never sees a half-written file. If store or the move throws, finally deletes the
         * leftover temp. Flock size is written as its ordinal, which matches how load reads it.
         */
        void save() throws IOException {
            Files.createDirectories(folder());
            var path = folder().resolve("settings.properties");
            var temporary = Files.createTempFile(folder(), ".settings-", ".tmp");
            try {
                var values = new Properties();
                values.setProperty("physical_map", Boolean.toString(physicalMap));
                values.setProperty("minimap", Boolean.toString(minimap));
                values.setProperty("source", editor ? "editor" : "studio");
                values.setProperty("enabled", Boolean.toString(enabled));
                values.setProperty("start_chunks", Integer.toString(startChunks));
                values.setProperty("pedestrian_clearance_half_blocks",
                    Integer.toString(pedestrianClearance));
                values.setProperty("density_percent", Integer.toString(percent));
                values.setProperty("birds_enabled", Boolean.toString(birdsEnabled));
                values.setProperty("bird_flock_size_range", Integer.toString(birdFlockSize.ordinal()));
                values.setProperty("bird_flock_density", Integer.toString(birdFlockDensity));
                values.setProperty("bird_altitude_min", Integer.toString(birdAltitudeMin));
                values.setProperty("bird_altitude_max", Integer.toString(birdAltitudeMax));
                values.setProperty("bird_distance", Integer.toString(birdDistance));
                try (var output = Files.newBufferedWriter(temporary)) {
                    values.store(output, "Priteno traffic client settings");
                }
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }

        /**
         * Null or unparsable input returns fallback unchanged (it is not clamped); otherwise the
         * value is clamped, e.g. "500" with range 0..6 gives 6.
         */
        private static int readInt(String value, int min, int max, int fallback) {
            if (value == null) {
                return fallback;
            }
            try {
                return Math.max(min, Math.min(max, Integer.parseInt(value)));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }

}
