package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehicleAssetsTest {
    @TempDir
    Path dir;

    @Test
    void builtInMeshIsQuadsOfSixVerticesAndGivesTheCollisionLengths() throws IOException {
        // Each vertex is 8 floats: position (3), uv (2), normal (3). The first vertex has normal
        // +x.
        float[] mesh = VehicleRenderer.readMesh("santana");
        // The placeholder box: 6 quads, each 6 vertices of 8 floats.
        assertEquals(6 * 6 * 8, mesh.length);
        // First quad (the front face, f 6/1/1 2/2/1 3/3/1 7/4/1): corners 0, 1, 2, 0, 2, 3, with
        // uv v flipped and the normal from the file.
        assertArrayEquals(new float[] {2.46719F, 0, .9375F, 0, 1, 1, 0, 0}, Arrays.copyOfRange(mesh, 0, 8), 1e-6F);
        // The second triangle reuses corner 0: vertex 3 equals vertex 0, and vertex 4 equals
        // vertex 2.
        assertArrayEquals(Arrays.copyOfRange(mesh, 0, 8), Arrays.copyOfRange(mesh, 24, 32));
        assertArrayEquals(Arrays.copyOfRange(mesh, 16, 24), Arrays.copyOfRange(mesh, 32, 40));
        // Vertex 5 is corner 3. It has the same x and z at the top y, with uv (0, 0).
        assertArrayEquals(new float[] {2.46719F, 1.53291F, .9375F, 0, 0, 1, 0, 0}, Arrays.copyOfRange(mesh, 40, 48), 1e-6F);

        var car = MillenniumCollision.length(TrafficVehicle.SANTANA);
        // front is the mesh's largest x. rear is a distance behind the origin, so it is positive.
        assertEquals(2.46719, car.front(), 1e-5);
        assertEquals(2.47031, car.rear(), 1e-5);
        // A trailer sits 1.65 back and reaches over its truck, whose mesh front is 3.56015.
        var trailer = MillenniumCollision.length(TrafficVehicle.CONTAINER_RED);
        // 3.56015 + 4.53 = 8.09015.
        assertEquals(3.56015 + 4.53, trailer.front(), 1e-5);
        // 6.5 + 1.65 = 8.15.
        assertEquals(6.5 + 1.65, trailer.rear(), 1e-5);
    }

    @Test
    void importedCarTakesItsLampSizesFromTheBundledLightsJson() throws IOException {
        // A 2 x 1 x 1 block box with a plain 16 px texture next to it.
        var faces = new StringBuilder();
        for (String side : new String[] {"north", "south", "east", "west", "up", "down"}) {
            faces.append(faces.isEmpty() ? "" : ",").append('"').append(side).append("\":{\"uv\":[0,0,16,16],\"texture\":0}");
        }
        Path model = Files.writeString(dir.resolve("car.bbmodel"), "{\"resolution\":{\"width\":16,\"height\":16},"
            + "\"elements\":[{\"uuid\":\"c\",\"from\":[0,0,0],\"to\":[32,16,16],\"faces\":{" + faces + "}}]}");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("car.png").toFile());

        FabricLoader loader = FabricLoader.getInstance();
        Path gameDir = loader.getGameDir();
        // Imports are written under the game dir. It points into the temporary folder here and is
        // put back in finally.
        loader.setGameDir(dir.resolve("game"));
        CustomVehicles.Entry entry = null;
        try {
            entry = CustomVehicles.importModel(model);
            var lights = entry.vehicle().custom.lights();
            // Placed on the box (front face at x 1 + 0.02, 37% up, 38% of the width apart),
            // sized as santana's lamps in lights.json rather than the 0.4 x 0.15 fallback.
            assertArrayEquals(new float[] {1.02F, .37F, .38F, .2F, .08F}, socket(lights.front()), 1e-6F);
            // Rear lamps mirror the front at -1.02 and are narrower, 0.16.
            assertArrayEquals(new float[] {-1.02F, .37F, .38F, .16F, .08F}, socket(lights.rear()), 1e-6F);
        } finally {
            // Removes the imported vehicle so later tests do not see it.
            if (entry != null) CustomVehicles.remove(entry);
            loader.setGameDir(gameDir);
        }
    }

    private static float[] socket(VehicleRenderer.Socket s) {
        return new float[] {s.x(), s.y(), s.z(), s.width(), s.height()};
    }
}
