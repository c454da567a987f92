package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static standin.GameRun.frames;
import static standin.GameRun.vertices;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs reached through frames, entities, sound and reload, each driven by typed commands in a child game. */
class FramesJobsTest {
    @TempDir
    Path game;

    @Test
    void nearRenderingSubmitsVehiclesAndPedestrians() throws Exception {
        // Cars and no walkers here, the reverse on the next road, so each frame's textures show
        // which renderer drew.
        road("cars", "\"vehicles_per_km\":60,\"pedestrians_per_km\":0");
        road("walkers", "\"vehicles_per_km\":0,\"pedestrians_per_km\":80");
        // In each world the player stands at z 10, 9.5 blocks from the road line at z 0.5; 45
        // ticks let traffic appear before one frame is drawn.
        String out = run("modmenu", "world cars", "tp 0.5 64 10 180 10", "tick 45", "frame",
                "world walkers", "tp 0.5 64 10 180 10", "tick 45", "frame", "quit");
        List<Matcher> frames = frames(out);
        assertEquals(2, frames.size(), out);
        assertTrue(vertices(frames.get(0), "priteno_traffic:vehicles/") > 0, out);
        assertTrue(vertices(frames.get(1), "minecraft:textures/entity/player/") > 0, out);
        // The walkers' road carries no vehicles, so none of their textures may appear.
        assertEquals(0, vertices(frames.get(1), "priteno_traffic:vehicles/"), out);
    }

    @Test
    void farRenderingDrawsLampsAndBirdsIntoTheFramebuffer() throws Exception {
        // Far rendering needs a GL window, so the test is skipped without a display.
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY: no GL");
        road("far", "\"vehicles_per_km\":60");
        // Birds are turned off so they add nothing to the night frame.
        Files.writeString(game.resolve("config/priteno-traffic/settings.properties"), "birds_enabled=false\n");
        Path level = Files.createDirectories(game.resolve("saves/far")).resolve("level.dat");
        // A gzipped NBT level.dat: a root compound (tag 10) with an empty name holding one long
        // (tag 4) DayTime of 18000, closed by an end tag (0). The test reads the resulting frame
        // as night.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(level)))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(4);
            out.writeUTF("DayTime");
            out.writeLong(18_000L);
            out.writeByte(0);
        }
        // Three frames are drawn and the third is checked, so traffic has settled before the
        // screenshot.
        String out = run("modmenu", "world far", "tp 0.5 64 100 180 0", "tick 45", "frame 3", "shot " + game.resolve("far.png"), "quit");
        // The framebuffer line only appears when GL is up; without it there are no pixel counts to
        // check.
        assumeTrue(out.contains("main framebuffer"), "no GL window");
        Matcher night = frames(out).get(2);
        // Group 2 is the near vertex count; at z 100, nearly 100 blocks from the road, the player
        // is too far for near rendering.
        assertEquals(0, Integer.parseInt(night.group(2)), "nothing is near: " + out);
        // Group 5 counts pixels lit over the sky, so the far lamps must have lit some.
        assertTrue(Integer.parseInt(night.group(5)) > 0, out);
        BufferedImage shot = ImageIO.read(game.resolve("far.png").toFile());
        int lamps = 0;
        // Pixels from row 130 down whose red channel is above 160 are counted as lamp light.
        for (int y = 130; y < shot.getHeight(); y++) for (int x = 0; x < shot.getWidth(); x++) if ((shot.getRGB(x, y) >> 16 & 255) > 160) lamps++;
        assertTrue(lamps > 0, out);

