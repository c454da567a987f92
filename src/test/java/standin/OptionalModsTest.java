/*
 * Checks behaviour that depends on optional mods by running the game host through GameRun.run with
 * a comma-separated mod list and a script of commands, then reading its log, frame lines and
 * screenshots. Each test first writes a road world into the temporary game folder with
 * GameRun.road, then scripts teleports, ticks and frames against it. Frame lines from
 * GameRun.frames are used by position, and lit and vertices read counts from a single frame's
 * line. GL-dependent checks are skipped with assumeTrue when the log has no "main framebuffer".
 * The last test runs with Mod Menu alone and expects each optional hook to report its mod as
 * absent.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static standin.GameRun.frames;
import static standin.GameRun.lit;
import static standin.GameRun.vertices;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need another mod, each run with that mod named to the host (`--mods`). */
class OptionalModsTest {
    /**
     * Matches one frame-log line for a villager the mod draws: group 1 is the quoted name, group 2
     * the x and group 3 the z, with the y skipped.
     */
    private static final Pattern DRIVER = Pattern.compile("\\[frame\\]   minecraft:villager (\"[^\"]+\") at ([-\\d.]+) [-\\d.]+ ([-\\d.]+), drawn by the mod");

    /**
     * JUnit gives each test a fresh folder, so every test builds its own world and saves from
     * scratch.
     */
    @TempDir
    Path game;

    @Test
    void distantHorizonsWidensTheRangeHandsItsDepthOnAndKeepsEndRods() throws Exception {
        // 8 chunks reach 128 blocks and 64 chunks reach 1024, so a road at z 600.5 must be unlit
        // at the first distance and lit at the second.
        farRoad(600.5);
        String out = run("modmenu,distanthorizons", "world far", "time 18000", "tp 0.5 64 0.5 0 0", "tick 45", "dh distance 8", "frame 2",
                "dh distance 64", "frame 2", "setblock 5 64 5 end_rod", "dhcolumn 5 5", "quit");
        assertTrue(out.contains("Distant Traffic LOD backend: DH"), out);
        assertTrue(out.contains("[dh] column 5 5: kept 2 of 2 block(s): 64 minecraft:end_rod kept as ILLUMINATED"), out);
        assertTrue(out.contains("End rod uses emissive material in the native DH terrain mesh"), out);
        assumeTrue(out.contains("main framebuffer"), "no GL window");
        // Two "frame 2" commands give frames 0 to 3, so index 1 is the last frame at distance 8
        // and index 3 the last at distance 64.
        List<Matcher> frames = frames(out);
        assertEquals(0, lit(frames.get(1)), "road at 600 m is past 8 chunks: " + out);
        assertTrue(lit(frames.get(3)) > 0, "road at 600 m is within 64 chunks: " + out);
        // The texture id printed by the LOD side must reappear in the composite message, tying the
        // lamp pass to that exact depth texture.
        Matcher texture = Pattern.compile("\\[dh\\] LOD depth texture (\\d+)").matcher(out);
        assertTrue(texture.find() && out.contains("Distant lamps active after world composite (LOD depth: " + texture.group(1) + ")"), out);
    }

    @Test
    void voxyDepthIsCapturedThroughTheMixin() throws Exception {
        // Skipped before any world is written, since without a display no frame can be checked.
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY: no GL");
        farRoad(400.5);
        String out = run("modmenu,voxy", "world far", "time 18000", "tp 0.5 64 0.5 0 0", "tick 45", "voxy distance 8", "frame 2",
                "voxy distance 16", "frame 2", "quit");
        assumeTrue(out.contains("main framebuffer"), "no GL window");
        assertTrue(out.contains("Voxy depth received for Distant Traffic"), out);
        Matcher texture = Pattern.compile("\\[voxy\\] pipeline framebuffer \\d+, depth texture (\\d+)").matcher(out);
        assertTrue(texture.find() && out.contains("Distant lamps active after world composite (LOD depth: " + texture.group(1) + ")"), out);
        List<Matcher> frames = frames(out);
        assertEquals(0, lit(frames.get(1)), out);
        assertTrue(lit(frames.get(3)) > 0, out);
    }

