/*
 * Points the loader's game directory at a temporary folder, reads a three-route network, and
 * checks NavigationMap's saved pins, its road names and its routing along roads. Each check builds
 * a fresh map ticked once with the client, world id and network, so reading the result from a new
 * map shows what was persisted rather than held in memory.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigationMapTest {
    @TempDir
    Path dir;
    private Path gameDir;
    private class_310 client;
    private TrafficNetwork network;

    @BeforeEach
    void openWorld() throws IOException {
        // Remembered so restore can put it back after each test.
        gameDir = FabricLoader.getInstance().getGameDir();
        FabricLoader.getInstance().setGameDir(dir);
        client = new class_310(dir);
        // Roads a and b meet at (100, 0); c stands apart.
        Path file = Files.writeString(dir.resolve("w.json"), "{\"format\":\"priteno-traffic\",\"version\":1,\"world\":\"w\","
            + "\"dimension\":\"minecraft:overworld\",\"routes\":["
            + "{\"id\":\"a\",\"width\":7,\"speed_kmh\":30,\"points\":[[0,63,0],[100,63,0]]},"
            + "{\"id\":\"b\",\"width\":7,\"speed_kmh\":30,\"points\":[[100,63,0],[100,63,100]]},"
            + "{\"id\":\"c\",\"width\":7,\"speed_kmh\":30,\"points\":[[500,63,500],[600,63,500]]}]}");
        network = TrafficNetwork.read(file, "w");
    }

    @AfterEach
    void restore() {
        FabricLoader.getInstance().setGameDir(gameDir);
    }

    private NavigationMap map() {
        // Each call returns an independent map over the same world and network.
        var map = new NavigationMap();
        map.tick(client, "w", network);
        return map;
    }

    @Test
    void pinsAreSavedReadBackForTheSameWorldAndDeleted() {
        var map = map();
        var home = new NavigationMap.Pin(10, 20, "Home", "home");
        var shop = new NavigationMap.Pin(-5, 7, "Shop", "shop");
        // save(null, pin) adds a pin and save(old, null) below deletes one; the reread list keeps
        // the order of adding.
        assertTrue(map.save(null, home));
        assertTrue(map.save(null, shop));
        assertEquals(List.of(home, shop), map().pins());
        assertTrue(map.save(home, null));
        assertEquals(List.of(shop), map().pins());
    }

    @Test
    void roadNameIsSavedRenamedAndDeleted() {
        var map = map();
        var points = new ArrayList<>(List.of(new TrafficNetwork.Point(0, 63, 0), new TrafficNetwork.Point(100, 63, 0)));
        assertTrue(map.saveName("Mill Road", points, false));
        // The caller clears its list after saving; the name keeps its own copy.
        points.clear();
        var saved = map().nameEntries();
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).display().points().size());

        assertTrue(map.updateName(map.nameEntries().get(0), "Mill Lane"));
        assertEquals("Mill Lane", map().nameEntries().get(0).display().name());
        // A null name deletes the entry.
        assertTrue(map.updateName(map.nameEntries().get(0), null));
        assertEquals(List.of(), map().nameEntries());
    }

    @Test
    void roadBetweenFollowsTheRoadsWithoutTheClickedEnds() {
        var map = map();
        // The clicked points lie off the road at y 0; the path starts and ends at their nearest
        // road points at height 63 and passes the junction (100, 63, 0) where a meets b.
        var road = map.roadBetween(new TrafficNetwork.Point(10, 0, 3), new TrafficNetwork.Point(98, 0, 60));
        assertEquals(List.of(new TrafficNetwork.Point(10, 63, 0), new TrafficNetwork.Point(100, 63, 0),
            new TrafficNetwork.Point(100, 63, 60)), road);
        // Road c shares no point with a or b, so no path exists and the result is empty.
        assertEquals(List.of(), map.roadBetween(new TrafficNetwork.Point(10, 0, 3), new TrafficNetwork.Point(550, 0, 500)));
    }
}
