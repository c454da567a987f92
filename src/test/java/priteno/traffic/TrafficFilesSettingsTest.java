/*
 * Checks that TrafficFiles.Settings survive a save and load, and how load treats bad input. Before
 * each test FabricLoader's game directory is pointed at a temporary folder, so save, load and
 * TrafficFiles.folder() all work there; afterwards the old directory is put back so later tests
 * see it. The first test saves one set of values and loads them into a fresh object. The second
 * writes the properties file by hand with out-of-range, malformed and missing keys.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrafficFilesSettingsTest {
    @TempDir
    Path game;
    /**
     * Game directory in force before the test, restored by restoreGameDir.
     */
    private Path previous;

    @BeforeEach
    void pointConfigAtTemporaryFolder() {
        previous = FabricLoader.getInstance().getGameDir();
        FabricLoader.getInstance().setGameDir(game);
    }

    @AfterEach
    void restoreGameDir() {
        FabricLoader.getInstance().setGameDir(previous);
    }

    @Test
    void savedSettingsLoadBack() throws IOException {
        var missing = new TrafficFiles.Settings();
        missing.percent = 7;
        // Nothing has been saved in the fresh folder yet, so there is no file to read.
        missing.load();
        assertEquals(7, missing.percent, "a missing file keeps the current values");

        var saved = new TrafficFiles.Settings();
        saved.enabled = false;
        saved.startChunks = 12;
        saved.percent = 150;
        saved.pedestrianClearance = 5;
        saved.editor = true;
        saved.minimap = false;
        saved.physicalMap = true;
        saved.birdsEnabled = false;
        saved.birdFlockSize = TrafficFiles.Settings.FlockSize.LARGE;
        saved.birdFlockDensity = 4;
        saved.birdAltitudeMin = -10;
        saved.birdAltitudeMax = 250;
        saved.birdDistance = 2048;
        // Writes the file under the temporary game directory set in pointConfigAtTemporaryFolder.
        saved.save();

        // A new object starts from defaults, so each assertion below proves the saved value was
        // read back.
        var loaded = new TrafficFiles.Settings();
        loaded.load();
        assertFalse(loaded.enabled);
        assertEquals(12, loaded.startChunks);
        assertEquals(150, loaded.percent);
        assertEquals(5, loaded.pedestrianClearance);
        assertEquals(true, loaded.editor);
        assertFalse(loaded.minimap);
        assertEquals(true, loaded.physicalMap);
        assertFalse(loaded.birdsEnabled);
        assertEquals(TrafficFiles.Settings.FlockSize.LARGE, loaded.birdFlockSize);
        assertEquals(4, loaded.birdFlockDensity);
        assertEquals(-10, loaded.birdAltitudeMin);
        assertEquals(250, loaded.birdAltitudeMax);
        assertEquals(2048, loaded.birdDistance);
    }

    @Test
    void loadClampsOutOfRangeValuesAndFallsBackOnMissingOrBadNumbers() throws IOException {
        // The file goes where load reads it, inside the temporary game directory.
        var folder = Files.createDirectories(TrafficFiles.folder());
        Files.writeString(folder.resolve("settings.properties"), String.join("\n",
            "start_chunks=999",
            "pedestrian_clearance_half_blocks=oops",
            "density_percent=-5",
            "bird_flock_size_range=9",
            "bird_altitude_min=400",
            "bird_altitude_max=-100",
            "bird_distance=1100"));
        var settings = new TrafficFiles.Settings();
        settings.load();
        // 999 is above the limit and is cut down to MAX_START_CHUNKS.
        assertEquals(TrafficFiles.Settings.MAX_START_CHUNKS, settings.startChunks);
        // The value is not a number, so the field keeps 3.
        assertEquals(3, settings.pedestrianClearance);
        // -5 percent is raised to the floor of 0.
        assertEquals(0, settings.percent);
        // 9 lies past the last size range and lands on VERY_LARGE.
        assertEquals(TrafficFiles.Settings.FlockSize.VERY_LARGE, settings.birdFlockSize);
        assertEquals(TrafficFiles.Settings.DEFAULT_BIRD_FLOCK_DENSITY, settings.birdFlockDensity, "a missing key keeps its default");
        // Clamped to 320 and -64, then swapped so min <= max.
        assertEquals(-64, settings.birdAltitudeMin);
        // Min 400 is cut to 320 and max -100 raised to -64; the swap then puts -64 first.
        assertEquals(320, settings.birdAltitudeMax);
        // Snapped to the 128-block step.
        assertEquals(1152, settings.birdDistance);
    }
}
