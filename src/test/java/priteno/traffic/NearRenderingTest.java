package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.render.RecordingConsumers;

class NearRenderingTest {
    /** Vertices of one player model: twelve boxes of 24, drawn head, body, right arm, left arm, and so on. */
    private static final int MODEL = 12 * 24;

    @TempDir
    Path dir;

    /**
     * Mean of one coordinate over the 24 vertices of the given box. Box 2 is the right arm and box
     * 3 the left, in the drawing order MODEL states. subList throws if fewer than (box + 1) * 24
     * vertices were recorded.
     */
    private static double centre(List<RecordingConsumers.Vertex> vertices, int box, ToDoubleFunction<RecordingConsumers.Vertex> axis) {
        return vertices.subList(box * 24, box * 24 + 24).stream().mapToDouble(axis).average().orElseThrow();
    }

    @Test
    void driversAreDrawnWithTheirRightArmOnTheirRightSide() {
        new class_310(dir);
        var villager = new class_1646(class_1299.field_6077, null);
        villager.method_5665(class_2561.method_43471(TrafficSkins.key(0)));
        var buffers = new RecordingConsumers();
        // draw reports whether it drew. The layer is read only after it returns true.
        assertTrue(RoadDriverRenderer.draw(villager, 0, 0, 0, 0, 0, new class_4587(), buffers, 0));
        var vertices = buffers.vertices(TrafficSkins.layer(0));
        // Exactly one model. A second figure on the same layer would shift the box indices off
        // this one's arms.
        assertEquals(MODEL, vertices.size());
        // Facing south (yaw 0), a body's right hand is to the west.
        assertTrue(centre(vertices, 2, RecordingConsumers.Vertex::x) < centre(vertices, 3, RecordingConsumers.Vertex::x));
        // A forklift seats its driver alone, facing east: the right hand is to the south.
        buffers.clear();
        new VehicleOccupants().draw(new class_4587(), buffers, TrafficVehicle.FORKLIFT, 1, 0);
        // The layer comes through choose(1), the same value passed to draw, not layer(1) directly.
        vertices = buffers.vertices(TrafficSkins.layer(TrafficSkins.choose(1)));
        assertEquals(MODEL, vertices.size());
        // Larger z is further south, so the right arm's centre has the greater z.
        assertTrue(centre(vertices, 2, RecordingConsumers.Vertex::z) > centre(vertices, 3, RecordingConsumers.Vertex::z));
    }

    @Test
    void walkerWaitingForThePlayerStaysWhenItsLoopWraps() throws IOException {
        var client = new class_310(dir);
        client.openWorld("w", 0);
        var world = client.field_1687;
        // A 20 m road along x at z 0.5 gives one walker a side at 100 a km. Walls close the far
        // pavement and leave the near walker a corridor (z 5 to 7) with no room to step aside.
        Path file = Files.writeString(dir.resolve("w.json"), "{\"format\":\"priteno-traffic\",\"version\":1,\"world\":\"w\","
            + "\"dimension\":\"minecraft:overworld\",\"routes\":[{\"id\":\"a\",\"width\":7,\"speed_kmh\":30,"
            + "\"vehicles_per_km\":0,\"pedestrians_per_km\":100,\"points\":[[0,63,0.5],[20,63,0.5]]}]}");
        var network = TrafficNetwork.read(file, "w");
        // The walls run from x -1 to 21, one block past each end of the 0 to 20 road.
        for (int x = -1; x <= 21; x++) for (int y = 64; y <= 65; y++) for (int z : new int[] {-6, -5, 4, 7})
            world.setBlockState(new class_2338(x, y, z), class_2246.STONE.method_9564());
        // The player stands inside the near corridor, so the walker cannot get past and has to
        // wait.
        client.field_1724.setPos(10, 64, 5.85);
        var pedestrians = new RoadPedestrians();
        var buffers = new RecordingConsumers();
        var context = new VehicleRenderContext(new class_4587(), buffers, world, null);
        int seen = 0, missing = 0;
        // Forty seconds at ten frames a second: the walker comes up, waits before the player and
        // its loop wraps once while it waits.
        for (int frame = 0; frame < 400; frame++) {
            buffers.clear();
            // The camera is at the player's x and z. Time advances 0.1 s a frame.
            pedestrians.draw(context, network, new class_243(10, 65.6, 5.85), frame * 0.1, 1.5);
            // Counts whole figures only; a partial model rounds down.
            int drawn = buffers.totalVertices() / MODEL;
            // Only the first frame with a walker checks the arms. After that, any empty frame
            // counts as the walker vanishing.
            if (drawn > 0 && seen++ == 0) {
                // Walking east, its right hand is to the south.
                var vertices = buffers.vertices(buffers.vertexCounts().keySet().iterator().next());
                assertTrue(centre(vertices, 2, RecordingConsumers.Vertex::z) > centre(vertices, 3, RecordingConsumers.Vertex::z));
            } else if (drawn == 0 && seen > 0) missing++;
        }
        assertTrue(seen > 0);
        assertEquals(0, missing, "frames without the waiting walker after it came");
    }
}