        Files.writeString(game.resolve("config/priteno-traffic/settings.properties"), "birds_enabled=true\n");
        // The player looks round at yaw 0, 90, 180 and -90, pitched 15 degrees up, so a flock in
        // any direction counts.
        out = run("modmenu", "world birds", "tick 5", "tp 0.5 64 0.5 0 -15", "frame", "tp 0.5 64 0.5 90 -15", "frame",
                "tp 0.5 64 0.5 180 -15", "frame", "tp 0.5 64 0.5 -90 -15", "frame", "quit");
        assertTrue(frames(out).stream().mapToInt(frame -> Integer.parseInt(frame.group(5))).sum() > 0, out);
    }

    @Test
    void minimapIsDrawnAroundThePlayerOnlyWhenOn() throws Exception {
        road("map", "\"vehicles_per_km\":0");
        // F8 opens the settings screen, the click at 300 349 turns the minimap off, and ESCAPE
        // closes the screen before the second shot.
        String out = run("modmenu", "world map", "tp 0.5 64 10 180 10", "tick 45", "shot " + game.resolve("on.png"),
                "key F8", "click 300 349", "key ESCAPE", "shot " + game.resolve("off.png"), "quit");
        assertTrue(out.contains("\"小地图：关\""), out);
        BufferedImage on = ImageIO.read(game.resolve("on.png").toFile()), off = ImageIO.read(game.resolve("off.png").toFile());
        // The top-left 125 by 125 block, compared with the bottom-right pixel as background, must
        // be well filled while the minimap is on.
        assertTrue(drawn(on, 0, 0, 125, 125) > 5000);
        // ground is read inside the map; marker counts pixels in the box around the map's middle
        // that differ from it.
        int ground = on.getRGB(20, 100), marker = 0;
        for (int y = 59; y < 68; y++) for (int x = 56; x < 69; x++) if (on.getRGB(x, y) != ground) marker++;
        assertTrue(marker > 10, "player marker in the middle of the minimap: " + marker);
        // Once the minimap is off, no pixel in that corner may differ from the background.
        assertEquals(0, drawn(off, 0, 0, 125, 125));
    }

    @Test
    void carsClipThePlayerAndQueueBehindAVillager() throws Exception {
        // A one-way road with only santana cars and no walkers, so every horn and queue comes from
        // cars.
        road("queue", "\"one_way\":true,\"vehicles_per_km\":30,\"pedestrians_per_km\":0,\"vehicle\":\"santana\"");
        // The villager stands on the road at x 20.5 so cars queue behind it; after 100 frames the
        // player is moved to x 15.5, y 66.5, just behind it above the road.
        List<String> commands = new ArrayList<>(List.of("world queue", "tp 0.5 64 12 180 20", "spawn villager 20.5 64 0.5",
                "tick 45", "frame 100", "tp 15.5 66.5 0.5 90 0"));
        // Twelve tick and frame pairs let the player settle where it lands.
        for (int i = 0; i < 12; i++) commands.addAll(List.of("tick", "frame"));
        commands.add("quit");
        String out = run("modmenu", commands.toArray(String[]::new));
        assertTrue(out.contains("[sound] play priteno_traffic:horn.santana."), out);
        List<Matcher> frames = frames(out);
        // Group 1 of the last frame is the camera's eye height.
        double eye = Double.parseDouble(frames.get(frames.size() - 1).group(1));
        // 64 + 0.5 + 1.62 is the eye of a player standing on the surface at 64.5; anything higher
        // means it stands on a car.
        assertTrue(eye > 64 + 0.5 + 1.62, "the player stands on the roof, not on the road: " + out);
    }

    @Test
    void ambientZoneStreamsItsOggWhileThePlayerIsInside() throws Exception {
        byte[] ogg;
        try (InputStream in = FramesJobsTest.class.getResourceAsStream("tone.ogg")) {
            ogg = in.readAllBytes();
        }
        // The file is named by the SHA-256 hex of its bytes plus .ogg, the same name zones.json
        // lists.
        String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(ogg)) + ".ogg";
        Path zones = Files.createDirectories(game.resolve("saves/amb/priteno-ambient/audio"));
        Files.write(zones.resolve(name), ogg);
        // zones.json sits beside the audio folder and names the file in audio slot 1.
        Files.writeString(zones.resolveSibling("zones.json"), "{\"version\":1,\"audio\":[null,\"" + name
                + "\",null,null,null,null,null,null,null,null],\"fade\":{\"edge_chunks\":0,\"min_y\":0,\"sky_y\":100,"
                + "\"vertical_blocks\":80},\"runs\":[[-2,-2,5,1],[-2,-1,5,1],[-2,0,5,1],[-2,1,5,1],[-2,2,5,1]]}");
        // The player starts at the origin inside the zone, then moves to 200, 200 outside it, so
        // both the stream start and its stop get printed.
        String out = run("modmenu", "world amb", "tp 0.5 64 0.5", "tick 30", "tp 200 64 200", "tick 30", "quit");
        // Group 1 is the number of samples decoded from the streamed file.
        Matcher decoded = Pattern.compile("\\[sound\\] stream priteno_traffic:sounds/local/[-0-9a-f]+\\.ogg decoded (\\d+) samples").matcher(out);
        assertTrue(out.contains("ambient volume") && decoded.find() && Integer.parseInt(decoded.group(1)) > 0, out);
        assertTrue(out.contains("[sound] stop priteno_traffic:local/"), out);
    }

    @Test
    void assetReloadRunsTheModsListener() throws Exception {
        road("reload", "\"vehicles_per_km\":60");
        // An asset reload between two frames; the second frame must still draw vehicles.
        String out = run("modmenu", "world reload", "tp 0.5 64 10 180 10", "tick 45", "frame", "reload", "frame", "quit");
        assertTrue(out.contains("[reload] priteno_traffic:traffic_assets reloaded"), out);
        List<Matcher> frames = frames(out);
        assertTrue(vertices(frames.get(1), "priteno_traffic:vehicles/") > 0, out);
    }

    /**
     * Every road lies along x at z 0.5, so a player at z 10 stands 9.5 blocks from it.
     */
    private void road(String world, String options) throws Exception {
        GameRun.road(game, world, options, 0.5);
    }

    private String run(String mods, String... commands) throws Exception {
        return GameRun.run(game, mods, List.of(commands));
    }

    /**
     * Counts the pixels in the box from x0, y0 up to but not including x1, y1 that differ from the
     * background.
     */
    private static int drawn(BufferedImage image, int x0, int y0, int x1, int y1) {
        // The bottom-right pixel is taken as the background colour.
        int background = image.getRGB(image.getWidth() - 1, image.getHeight() - 1), count = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (image.getRGB(x, y) != background) count++;
        return count;
    }
}
