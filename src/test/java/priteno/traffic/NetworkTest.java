package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkTest {
    @TempDir
    Path dir;

    /**
     * Wraps the route objects in a version 1 file for "New World". The file name matches the world
     * name passed to read.
     */
    private TrafficNetwork read(String routes) throws IOException {
        Path file = Files.writeString(dir.resolve("New World.json"), "{\"format\":\"priteno-traffic\",\"version\":1,"
            + "\"world\":\"New World\",\"dimension\":\"minecraft:overworld\",\"routes\":[" + routes + "]}");
        return TrafficNetwork.read(file, "New World");
    }

    @Test
    void twoJoinedRoadsGiveOneThroughStreamAndTwoLaneBandsBack() throws IOException {
        // "a" is two-way with two lanes each way at 36-72 km/h; one-way "b" carries on from its end.
        var network = read("{\"id\":\"a\",\"width\":10,\"speed_kmh\":54,\"min_speed_kmh\":36,\"max_speed_kmh\":72,"
            + "\"lanes_per_direction\":2,\"points\":[[0,64,0],[100,64,0]]},"
            + "{\"id\":\"b\",\"width\":7,\"speed_kmh\":36,\"one_way\":true,\"points\":[[100,64,0],[100,64,100]]}");
        assertEquals(2, network.roadCount);
        // One through stream, plus one back stream per lane band of "a".
        assertEquals(3, network.streams.size());

        // Forward along "a" joins "b"; the chain keeps the fewer lanes, so one band.
        var through = network.streams.get(0);
        assertEquals(2, through.segments().size());
        assertEquals(1, through.bands());
        // 100 m along "a" plus 100 m along "b".
        assertEquals(200, through.length(), 1e-9);
        assertFalse(through.segments().get(0).oneWay());
        assertTrue(through.segments().get(1).oneWay());
        assertEquals(new TrafficNetwork.Point(100, 64, 100), through.segments().get(1).b());

        // Back along "a" only, as "b" is one-way: band 0 at the top speed (5 s), band 1 at the least (10 s).
        for (int band = 0; band < 2; band++) {
            var back = network.streams.get(1 + band);
            assertEquals(band, back.band());
            assertEquals(2, back.bands());
            assertEquals(new TrafficNetwork.Point(0, 64, 0), back.segments().get(0).b());
            // 100 m at 72 km/h (20 m/s) takes 5 s; at 36 km/h (10 m/s) it takes 10 s.
            assertEquals(band == 0 ? 5 : 10, back.duration(), 1e-9);
        }
    }

    @Test
    void editorRoadsCrossingAtNearHeightsMeetHalfwayBetween() throws IOException {
        // "b" lies half a block above "a" where they cross, within the height that joins them.
        Path file = Files.writeString(dir.resolve("editor.json"), "{\"format\":\"priteno-traffic\",\"version\":1,"
            + "\"world\":\"w\",\"dimension\":\"minecraft:overworld\",\"routes\":["
            + "{\"id\":\"a\",\"width\":7,\"points\":[[0,64,0],[10,64,0]]},"
            + "{\"id\":\"b\",\"width\":7,\"points\":[[5,64.5,-5],[5,64.5,5]]}]}");
        var document = RoadDocument.read(file, "w");
        // The height is midway between 64 and 64.5. x 5 and z 0 are where the two lines cross.
        var junction = new TrafficNetwork.Point(5, 64.25, 0);
        // Each road gains the junction at index 1, between its two ends.
        assertEquals(junction, document.road("a").points().get(1));
        assertEquals(junction, document.road("b").points().get(1));
    }

    @Test
    void routeWithoutSpeedRejectsTheWholeFile() {
        var error = assertThrows(IOException.class, () -> read("{\"id\":\"a\",\"width\":7,\"points\":[[0,64,0],[100,64,0]]}"));
        // One bad route fails the whole read with this message, not just that route.
        assertEquals("Invalid traffic JSON", error.getMessage());
    }
}