    @Test
    void irisShadowPassGetsNoTrafficFrameWork() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY: no GL");
        farRoad(0.5);
        Files.createDirectories(game.resolve("shaderpacks/Plain"));
        // Yaw 180 faces north, from z 100 toward the road at z 0.5; the frames are 0 and 1 from
        // "frame 2", 2 from the shadow pass and 3 from the final plain frame.
        String out = run("modmenu,iris", "world far", "time 18000", "tp 0.5 64 100 180 0", "tick 45", "iris pack Plain", "frame 2",
                "frame shadow", "frame", "quit");
        assumeTrue(out.contains("main framebuffer"), "no GL window");
        List<Matcher> frames = frames(out);
        assertTrue(lit(frames.get(1)) > 0, out);
        assertEquals(0, lit(frames.get(2)), out);
        assertTrue(out.contains("px over the sky; shadow pass only"), out);
        // A lit frame after the shadow pass shows that skipping work there does not carry over to
        // the next normal frame.
        assertTrue(lit(frames.get(3)) > 0, out);
    }

    @Test
    void shipsAreDrawnOnTheMapAndStopCars() throws Exception {
        GameRun.road(game, "ships", "\"one_way\":true,\"vehicles_per_km\":30,\"pedestrians_per_km\":0,\"vehicle\":\"santana\"", 0.5);
        List<String> commands = new ArrayList<>(List.of("world ships", "tp 20.5 64 14 180 20", "ship 30.5 64 0.5 6 6", "tick 45",
                "frame 100", "tp 23.5 66.5 0.5 90 0"));
        // After "frame 100" fills frames 0 to 99, these eight single frames are 100 to 107.
        for (int i = 0; i < 8; i++) commands.addAll(List.of("tick", "frame"));
        commands.addAll(List.of("tp 20.5 64 14 180 20", "key M", "scroll 434 231 3", "shot " + game.resolve("off.png"),
                "click 50 458", "frame", "tick 2", "shot " + game.resolve("on.png"), "quit"));
        String out = run("modmenu,valkyrienskies", commands.toArray(String[]::new));
        // A 6 by 6 ship at 30.5 0.5 spans x 27.5 to 33.5 and z -2.5 to 3.5, with 3 blocks of
        // height from 64 to 67.
        assertTrue(out.contains("[ship] 1 placed in minecraft:overworld: 6x3x6 blocks, world box 27.50 64.00 -2.50 to 33.50 67.00 3.50"), out);
        assertTrue(out.contains("[sound] play priteno_traffic:horn.santana."), out);
        List<Matcher> frames = frames(out);
        double eye = Double.parseDouble(frames.get(107).group(1));
        // The threshold is 66.12: an eye above it in frame 107 means the player, dropped at 66.5,
        // is held up by a car rather than standing at road level.
        assertTrue(eye > 64 + 0.5 + 1.62, "the player stands on a car stopped before the ship: " + out);
        // off.png is taken before the click at 50 458 and on.png after it, so the ship colour must
        // be absent first and present afterwards.
        assertEquals(0, shipPixels(ImageIO.read(game.resolve("off.png").toFile())), out);
        assertTrue(shipPixels(ImageIO.read(game.resolve("on.png").toFile())) > 10, out);
    }

    @Test
    void takingACarSpawnsTheChassisVehicleAndLeavesTemporaryDrivers() throws Exception {
        GameRun.road(game, "queue", "\"one_way\":true,\"vehicles_per_km\":30,\"pedestrians_per_km\":0,\"vehicle\":\"santana\"", 0.5);
        String out = run("modmenu,compactchassis", "world queue", "tp 0.5 64 12 180 20", "spawn villager 20.5 64 0.5", "tick 45",
                "frame 100", "tp 15 64 1.9 90 0", "frame", "key F", "tick", "frame", "tp 35 64 0.5 90 10", "tick 45", "frame",
                "tick 20", "frame", "save", "quit");
        assertTrue(out.contains("[compactchassis] vehicle 1 from preset santana"), out);
        assertTrue(Pattern.compile("\\[entity\\] minecraft:player at [-\\d. ]+ rides compactchassis:vehicle \"santana\"").matcher(out).find(), out);
        // The log echoes each command with "> ", so this slice holds only the output between
        // pressing F and the next teleport.
        String taken = out.substring(out.indexOf("> key F"), out.indexOf("> tp 35"));
        assertTrue(taken.contains("[options] camera perspective third person back"), "the vehicle became visible while mounted: " + out);
        List<Matcher> frames = frames(out);
        // Frame 100 is drawn before F and frame 101 after it, so fewer santana vertices means the
        // traffic copy stopped being drawn once the car was taken.
        assertTrue(vertices(frames.get(101), "priteno_traffic:vehicles/santana") < vertices(frames.get(100), "priteno_traffic:vehicles/santana"),
                "the traffic copy is hidden: " + out);

        // lastIndexOf picks the second "tick 45", after the teleport to x 35, so both slices cover
        // the drivers seen near the queue.
        Map<String, double[]> before = drivers(out.substring(out.lastIndexOf("> tick 45"), out.lastIndexOf("> tick 20")));
        Map<String, double[]> after = drivers(out.substring(out.lastIndexOf("> tick 20"), out.lastIndexOf("> save")));
        assertFalse(before.isEmpty(), out);
        double fastest = 0;
        for (String name : before.keySet()) {
            double[] a = before.get(name), b = after.get(name);
            // Builds a pattern for a log line naming this villager and ending in " hurt"; the name
            // is cut at '#' to drop the counter that drivers appends.
            String hurt = Pattern.quote("[entity] minecraft:villager " + name.substring(0, name.indexOf('#')) + " at") + "[^\\n]* hurt";
            // Drivers that were hurt or missing afterwards are left out, so only freely moving
            // ones set the top distance.
            if (b != null && !Pattern.compile(hurt).matcher(out.substring(out.lastIndexOf("> tick 45"))).find()) fastest = Math.max(fastest, Math.hypot(b[0] - a[0], b[1] - a[1]));
        }
        // Over 20 ticks at 0.216 per tick plus 0.05 of slack, the top allowed distance is 4.37
        // blocks; more than 1.0 proves a driver actually moved.
        assertTrue(fastest > 1.0 && fastest <= 20 * 0.216 + 0.05, "moved " + fastest + " in 20 ticks: " + out);
        assertTrue(out.contains("saved world queue: 2 entities"), "the villager and the vehicle, not the drivers: " + out);
        String saved;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(game.resolve("saves/queue/entities.dat")))) {
            // ISO-8859-1 maps every byte to one char, so plain text IDs inside the uncompressed
            // binary data can be found with contains.
            saved = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(saved.contains("minecraft:villager") && saved.contains("compactchassis:vehicle"), saved);
        assertFalse(saved.contains("priteno_traffic_temporary_driver"), saved);
    }

    @Test
    void withoutTheModsNamedTheirClassesAreAbsent() throws Exception {
        GameRun.road(game, "queue", "\"one_way\":true,\"vehicles_per_km\":30,\"pedestrians_per_km\":0,\"vehicle\":\"santana\"", 0.5);
        String out = run("modmenu", "world queue", "tp 0.5 64 12 180 20", "spawn villager 20.5 64 0.5", "tick 45", "frame 100",
                "tp 15 64 1.9 90 0", "frame", "key F", "tick 2", "dh", "ship 0 64 0 4 4", "quit");
        // With Distant Horizons absent, its mixin target class is not found and the mixin is only
        // logged as skipped.
        assertTrue(out.contains("@Mixin target com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer was not found"), out);
        assertTrue(out.contains("[action bar] 这辆车没有可驾驶的车辆预设"), out);
        assertFalse(out.contains("[compactchassis]") || out.contains("[ship]") || out.contains("[dh]"), out);
        assertTrue(out.contains("Distant Horizons is not loaded") && out.contains("Valkyrien Skies is not loaded"), out);
    }

    /**
     * Shared setup for the LOD and shader tests: a road at the given z with 60 vehicles per km and
     * birds turned off.
     */
    private void farRoad(double z) throws Exception {
        GameRun.road(game, "far", "\"vehicles_per_km\":60", z);
        // writeString replaces any existing settings file and fails if its folder does not already
        // exist.
        Files.writeString(game.resolve("config/priteno-traffic/settings.properties"), "birds_enabled=false\n");
    }

    private String run(String mods, String... commands) throws Exception {
        return GameRun.run(game, mods, List.of(commands));
    }

    /**
     * Counts pixels whose colour is exactly F4B76F; masking with 0xFFFFFF drops the alpha byte
     * that getRGB returns, so alpha does not matter.
     */
    private static int shipPixels(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xFFFFFF) == 0xF4B76F) count++;
        return count;
    }

    /**
     * Maps each driver match to its x and z, keyed by name plus the match's position, so repeated
     * names are kept apart.
     */
    private static Map<String, double[]> drivers(String out) {
        Map<String, double[]> drivers = new HashMap<>();
        for (Matcher m = DRIVER.matcher(out); m.find(); ) {
            // The key takes the map's current size, so the first match gets #0 and the next #1;
            // slices read in the same order give matching keys.
            drivers.put(m.group(1) + "#" + drivers.size(), new double[] {Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
        }
        return drivers;
    }
}
