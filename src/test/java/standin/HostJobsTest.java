package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the mod driven as a player would: the stand-in game started in a child JVM, fed typed commands. */
class HostJobsTest {
    private static final String EDITOR = "world demo\nkey F8\nclick 300 173\nclick 520 173\n";
    private static final String ROAD = "click 250 30\nclick 410 234\nclick 470 234\nkey ENTER\n";
    /**
     * Base64 PNG that droppedBbmodelIsImported embeds as the model's texture data URI.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR4nGP4z8DwH4QZYAwAR8oH+WdZbrcAAAAASUVORK5CYII=";

    @TempDir
    Path game;

    /** Runs the launcher on the commands (one a line) and returns what it printed (stdout and stderr). */
    private String play(String commands) throws Exception {
        // quit is added so the child game ends rather than running until the four-minute limit in
        // GameRun.run.
        String out = GameRun.run(game, "modmenu", List.of((commands + "\nquit").split("\n")));
        // Output containing an error line or an exception trace fails the test even when the exit
        // code is zero.
        assertTrue(!out.contains("\nerror:") && !out.contains("Exception in"), out);
        return out;
    }

    private String read(String file) throws Exception {
        // Files the mod saves live under config/priteno-traffic in the game directory.
        return Files.readString(game.resolve("config/priteno-traffic").resolve(file));
    }

    @Test
    void startRunsTheEntrypointAndBindsF8AndM() throws Exception {
        String out = play("");
        assertTrue(out.contains("client entrypoint priteno.traffic.FabricTraffic run"), out);
        assertTrue(out.contains("Distant Traffic LOD backend: VANILLA"), out);
        // 297 is GLFW's key code for F8 and 77 is M.
        assertTrue(out.contains("key binding key.priteno_traffic.open on key code 297"), out);
        assertTrue(out.contains("key binding key.priteno_traffic.map on key code 77"), out);
    }

    @Test
    void worldTrafficFileIsLoaded() throws Exception {
        Files.createDirectories(game.resolve("config/priteno-traffic"));
        // One two-way route of two legs: the log counts 2 streams, one each way, while the screen
        // text counts the route once.
        Files.writeString(game.resolve("config/priteno-traffic/demo.json"), "{\"format\":\"priteno-traffic\",\"version\":1,"
                + "\"world\":\"demo\",\"dimension\":\"minecraft:overworld\",\"routes\":[{\"id\":\"r1\",\"width\":8,"
                + "\"speed_kmh\":40,\"points\":[[0,63,0],[100,63,0],[100,63,80]]}]}");
        String out = play("world demo\ntick 10\nkey F8\nscreen");
        assertTrue(out.contains("Loaded 2 traffic streams for demo"), out);
        assertTrue(out.contains("text \"已载入 1 条车流\""), out);
    }

    @Test
    void settingsScreenOpensWithF8OrModMenuAndSavesOnClose() throws Exception {
        String out = play("world demo\nkey F8\nscreen\nclick 300 123\nkey M\nkey ESCAPE\nmodmenu");
        // Splitting with limit -1 into 3 pieces means the settings screen opened exactly twice,
        // once by F8 and once by the modmenu command.
        assertEquals(3, out.split("screen now TrafficScreen \"远景车流\"", -1).length, out);
        // M pressed while the settings screen is open goes to that screen, so the map never opens.
        assertTrue(out.contains("key M (77) to TrafficScreen") && !out.contains("NavigationScreen"), out);
        // The click at 300 123 falls inside this button at 239, 113, size 185 by 20, and flips its
        // label.
        assertTrue(out.contains("  button 239 113 185 20 \"车流：开启\""), out);
        assertTrue(out.contains("  now button 239 113 185 20 \"车流：关闭\""), out);
        // Closing the screen saved the change to the file.
        assertTrue(read("settings.properties").contains("enabled=false"));
    }

