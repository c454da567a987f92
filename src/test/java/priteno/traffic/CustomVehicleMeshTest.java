/*
 * Writes .bbmodel projects as JSON strings into a temporary directory and checks what
 * CustomVehicleMesh.read bakes from them: a flat float array of triangles plus the texture.
 * Helpers compose the JSON from inline PNG textures, cubes with six faces and an outliner of ids
 * or groups. The tests cover the vertex layout, block scaling and centring via bounds, group
 * rotation, hidden and non-exported parts, zero-area faces, box UV, an atlas file beside the
 * model, and models read must reject.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomVehicleMeshTest {
    /**
     * Every side uses UV [0,0,16,8] and texture index 0.
     */
    private static final String ALL_FACES = faces("[0,0,16,8]", "0");

    @TempDir
    Path dir;

    /**
     * A blank square PNG of the given size; a new ARGB image starts fully transparent.
     */
    private static byte[] png(int size) throws IOException {
        var out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    private static String embedded(int size) throws IOException {
        return embedded("t0", size);
    }

    /**
     * A texture entry carrying its PNG inline as a base64 data URI.
     */
    private static String embedded(String uuid, int size) throws IOException {
        return "{\"uuid\":\"" + uuid + "\",\"source\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png(size)) + "\"}";
    }

    /**
     * Sides are written as north, south, west, east, up, down; a null uv omits the key, and
     * texture goes in as raw JSON so a test can pass an index or an invalid value.
     */
    private static String faces(String uv, String texture) {
        var sides = new StringBuilder();
        for (String side : List.of("north", "south", "west", "east", "up", "down")) {
            sides.append(sides.isEmpty() ? "" : ",").append('"').append(side).append("\":{")
                .append(uv == null ? "" : "\"uv\":" + uv + ",").append("\"texture\":").append(texture).append('}');
        }
        return "{" + sides + "}";
    }

    private static String cube(String uuid, String from, String to, String faces) {
        return "{\"uuid\":\"" + uuid + "\",\"from\":" + from + ",\"to\":" + to + ",\"faces\":" + faces + "}";
    }

    /**
     * The atlas path is always passed, but the file exists only where a test writes it.
     */
    private CustomVehicleMesh.Source read(String json) throws IOException {
        var model = Files.writeString(dir.resolve("model.bbmodel"), json);
        return CustomVehicleMesh.read(model, dir.resolve("atlas.png"));
    }

    /**
     * Fixes the UV resolution at 16 x 16 pixels.
     */
    private static String project(String textures, String elements, String outliner) {
        return "{\"resolution\":{\"width\":16,\"height\":16},\"textures\":[" + textures + "],\"elements\":["
            + elements + "],\"outliner\":[" + outliner + "]}";
    }

    @Test
    void texturedCubeBecomesSixFacesOfTwoTrianglesInBlocks() throws IOException {
        // 32 px long in x (the vehicle's forward axis), 8 high, 16 wide.
        var source = read(project(embedded(2), cube("c", "[0,0,0]", "[32,8,16]", ALL_FACES), "\"c\""));
        float[] mesh = source.mesh();
        assertEquals(2, source.texture().getWidth());
        // At 16 pixels per block the 32 x 8 x 16 cube becomes 2 x 0.5 x 1 blocks, so x spans -1..1
        // and the first vertex sits at x 1, z -0.5 with v2 = 8 / 16 = 0.5; 6 faces x 6 vertices x
        // 8 floats gives 288.
        assertEquals(6 * 6 * 8, mesh.length);
        // Layout per vertex: x, y, z, u, v, nx, ny, nz. The first is north's first corner at
        // (+x, bottom, -z) with UV (u1, v2) over a 16 x 16 resolution.
        assertArrayEquals(new float[] {1, 0, -0.5f, 0, 0.5f, 0, 0, -1}, Arrays.copyOf(mesh, 8), 1e-6f);
        // Centred in x and z, resting on y = 0, pixels scaled to blocks; x stays the long axis.
        assertArrayEquals(new double[] {-1, 0, -0.5, 1, 0.5, 0.5}, CustomVehicleMesh.bounds(mesh), 1e-6);
        // Each normal is a unit axis pointing out of the box: the vertex lies on that side.
        double[] extreme = {1, 0.5, 0.5};
        // Every non-zero normal component must be 1 or -1, and the vertex must lie on that side: y
        // is 0.5 on top and 0 at the bottom, x and z sit at plus or minus the extreme.
        for (int i = 0; i < mesh.length; i += 8) {
            for (int axis = 0; axis < 3; axis++) {
                float n = mesh[i + 5 + axis];
                if (n == 0) continue;
                assertEquals(1, Math.abs(n), 1e-6);
                double expected = axis == 1 ? (n > 0 ? 0.5 : 0) : n * extreme[axis];
                assertEquals(expected, mesh[i + axis], 1e-6, "vertex " + i / 8 + " axis " + axis);
            }
        }
    }

    @Test
    void groupRotationTurnsCubesAboutThePivot() throws IOException {
        // A 90-degree turn about y at the origin swaps the x and z extents, so the cube now spans
        // 2 blocks in z and 1 in x; the looser tolerance absorbs rounding from the rotation.
        var group = "{\"uuid\":\"g\",\"origin\":[0,0,0],\"rotation\":[0,90,0],\"children\":[\"c\"]}";
        float[] mesh = read(project(embedded(2), cube("c", "[0,0,0]", "[32,8,16]", ALL_FACES), group)).mesh();
        assertArrayEquals(new double[] {-0.5, 0, -1, 0.5, 0.5, 1}, CustomVehicleMesh.bounds(mesh), 1e-5);
    }

    @Test
    void hiddenGroupsAreSkippedWithTheirTextures() throws IOException {
        // Hidden cubes lie far away and use a second texture: neither may count.
        var hidden = "{\"uuid\":\"g\",\"visibility\":false,\"children\":[{\"uuid\":\"inner\",\"children\":[\"h\"]}]}";
        // Cube h sits in a hidden group one level down; substring(1) drops cube x's opening brace
        // so that export false becomes its first key, and x is also absent from the outliner.
        var elements = cube("c", "[0,0,0]", "[16,16,16]", ALL_FACES) + ","
            + cube("h", "[100,0,0]", "[116,16,16]", faces("[0,0,16,8]", "1")) + ","
            + "{\"export\":false," + cube("x", "[-100,0,0]", "[-84,16,16]", faces("[0,0,16,8]", "1")).substring(1);
        float[] mesh = read(project(embedded(2) + "," + embedded("t1", 2), elements, "\"c\"," + hidden)).mesh();
        // One cube of 36 vertices remains, with the bounds of a single 1-block cube.
        assertEquals(36 * 8, mesh.length);
        assertArrayEquals(new double[] {-0.5, 0, -0.5, 0.5, 1, 0.5}, CustomVehicleMesh.bounds(mesh), 1e-6);
    }

    @Test
    void flatCubeKeepsOnlyItsTwoNonEmptyFaces() throws IOException {
        // A cube of zero height: its four sides have no area and are dropped, leaving up and down,
        // 2 x 6 x 8 = 96 floats.
        float[] mesh = read(project(embedded(2), cube("c", "[0,0,0]", "[16,0,16]", ALL_FACES), "\"c\"")).mesh();
        assertEquals(2 * 6 * 8, mesh.length);
        // No NaN or infinity may come out of the zero-sized sides.
        for (float value : mesh) assertTrue(Float.isFinite(value));
    }

    @Test
    void boxUvUsesTheStandardNet() throws IOException {
        // For a 4 x 6 x 2 cube, north spans u 2..6 and v 2..8.
        var element = "{\"uuid\":\"c\",\"box_uv\":true,\"from\":[0,0,0],\"to\":[4,6,2],\"faces\":" + faces(null, "0") + "}";
        // Box UV puts north at u from depth to depth + width and v from depth to depth + height,
        // 2..6 and 2..8 here; the first three vertices carry (u1, v2), (u2, v2), (u2, v1), each
        // divided by 16.
        float[] mesh = read(project(embedded(2), element, "\"c\"")).mesh();
        assertArrayEquals(new float[] {2 / 16f, 8 / 16f}, new float[] {mesh[3], mesh[4]}, 1e-6f);
        assertArrayEquals(new float[] {6 / 16f, 8 / 16f}, new float[] {mesh[8 + 3], mesh[8 + 4]}, 1e-6f);
        assertArrayEquals(new float[] {6 / 16f, 2 / 16f}, new float[] {mesh[16 + 3], mesh[16 + 4]}, 1e-6f);
    }

    @Test
    void atlasFileWinsOverTheEmbeddedTextureAndSetsTheUvScale() throws IOException {
        // A 4-pixel atlas beside the model replaces the 2-pixel inline texture, and with no
        // resolution field its width scales the UVs.
        Files.write(dir.resolve("atlas.png"), png(4));
        var json = "{\"textures\":[" + embedded(2) + "],\"elements\":[" + cube("c", "[0,0,0]", "[16,16,16]", faces("[0,0,2,2]", "0")) + "]}";
        var source = read(json);
        assertEquals(4, source.texture().getWidth());
        assertEquals(0.5f, source.mesh()[4], 1e-6f, "v2 = 2 px over the 4 px atlas");
    }

    @Test
    void rejectsModelsItCannotBake() throws IOException {
        var good = cube("c", "[0,0,0]", "[16,16,16]", ALL_FACES);
        var twoTextures = embedded(2) + "," + embedded("t1", 2);
        // Rejected in order: no elements, two textures used by visible cubes, a face naming
        // texture 5 that does not exist, a texture with no source, a cube 99,999 pixels deep, an
        // element given as vertices, a UV holding a string, and a 2000-pixel texture.
        for (String bad : List.of(
                project(embedded(2), "", ""),
                project(twoTextures, good + "," + cube("d", "[0,0,0]", "[8,8,8]", faces("[0,0,16,8]", "1")), "\"c\",\"d\""),
                project(embedded(2), cube("c", "[0,0,0]", "[16,16,16]", faces("[0,0,16,8]", "5")), "\"c\""),
                project("{\"uuid\":\"t0\"}", good, "\"c\""),
                project(embedded(2), cube("c", "[0,0,0]", "[16,16,99999]", ALL_FACES), "\"c\""),
                project(embedded(2), "{\"uuid\":\"m\",\"vertices\":{}}", "\"m\""),
                project(embedded(2), good, "\"c\"").replace("[0,0,16,8]", "[0,0,16,\"x\"]"),
                project(embedded(2000), good, "\"c\""))) {
            // Messages are cut to 300 characters because inline textures make the JSON long.
            assertThrows(IOException.class, () -> read(bad), bad.length() > 300 ? bad.substring(0, 300) : bad);
        }
    }
}
