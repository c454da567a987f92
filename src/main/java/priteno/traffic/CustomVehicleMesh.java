/*
 * Turns a Blockbench project JSON and one PNG texture into a flat triangle mesh. read checks sizes
 * and walks the outliner through collect, which builds one transform per cube uuid, or null under
 * a hidden group. atlasIndex then requires every visible textured face to use the same texture,
 * and readTexture loads it from the atlas path, an embedded data URI or a sibling file. Each
 * visible cube is baked into interleaved vertices, and the whole mesh is recentred and scaled from
 * pixels to blocks. Malformed JSON or out-of-range numbers reach the caller as IOException through
 * the catch in read.
 */
package priteno.traffic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CustomVehicleMesh {
    /**
     * Face order shared by CORNERS and boxUvs: row i of each table describes the same face, from
     * north at 0 to down at 5.
     */
    private static final String[] SIDES = {"north", "south", "west", "east", "up", "down"};
    /**
     * Four indices per face into the corner array built in bake, where 0 is from and 6 is to; the
     * order makes (c1 - c0) × (c2 - c0) point outward, e.g. north uses corners 1, 0 and 3, giving
     * (0, 0, -sx·sy).
     */
    private static final int[][] CORNERS = {
        {1, 0, 3, 2}, {4, 5, 6, 7}, {0, 4, 7, 3},
        {5, 1, 2, 6}, {7, 6, 2, 3}, {0, 1, 5, 4}
    };
    /**
     * Splits a quad into two triangles sharing the 0–2 diagonal, so each emitted face writes six
     * vertices.
     */
    private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};
    private static final int MAX_CUBES = 400;

    /**
     * Decoded texture plus interleaved vertices of eight floats each: x, y, z, u, v, nx, ny, nz.
     */
    record Source(BufferedImage texture, float[] mesh) {
    }

    static Source read(Path model, Path atlas) throws IOException {
        if (Files.size(model) > 12_000_000L) throw new IOException("模型文件超过 12 MB");
        try (BufferedReader in = Files.newBufferedReader(model)) {
            JsonObject project = JsonParser.parseReader(in).getAsJsonObject();
            // The 1 to 400 cube cap also bounds the vertex buffer allocated below.
            JsonArray cubes = project.getAsJsonArray("elements");
            if (cubes == null || cubes.isEmpty() || cubes.size() > MAX_CUBES) {
                throw new IOException("模型需包含 1–400 个方块");
            }
            var groups = new HashMap<String, JsonObject>();
            if (project.has("groups")) {
                for (JsonElement value : project.getAsJsonArray("groups")) {
                    JsonObject group = value.getAsJsonObject();
                    groups.put(group.get("uuid").getAsString(), group);
                }
            }
            var owners = new HashMap<String, Matrix4f>();
            JsonArray outliner = project.getAsJsonArray("outliner");
            // Without an outliner the map stays empty and every cube later falls back to the
            // identity transform.
            if (outliner != null) collect(outliner, groups, owners, new Matrix4f(), 0);

            JsonArray textures = project.getAsJsonArray("textures");
            // The index is 0 when no face names a texture, so meta is then the first texture entry
            // if one exists.
            int texture = atlasIndex(cubes, textures, owners);
            JsonObject meta = textures == null || textures.isEmpty()
                ? new JsonObject() : textures.get(texture).getAsJsonObject();
            BufferedImage image = readTexture(meta, atlas);
            JsonObject resolution = project.getAsJsonObject("resolution");
            // UV space comes from the texture's uv_width, then the project resolution, then the
            // image width; a 64-pixel UV space on a 128-pixel image maps u = 32 to 0.5.
            int width = (int) number(meta, "uv_width",
                resolution == null ? image.getWidth() : number(resolution, "width", image.getWidth()));
            int height = (int) number(meta, "uv_height",
                resolution == null ? image.getHeight() : number(resolution, "height", image.getHeight()));
            if (width < 1 || height < 1) throw new IOException("贴图 UV 尺寸无效");

            // A cube yields at most 6 faces × 6 vertices × 8 floats = 288 floats, so this capacity
            // is never exceeded.
            FloatBuffer vertices = FloatBuffer.allocate(cubes.size() * 36 * 8);
            for (JsonElement value : cubes) {
                JsonObject cube = value.getAsJsonObject();
                // Every cube needs a uuid; one absent from the map gets the identity transform,
                // while getOrDefault returns the stored null for cubes under a hidden group, which
                // are skipped.
                Matrix4f owner = owners.getOrDefault(cube.get("uuid").getAsString(), new Matrix4f());
                if (owner == null || !visible(cube)) continue;
                if (!cube.has("from") || !cube.has("to")) {
                    throw new IOException("仅支持 Blockbench 方块模型");
                }
                bake(cube, owner, vertices, width, height);
            }
            if (vertices.position() == 0) throw new IOException("模型没有可见的贴图面");
            // Trims to what was written, since hidden cubes and skipped faces leave the tail of
            // the buffer unused.
            float[] mesh = Arrays.copyOf(vertices.array(), vertices.position());
            double[] bounds = bounds(mesh);
            // For x bounds -8 to 24 the centre is 8, so x = 24 becomes 1.0; with min y 4, y = 20
            // becomes 1.0.
            for (int i = 0; i < mesh.length; i += 8) {
                // Center horizontally, rest the base at y = 0 and scale from pixels to blocks.
                mesh[i] = (float) ((mesh[i] - (bounds[0] + bounds[3]) / 2.0) / 16.0);
                mesh[i + 1] = (float) ((mesh[i + 1] - bounds[1]) / 16.0);
                mesh[i + 2] = (float) ((mesh[i + 2] - (bounds[2] + bounds[5]) / 2.0) / 16.0);
            }
            return new Source(image, mesh);
        } catch (RuntimeException exception) {
            throw new IOException("无法解析 Blockbench 模型或贴图", exception);
        }
    }

    /**
     * Returns min x, y, z then max x, y, z over positions in an 8-float-stride array; it seeds
     * from the first vertex, so the array must hold at least one.
     */
    static double[] bounds(float[] mesh) {
        double[] bounds = {mesh[0], mesh[1], mesh[2], mesh[0], mesh[1], mesh[2]};
        for (int i = 0; i < mesh.length; i += 8) {
            for (int axis = 0; axis < 3; axis++) {
                bounds[axis] = Math.min(bounds[axis], mesh[i + axis]);
                bounds[axis + 3] = Math.max(bounds[axis + 3], mesh[i + axis]);
            }
        }
        return bounds;
    }

    /**
     * Scans the same visible faces that bake will emit and returns the one texture index they
     * reference, or 0 when none does; a second distinct index aborts the load.
     */
    private static int atlasIndex(JsonArray cubes, JsonArray textures, Map<String, Matrix4f> owners)
        throws IOException {
        int selected = -1;
        for (JsonElement value : cubes) {
            JsonObject cube = value.getAsJsonObject();
            // Cubes whose uuid maps to null sit under a hidden group and are ignored, matching the
            // skip in read.
            if (!visible(cube) || cube.has("uuid") && owners.containsKey(cube.get("uuid").getAsString())
                && owners.get(cube.get("uuid").getAsString()) == null) continue;
            JsonObject faces = cube.getAsJsonObject("faces");
            if (faces == null) continue;
            for (var entry : faces.entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                if (!textured(face)) continue;
                String ref = face.get("texture").getAsString();
                // The literal reference "false" is skipped like a face without a texture.
                if (ref.equals("false")) continue;
                int index = -1;
                // With no textures array only index 0 is tried, so the references "0" and "#0"
                // still pass.
                int count = textures == null || textures.isEmpty() ? 1 : textures.size();
                for (int i = 0; i < count; i++) {
                    // A reference matches by position such as "1", by "#1", or by the texture
                    // entry's uuid.
                    if (ref.equals(Integer.toString(i)) || ref.equals("#" + i)
                        || textures != null && i < textures.size()
                            && textures.get(i).getAsJsonObject().has("uuid")
                            && ref.equals(textures.get(i).getAsJsonObject().get("uuid").getAsString())) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) throw new IOException("模型引用了无效的贴图");
                if (selected >= 0 && selected != index) {
                    throw new IOException("请把模型实际使用的贴图合并为一张 PNG 图集");
                }
                selected = index;
            }
        }
        return Math.max(0, selected);
    }

    /**
     * A face counts only when it exists, names a non-null texture and is not disabled; enabled
     * defaults to true.
     */
    private static boolean textured(JsonObject face) {
        return face != null && face.has("texture") && !face.get("texture").isJsonNull()
            && (!face.has("enabled") || face.get("enabled").getAsBoolean());
    }

    /**
     * Tries three sources in order: the given atlas file, a base64 PNG data URI in the texture's
     * source, then a PNG named in the texture entry beside the atlas path. Each file read is
     * capped at 8 MB.
     */
    private static BufferedImage readTexture(JsonObject meta, Path atlas) throws IOException {
        if (Files.isRegularFile(atlas)) {
            if (Files.size(atlas) > 8_000_000L) throw new IOException("贴图文件超过 8 MB");
            try (InputStream in = Files.newInputStream(atlas)) {
                return decode(in);
            }
        }
        String source = meta.has("source") ? meta.get("source").getAsString() : "";
        String header = "data:image/png;base64,";
        // 8,000,000 bytes encode to about 10,666,668 base64 characters, just under this cap.
        if (source.startsWith(header) && source.length() < 10_700_000) {
            return decode(new ByteArrayInputStream(
                Base64.getDecoder().decode(source.substring(header.length()))));
        }
        if (meta.has("name")) {
            String name = meta.get("name").getAsString();
            // Names containing a slash or backslash are refused, so only a file in the atlas
            // directory can be opened here.
            if (!name.contains("/") && !name.contains("\\") && name.toLowerCase(Locale.ROOT).endsWith(".png")) {
                Path sibling = atlas.resolveSibling(name);
                if (Files.isRegularFile(sibling)) {
                    if (Files.size(sibling) > 8_000_000L) throw new IOException("贴图文件超过 8 MB");
                    try (InputStream in = Files.newInputStream(sibling)) {
                        return decode(in);
                    }
                }
            }
        }
        throw new IOException("请内嵌 PNG，或把 PNG 和 .bbmodel 放在同一目录");
    }

    private static BufferedImage decode(InputStream source) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(source)) {
            if (in == null) throw new IOException("无法读取 PNG 贴图");
            ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
            try {
                reader.setInput(in);
                // Dimensions are read before the pixels, so an image over 1024 on either side is
                // rejected without being decoded.
                if (reader.getWidth(0) > 1024 || reader.getHeight(0) > 1024) {
                    throw new IOException("贴图尺寸上限为 1024 × 1024");
                }
                return reader.read(0);
            } finally {
                // The reader is released on both the success and the error path.
                reader.dispose();
            }
        }
    }

    /**
     * Depth-first walk of the outliner: bare strings are cube uuids and receive the current
     * transform, and objects with children are groups whose matrix is composed onto it. Once a
     * group is hidden the transform is null, and it stays null for everything beneath it.
     */
    private static void collect(JsonArray outliner, Map<String, JsonObject> groups,
                                Map<String, Matrix4f> owners, Matrix4f transform, int depth) throws IOException {
        // Nesting deeper than 40 levels is rejected, which bounds the recursion.
        if (depth > 40) throw new IOException("模型分组嵌套过深");
        for (JsonElement value : outliner) {
            if (value.isJsonPrimitive()) {
                // Sibling cubes share this one Matrix4f instance; matrix only reads it through a
                // copy, so it stays unchanged.
                owners.put(value.getAsString(), transform);
            } else if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                JsonArray children = object.getAsJsonArray("children");
                if (children == null) continue;
                String id = object.has("uuid") ? object.get("uuid").getAsString() : "";
                // Falls back to the outliner object itself when its uuid has no entry in groups.
                JsonObject group = groups.getOrDefault(id, object);
                collect(children, groups, owners, transform == null || !visible(group)
                    ? null : matrix(transform, group), depth + 1);
            }
        }
    }

    /**
     * export and visibility both default to true when absent; either one set to false hides the
     * object.
     */
    private static boolean visible(JsonObject object) {
        return (!object.has("export") || object.get("export").getAsBoolean())
            && (!object.has("visibility") || object.get("visibility").getAsBoolean());
    }

    /**
     * Rotates about the object's origin pivot by translating there, rotating and translating back,
     * all appended after the parent. Angles are in degrees: rotation [0, 90, 0] about origin [8,
     * 0, 8] maps (16, 0, 8) to (8, 0, 0).
     */
    private static Matrix4f matrix(Matrix4f parent, JsonObject object) {
        Vector3f origin = vector(object, "origin");
        Vector3f angle = vector(object, "rotation").mul((float) (Math.PI / 180.0));
        return new Matrix4f(parent).translate(origin)
            .rotateZYX(angle.z, angle.y, angle.x)
            .translate(origin.negate());
    }

    /**
     * Writes up to six faces of one cube, two triangles each, after applying inflate, the cube's
     * own pivot rotation and the parent chain to its eight corners.
     */
    private static void bake(JsonObject cube, Matrix4f parent, FloatBuffer out, int width, int height) {
        Vector3f from = vector(cube, "from"), to = vector(cube, "to");
        float inflate = number(cube, "inflate", 0);
        // inflate grows the box on every side, so 0..4 with inflate 0.5 becomes -0.5..4.5.
        from.sub(inflate, inflate, inflate);
        to.add(inflate, inflate, inflate);
        Vector3f[] corners = {
            new Vector3f(from.x, from.y, from.z), new Vector3f(to.x, from.y, from.z),
            new Vector3f(to.x, to.y, from.z), new Vector3f(from.x, to.y, from.z),
            new Vector3f(from.x, from.y, to.z), new Vector3f(to.x, from.y, to.z),
            new Vector3f(to.x, to.y, to.z), new Vector3f(from.x, to.y, to.z)
        };
        Matrix4f matrix = matrix(parent, cube);
        // Corners are transformed in place before normals are taken, so the normals follow the
        // rotation.
        for (Vector3f corner : corners) matrix.transformPosition(corner);
        JsonObject faces = cube.getAsJsonObject("faces");
        // Box UVs use the un-inflated size and serve only faces that lack an explicit uv array.
        float[][] boxUv = cube.has("box_uv") && cube.get("box_uv").getAsBoolean() ? boxUvs(cube) : null;
        if (faces == null) return;
        for (int side = 0; side < SIDES.length; side++) {
            JsonObject face = faces.getAsJsonObject(SIDES[side]);
            if (!textured(face)) continue;
            JsonArray values = face.getAsJsonArray("uv");
            if (values == null && boxUv == null) continue;
            float[] uv = values == null ? boxUv[side]
                : new float[] {finite(values.get(0)), finite(values.get(1)),
                    finite(values.get(2)), finite(values.get(3))};
            float u1 = uv[0], v1 = uv[1], u2 = uv[2], v2 = uv[3];
            // UV corners follow the quad order: corner 0 gets (u1, v2), 1 gets (u2, v2), 2 gets
            // (u2, v1) and 3 gets (u1, v1).
            float[] u = {u1, u2, u2, u1}, v = {v2, v2, v1, v1};
            // Rotation snaps to quarter turns: 90 gives 1, 270 gives 3, and -90 gives floorMod(-1,
            // 4) = 3.
            int rotation = Math.floorMod(Math.round(number(face, "rotation", 0) / 90f), 4);
            int[] ids = CORNERS[side];
            Vector3f normal = new Vector3f(corners[ids[1]]).sub(corners[ids[0]])
                .cross(new Vector3f(corners[ids[2]]).sub(corners[ids[0]]));
            // Zero-area faces, such as the sides of a flat cube, have no usable normal and are
            // dropped.
            if (normal.lengthSquared() < 1.0e-10f) continue;
            normal.normalize();
            for (int index : TRIANGLES) {
                Vector3f point = corners[ids[index]];
                // Rotation shifts which UV corner each position samples; with rotation 1, position
                // 0 takes (u2, v2).
                int uvCorner = (index + rotation) % 4;
                out.put(point.x).put(point.y).put(point.z)
                    .put(u[uvCorner] / width).put(v[uvCorner] / height)
                    .put(normal.x).put(normal.y).put(normal.z);
            }
        }
    }

    /**
     * Derives each face's pixel rectangle from the cube size and uv_offset, in SIDES order. For a
     * 4×6×2 box at offset 0, north is {2, 2, 6, 8}, east {0, 2, 2, 8}, up {6, 2, 2, 0} and down
     * {10, 0, 6, 2}, so up and down have u1 > u2.
     */
    private static float[][] boxUvs(JsonObject cube) {
        Vector3f from = vector(cube, "from"), to = vector(cube, "to");
        JsonArray origin = cube.getAsJsonArray("uv_offset");
        float x = origin == null ? 0 : finite(origin.get(0));
        float y = origin == null ? 0 : finite(origin.get(1));
        float sx = to.x - from.x, sy = to.y - from.y, sz = to.z - from.z;
        float[][] uv = {
            {x + sz, y + sz, x + sz + sx, y + sz + sy},
            {x + sz * 2 + sx, y + sz, x + sz * 2 + sx + sx, y + sz + sy},
            {x + sz + sx, y + sz, x + sz + sx + sz, y + sz + sy},
            {x, y + sz, x + sz, y + sz + sy},
            {x + sz + sx, y + sz, x + sz, y},
            {x + sz + sx + sx, y, x + sz + sx, y + sz}
        };
        // Mirroring swaps the west and east rectangles and flips every rectangle horizontally by
        // swapping u1 and u2.
        if (cube.has("mirror_uv") && cube.get("mirror_uv").getAsBoolean()) {
            float[] west = uv[2];
            uv[2] = uv[3];
            uv[3] = west;
            for (float[] face : uv) {
                float left = face[0];
                face[0] = face[2];
                face[2] = left;
            }
        }
        return uv;
    }

    /**
     * A missing key yields a zero vector; a present array needs at least three numeric entries.
     */
    private static Vector3f vector(JsonObject object, String key) {
        JsonArray values = object.getAsJsonArray(key);
        return values == null ? new Vector3f()
            : new Vector3f(finite(values.get(0)), finite(values.get(1)), finite(values.get(2)));
    }

    private static float number(JsonObject object, String key, float fallback) {
        return object.has(key) ? finite(object.get(key)) : fallback;
    }

    private static float finite(JsonElement value) {
        float result = value.getAsFloat();
        // Rejects NaN, infinities and magnitudes above 16384, so 20000 fails and read reports it
        // as IOException.
        if (!Float.isFinite(result) || Math.abs(result) > 16_384f) {
            throw new IllegalArgumentException("Invalid model number");
        }
        return result;
    }
}