    @Test
    void roadEditorSavesADrawnRoadStraightened() throws Exception {
        // Five clicks drawing a road that zigzags between rows 260 and 200.
        String zigzag = "click 250 30\nclick 350 260\nclick 400 200\nclick 450 260\nclick 500 200\nkey ENTER\n";
        // Picks two nodes, the second with SHIFT held, then opens a menu and clicks its entry at
        // 427 215, which the output names.
        String straighten = "click 590 30\nclick 350 260\nclick 500 200 left SHIFT\nclick 500 200 right\nclick 427 215\n";
        String out = play(EDITOR + zigzag + straighten + "key CTRL+S\ntick 5\nscreen");
        assertTrue(out.contains("screen now RoadEditorScreen \"编辑道路\""), out);
        assertTrue(out.contains("click 427 215 on button 272 205 310 20 \"拉直两节点之间\""), out);
        assertTrue(out.contains("text \"道路已保存，车流已重新载入\""), out);
        String file = read("editor/demo.json");
        // Splitting on the key leaves one piece more than its count, so the file holds exactly one
        // road.
        assertEquals(1, file.split("\"points\"").length - 1, file);
        assertTrue(file.contains("\"world\":\"demo\"") && file.contains("63.0"), file);
        List<double[]> points = new ArrayList<>();
        // Takes each point's x and z and skips y.
        for (Matcher m = Pattern.compile("\\[(-?[\\d.]+),[-\\d.]+,(-?[\\d.]+)\\]").matcher(file); m.find(); )
            points.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        assertEquals(4, points.size(), file);
        double[] a = points.get(0), b = points.get(3);
        // The cross product of b - a and p - a is zero for every point, so all four lie on the
        // line through the first and last.
        for (double[] p : points) assertEquals(0, (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]), 1e-6, file);
        assertTrue(out.contains("Loaded 2 traffic streams for demo"), out);
    }

    @Test
    void cityMapOpensWithMAndSavesAPin() throws Exception {
        // M twice opens and then closes the map; the clicks after F8 go on to edit a pin and type
        // its name.
        String out = play("world demo\nkey M\nkey M\nkey F8\nclick 520 223\nclick 300 200\nclick 770 88\n"
                + "click 770 89\ntype 学校\nclick 740 192\nscreen");
        // The map screen must have opened before the screen was closed.
        assertTrue(out.indexOf("screen now NavigationScreen") < out.indexOf("screen now none"), out);
        assertTrue(out.contains("button(NavigationScreen$MapButton) 709 79 136 19 \"编辑标记\""), out);
        assertTrue(read("maps/demo/pins.json").contains("\"name\": \"学校\""));
    }

    @Test
    void droppedBbmodelIsImported() throws Exception {
        // Each face maps the whole 2 by 2 texture.
        String face = "{\"uv\":[0,0,2,2],\"texture\":0}";
        Files.createDirectories(game);
        // One cube 32 by 16 by 64 model units with its texture inline as a data URI.
        Path model = Files.writeString(game.resolve("bus.bbmodel"), "{\"resolution\":{\"width\":2,\"height\":2},\"textures\":"
                + "[{\"uuid\":\"t0\",\"source\":\"data:image/png;base64," + PNG + "\"}],\"elements\":[{\"uuid\":\"c\",\"from\":"
                + "[0,0,0],\"to\":[32,16,64],\"faces\":{\"north\":" + face + ",\"south\":" + face + ",\"east\":" + face
                + ",\"west\":" + face + ",\"up\":" + face + ",\"down\":" + face + "}}],\"outliner\":[\"c\"]}");
        String out = play("world demo\nkey F8\nclick 300 223\ndrop " + model + "\nscreen");
        assertTrue(out.contains("text \"车辆已导入\""), out);
        assertTrue(out.contains("text \"1/1  bus\""), out);
        try (Stream<Path> files = Files.walk(game.resolve("config/priteno-traffic/vehicles"))) {
            // The import writes exactly these three files under vehicles; names are sorted so the
            // walk order does not matter.
            assertEquals(List.of("atlas.png", "model.bbmodel", "settings.json"), files.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void guideBookIsGivenOncePerWorld() throws Exception {
        // World a is entered twice with world b in between, and the inventory is printed four
        // times.
        String out = play("world a\ntick 3\ninventory\ntick 60\ninventory\nworld b\ntick 3\ninventory\nworld a\ntick 60\ninventory");
        String book = "slot 0: 1 minecraft:written_book \"远景车流 0.6.0\" by 示例作者 EXAMPLE, 9 pages";
        // Splitting with -1 and subtracting one counts occurrences: the book is there each time,
        // and the next line shows it is the only stack, so no second copy was given.
        assertEquals(4, out.split(book, -1).length - 1, out);
        assertEquals(4, out.split("inventory: 1 stack\\(s\\)", -1).length - 1, out);
    }

    @Test
    void nodeFineTuneKeysGoThroughTheKeyboardMixin() throws Exception {
        // A right-click on the node and a click on a menu entry, then two ticks for the game to
        // act on it.
        String fineTune = "click 410 234 right\nclick 420 203\ntick 2\n";
        // The fine-tune is entered twice, left once with ESCAPE and once with ENTER after aiming
        // at the stone set at 5 64 5.
        String out = play(EDITOR + "setblock 5 64 5 stone\n" + ROAD
                + "click 410 234 right\nclick 420 226\nclick 410 234\n" + fineTune + "key ESCAPE\n"
                + fineTune + "tp 5.5 65 3.5 0 45\nkey ENTER\nscreen\nkey CTRL+S");
        assertTrue(out.contains("[action bar] 用准心指向铺路方块按 Enter 采用，Esc 返回编辑器"), out);
        // ESCAPE and ENTER reach the game with no screen or binding taking them, and the editor
        // screen opens again right after.
        assertTrue(out.contains("key ESCAPE (256) to the game (no screen, no binding)\nscreen now RoadEditorScreen"), out);
        assertTrue(out.contains("key ENTER (257) to the game (no screen, no binding)\nscreen now RoadEditorScreen"), out);
        assertTrue(out.contains("text \"节点已移到新位置\""), out);
        // The saved node now sits at 5.5, 64.0, 5.5, over the column set to stone.
        assertTrue(read("editor/demo.json").contains("[5.5,64.0,5.5]"), read("editor/demo.json"));
    }
}
