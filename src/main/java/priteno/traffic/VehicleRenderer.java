package priteno.traffic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;

/**
 * Draws traffic vehicle bodies from their meshes and textures, and the lamps and beams of near
 * vehicles, with raw GL into whatever framebuffer the caller has bound. Bodies are queued with
 * addBody and the lights with addNearLights and addBeam; draw or drawHelian then flushes the queue.
 * The caller saves and restores the GL state; texture units 0 to 3 are the only ones used.
 */
final class VehicleRenderer {
    /**
     * A lamp in model space: x along the body (+x forward), y above the ground, z half the spacing
     * between the left and right lamp, and width and height the half extents of one lamp. Gson
     * writes these component names into custom vehicles' settings.json.
     */
    record Socket(float x, float y, float z, float width, float height) {}

    record Lights(Socket front, Socket rear) {}

    /**
     * Where one vehicle is drawn: position relative to the camera, horizontal unit heading (fx, fz),
     * slope as rise over run, and a brightness factor for the body.
     */
    record Placement(float x, float y, float z, float fx, float fz, float slope, float light) {}

    /**
     * count is in vertices, 8 floats each.
     */
    private record Mesh(int vao, int vbo, int count) {}
    /**
     * along shifts the body along its own x axis, as for a trailer and its cab.
     */
    private record Body(Mesh mesh, int texture, Placement placement, float along, boolean detailed) {}

    /** Built-in trailers are drawn with a truck cab this far ahead and the trailer this far back. */
    static final float CAB_OFFSET = 4.53F, TRAILER_OFFSET = -1.65F;
    /** Glow vertices are position (3), uv (2), colour with opacity (4) and kind (1). */
    private static final int GLOW_STRIDE = 10, MAX_GLOW_VERTICES = 65_536, MAX_BODIES = 4096;
    /**
     * The lamp kind travels as a float attribute in each vertex.
     */
    private static final float HEAD_LAMP = 0, TAIL_LAMP = 1, BEAM = 2;
    private static final float BEAM_LENGTH = 14, BEAM_START_HALF_WIDTH = .9F, BEAM_END_HALF_WIDTH = 3.2F, BEAM_HEIGHT = .06F;
    /**
     * Zero ids and zero vertices: never drawn and never deleted.
     */
    private static final Mesh MISSING = new Mesh(0, 0, 0);

    /** Built-in meshes are keyed by model name and textures by texture id. */
    private final Map<String, Mesh> meshes = new HashMap<>();
    private final Map<String, Integer> textures = new HashMap<>();
    /**
     * Custom vehicles keep the name custom_ plus their uuid after an edit, so they are keyed by their compiled
     * model instead; an edited vehicle brings a new model and is uploaded anew.
     */
    private final Map<CustomVehicles.Model, Mesh> customMeshes = new HashMap<>();
    private final Map<CustomVehicles.Model, Integer> customTextures = new HashMap<>();
    /**
     * Texture ids already warned about since the last reload.
     */
    private final Set<String> warned = new HashSet<>();
    private final List<Body> bodies = new ArrayList<>();
    private final FloatBuffer glows = BufferUtils.createFloatBuffer(MAX_GLOW_VERTICES * GLOW_STRIDE);
    private final Matrix4f model = new Matrix4f();
    private final Vector3f corner = new Vector3f();
    private final float[] matrix = new float[16];
    private final int[] currentViewport = new int[4];
    private Shader body, glow;
    private int modelUniform, lightUniform, detailedUniform, helianUniform, viewUniform;
    private int glowVao, glowVbo;

    /** A clamped smoothstep from 0 at start to 1 at start + width. */
    static float fade(double value, double start, double width) {
        // A width of zero or less becomes a hard step, avoiding division by zero.
        if (width <= 0) return value >= start ? 1 : 0;
        double t = Math.max(0, Math.min(1, (value - start) / width));
        // A quarter of the way in, t = 0.25 gives 0.15625. Halfway gives 0.5.
        return (float) (t * t * (3 - 2 * t));
    }

    /**
     * Reads the built-in mesh vehicles/{model}.obj from the jar as a flat list of vertices, 8 floats
     * each (position, uv with v growing downward, normal), six vertices a face in the order a, b, c,
     * a, c, d, as CustomVehicleMesh produces. A triangle repeats its last corner as d. Units are
     * blocks, +x is forward and the origin is the vehicle's anchor on the ground.
     */
    static float[] readMesh(String model) throws IOException {
        List<float[]> positions = new ArrayList<>(), uvs = new ArrayList<>(), normals = new ArrayList<>();
        float[] out = new float[48 * 16];
        int size = 0, line = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(LampRenderer.bundled("vehicles/" + model + ".obj"), StandardCharsets.UTF_8))) {
            for (String text = reader.readLine(); text != null; text = reader.readLine()) {
                line++;
                // Blank lines split to a single empty token and fall through to default, as do
                // comments and unhandled OBJ records.
                String[] parts = text.trim().split("\\s+");
                switch (parts[0]) {
                    case "v" -> positions.add(numbers(parts, 3));
                    case "vt" -> uvs.add(numbers(parts, 2));
                    case "vn" -> normals.add(numbers(parts, 3));
                    case "f" -> {
                        if (parts.length < 4) throw new IllegalArgumentException("a face needs at least three corners");
                        float[][] corners = new float[parts.length - 1][];
                        for (int i = 1; i < parts.length; i++) corners[i - 1] = corner(parts[i], positions, uvs, normals);
                        flatNormal(corners);
                        // Larger polygons are fanned from the first corner into quads, and a last
                        // triangle when the count is odd.
                        for (int i = 1; i + 1 < corners.length; i += 2) {
                            // Corners 0..4 of a pentagon give the quad 0,1,2,3 and then the
                            // triangle 0,3,4, with 4 repeated as d. A triangle gives 0,1,2 with 2
                            // repeated.
                            float[] d = i + 2 < corners.length ? corners[i + 2] : corners[i + 1];
                            // Each fanned piece adds 48 floats (6 vertices of 8), and the array
                            // doubles when full. It starts with room for 16 pieces.
                            if (size + 48 > out.length) out = Arrays.copyOf(out, out.length * 2);
                            for (float[] vertex : new float[][] {corners[0], corners[i], corners[i + 1], corners[0], corners[i + 1], d}) {
                                System.arraycopy(vertex, 0, out, size, 8);
                                size += 8;
                            }
                        }
                    }
                    default -> { }
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid mesh " + model + ".obj at line " + line + ": " + e.getMessage(), e);
        }
        return Arrays.copyOf(out, size);
    }

    private static float[] numbers(String[] parts, int count) {
        if (parts.length < count + 1) throw new IllegalArgumentException("expected " + count + " numbers");
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = Float.parseFloat(parts[i + 1]);
            if (!Float.isFinite(values[i])) throw new IllegalArgumentException("not a finite number");
        }
        return values;
    }

    /** One face corner, "v", "v/vt", "v//vn" or "v/vt/vn", with 1-based or negative indices. */
    private static float[] corner(String token, List<float[]> positions, List<float[]> uvs, List<float[]> normals) {
        // The limit of -1 keeps empty fields, so in "3//7" the texture index is empty and
        // therefore absent.
        String[] index = token.split("/", -1);
        float[] position = item(positions, index[0]);
        // A corner without a texture index gets uv (0, 0), which becomes v = 1 after the flip
        // below.
        float[] uv = index.length > 1 && !index[1].isEmpty() ? item(uvs, index[1]) : new float[2];
        float[] normal = index.length > 2 && !index[2].isEmpty() ? item(normals, index[2]) : null;
        // OBJ texture v grows upward; the mesh's v grows downward like the image rows.
        float[] vertex = {position[0], position[1], position[2], uv[0], 1 - uv[1], 0, 0, 0};
        if (normal != null) {
            Vector3f n = new Vector3f(normal[0], normal[1], normal[2]);
            if (n.lengthSquared() > 0) n.normalize();
            vertex[5] = n.x; vertex[6] = n.y; vertex[7] = n.z;
        } else vertex[5] = Float.NaN;
        return vertex;
    }

    private static float[] item(List<float[]> items, String text) {
        int index = Integer.parseInt(text);
        // With 10 items, index 10 and index -1 both resolve to item 9. A negative index counts
        // back from the items read so far, not from the whole file.
        int resolved = index > 0 ? index - 1 : items.size() + index;
        if (index == 0 || resolved < 0 || resolved >= items.size()) throw new IllegalArgumentException("index " + text + " out of range");
        return items.get(resolved);
    }

    /** Corners given without a normal take the face's own, counter-clockwise seen from outside. */
    private static void flatNormal(float[][] corners) {
        // The normal comes from the first three corners only. A degenerate face falls back to
        // straight up.
        Vector3f a = new Vector3f(corners[0]), normal = new Vector3f(corners[1]).sub(a).cross(new Vector3f(corners[2]).sub(a));
        if (normal.lengthSquared() > 0) normal.normalize(); else normal.set(0, 1, 0);
        for (float[] vertex : corners) {
            if (!Float.isNaN(vertex[5])) continue;
            vertex[5] = normal.x; vertex[6] = normal.y; vertex[7] = normal.z;
        }
    }

    /** One lamp of vehicles/lights.json: {"x", "y", "z", "width", "height"}, as Socket's components. */
    static Socket socket(JsonObject pair, String key) {
        JsonObject lamp = pair.getAsJsonObject(key);
        // A missing component makes get return null, and the resulting exception is logged by
        // load.
        if (lamp == null) throw new IllegalArgumentException("Missing " + key + " lamp");
        return new Socket(lamp.get("x").getAsFloat(), lamp.get("y").getAsFloat(), lamp.get("z").getAsFloat(), lamp.get("width").getAsFloat(), lamp.get("height").getAsFloat());
    }

    /**
     * Custom vehicles carry their own lights; built-ins take theirs from vehicles/lights.json by
     * model, or lamps at the ends of the mesh when the model is not listed there.
     */
    Lights lights(TrafficVehicle vehicle) {
        if (vehicle.custom != null) return vehicle.custom.lights();
        Lights lights = BundledLights.DATA.get(vehicle.model);
        if (lights != null) return lights;
        MillenniumCollision.Length length = MillenniumCollision.length(vehicle);
        // The lamps sit 0.02 beyond the mesh ends, so the quads lie just outside the end faces.
        return new Lights(new Socket((float) length.front() + .02F, .8F, .7F, .2F, .1F), new Socket((float) -length.rear() - .02F, .9F, .7F, .15F, .1F));
    }

    private static final class BundledLights {
        /**
         * This is loaded on the first lights call. On an error, the lamps read so far are kept and
         * the rest fall back to the mesh ends.
         */
        static final Map<String, Lights> DATA = load();

        private static Map<String, Lights> load() {
            HashMap<String, Lights> result = new HashMap<>();
            try (InputStreamReader reader = new InputStreamReader(LampRenderer.bundled("vehicles/lights.json"), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    JsonObject pair = entry.getValue().getAsJsonObject();
                    result.put(entry.getKey(), new Lights(socket(pair, "front"), socket(pair, "rear")));
                }
            } catch (IOException | RuntimeException e) {
                TrafficClient.LOG.warn("Could not read vehicle lamp positions", e);
            }
            return Map.copyOf(result);
        }
    }

    /** Builds the programs and the lamp buffer; needs a current GL context. */
    void initialize() throws IOException {
        body = new Shader(LampRenderer.program("vehicle"));
        modelUniform = GL32C.glGetUniformLocation(body.id, "model");
        lightUniform = GL32C.glGetUniformLocation(body.id, "light");
        detailedUniform = GL32C.glGetUniformLocation(body.id, "detailed");
        helianUniform = GL32C.glGetUniformLocation(body.id, "helian");
        viewUniform = GL32C.glGetUniformLocation(body.id, "view");
        // Shader's constructor leaves its program in use, so this sampler assignment reaches body;
        // it must come after the constructor.
        GL32C.glUniform1i(GL32C.glGetUniformLocation(body.id, "body"), 1);
        glow = new Shader(LampRenderer.programWithAttributes("vehicle_light", "uv", "color", "kind"));
        // Same as for body: the samplers are set while the glow program is in use. The units match
        // the textures bound in draw.
        GL32C.glUniform1i(GL32C.glGetUniformLocation(glow.id, "lampAlbedo"), 1);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(glow.id, "lampSpecular"), 2);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(glow.id, "tailAlbedo"), 3);
        // The attribute layout is recorded in glowVao. The data is uploaded on each draw.
        glowVao = GL32C.glGenVertexArrays(); GL32C.glBindVertexArray(glowVao);
        glowVbo = GL32C.glGenBuffers(); GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, glowVbo);
        // Offsets 0, 3, 5 and 9 follow the GLOW_STRIDE layout.
        LampRenderer.attribute(0, 3, 0, GLOW_STRIDE);
        LampRenderer.attribute(1, 2, 3, GLOW_STRIDE);
        LampRenderer.attribute(2, 4, 5, GLOW_STRIDE);
        LampRenderer.attribute(3, 1, 9, GLOW_STRIDE);
    }

    /**
     * Drops every mesh and texture, so the next bodies load them afresh: resource packs may have
     * changed, and custom vehicles may have been imported, edited or deleted.
     */
    void reload() {
        // Clearing first leaves no queued body holding an id deleted below.
        clear();
        // delete skips id 0, so MISSING entries delete nothing.
        for (Mesh mesh : meshes.values()) delete(mesh);
        for (Mesh mesh : customMeshes.values()) delete(mesh);
        for (int texture : textures.values()) GL32C.glDeleteTextures(texture);
        for (int texture : customTextures.values()) GL32C.glDeleteTextures(texture);
        meshes.clear(); customMeshes.clear(); textures.clear(); customTextures.clear(); warned.clear();
    }

    void clear() {
        bodies.clear();
        // This resets position and limit, emptying the lamp queue.
        glows.clear();
    }

    /**
     * Queues one body. Returns false when it is not queued: its mesh could not be read or is empty,
     * or the queue is full.
     */
    boolean addBody(TrafficVehicle vehicle, Placement placement, boolean detailed) {
        if (vehicle.custom == null && vehicle.shape == TrafficVehicle.Shape.TRAILER) {
            // Room for both trailer and cab is checked before either is queued, so the cab never
            // pushes the queue past MAX_BODIES. The trailer is queued first.
            if (bodies.size() + 2 > MAX_BODIES || !queue(vehicle, placement, TRAILER_OFFSET, detailed)) return false;
            // The cab uses the TRUCK vehicle's mesh and texture, with the same placement, offset
            // forward.
            queue(TrafficVehicle.TRUCK, placement, CAB_OFFSET, detailed);
            return true;
        }
        return bodies.size() < MAX_BODIES && queue(vehicle, placement, 0, detailed);
    }

    private boolean queue(TrafficVehicle vehicle, Placement placement, float along, boolean detailed) {
        CustomVehicles.Model custom = vehicle.custom;
        Mesh mesh = custom != null ? customMeshes.get(custom) : meshes.get(vehicle.model);
        Integer texture = custom != null ? customTextures.get(custom) : textures.get(vehicle.texture);
        if (mesh == null || texture == null) {
            // Uploads bind on unit 1, so the depth texture the caller keeps on unit 0 stays bound.
            int active = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
            try {
                if (custom != null) {
                    mesh = customMeshes.computeIfAbsent(custom, ignored -> upload(custom.mesh()));
                    texture = customTextures.computeIfAbsent(custom, ignored -> LampRenderer.texture(custom.texture(), true));
                } else {
                    mesh = meshes.computeIfAbsent(vehicle.model, this::load);
                    texture = textures.computeIfAbsent(vehicle.texture, ignored -> texture(vehicle));
                }
            } finally {
                GL32C.glActiveTexture(active);
            }
        }
        // A mesh that failed to load is cached as MISSING with a count of 0, so it is neither
        // retried nor queued until reload.
        if (mesh.count() == 0) return false;
        bodies.add(new Body(mesh, texture, placement, along, detailed));
        return true;
    }

    /** A mesh that cannot be read is logged once and left out until reload. */
    private Mesh load(String model) {
        try {
            return upload(readMesh(model));
        } catch (IOException e) {
            TrafficClient.LOG.warn("Could not read vehicle mesh {}", model, e);
            return MISSING;
        }
    }

    /** A missing texture is logged once and drawn in the vehicle's colour instead. */
    private int texture(TrafficVehicle vehicle) {
        try {
            return LampRenderer.texture("vehicles/" + vehicle.texture + ".png", true, true);
        } catch (IOException e) {
            if (warned.add(vehicle.texture)) TrafficClient.LOG.warn("Could not read vehicle texture {}", vehicle.texture, e);
            // The fallback pixel is cached under the texture id until reload. Colour 0x336699
            // gives 51, 102, 153.
            return LampRenderer.pixel(vehicle.color >> 16 & 255, vehicle.color >> 8 & 255, vehicle.color & 255, 255);
        }
    }

    private static Mesh upload(float[] vertices) {
        // Fewer than 8 floats is less than one vertex.
        if (vertices.length < 8) return MISSING;
        int vao = GL32C.glGenVertexArrays(); GL32C.glBindVertexArray(vao);
        int vbo = GL32C.glGenBuffers(); GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, vertices, GL32C.GL_STATIC_DRAW);
        LampRenderer.attribute(0, 3, 0, 8);
        LampRenderer.attribute(1, 2, 3, 8);
        LampRenderer.attribute(2, 3, 5, 8);
        return new Mesh(vao, vbo, vertices.length / 8);
    }

    private static void delete(Mesh mesh) {
        if (mesh.vao() != 0) GL32C.glDeleteVertexArrays(mesh.vao());
        if (mesh.vbo() != 0) GL32C.glDeleteBuffers(mesh.vbo());
    }

    /**
     * Queues the head and tail lamps of a near vehicle as flat quads on its front and rear faces,
     * and the beam of its headlights on the road ahead.
     */
    void addNearLights(TrafficVehicle vehicle, Placement p, boolean warm, float power) {
        Lights lights = lights(vehicle);
        float red = warm ? 1 : .9F, green = .96F, blue = warm ? .89F : 1;
        // quad transforms by model, so the placement must be set before the lamp quads are
        // emitted.
        place(p, 0);
        for (int side = -1; side <= 1; side += 2) {
            // Lamp opacity is capped at 1, while the beam gets 0.37 of power. For example, power 2
            // gives lamps 1 and a beam of 0.74.
            lamp(lights.front(), side, red, green, blue, Math.min(1, power), HEAD_LAMP);
            lamp(lights.rear(), side, 1, .13F, .095F, Math.min(1, power), TAIL_LAMP);
        }
        addBeam(p, lights.front().x(), red, green, blue, power * .37F);
    }

    private void lamp(Socket socket, int side, float r, float g, float b, float a, float kind) {
        float x = socket.x(), z = side * socket.z();
        // The quad stands in the plane x = socket.x, facing along the body. Culling is off for
        // lamps, so both sides show.
        quad(x, socket.y() - socket.height(), z - socket.width(), x, socket.y() - socket.height(), z + socket.width(),
                x, socket.y() + socket.height(), z + socket.width(), x, socket.y() + socket.height(), z - socket.width(), r, g, b, a, kind);
    }

    /** Queues a pool of light on the road, widening from along (the front lamps) forward. */
    void addBeam(Placement p, float along, float r, float g, float b, float power) {
        // A beam with no power adds no quad.
        if (power <= 0) return;
        place(p, 0);
        // For example, front lamps at along 2.3 give a beam ending at 16.3.
        float end = along + BEAM_LENGTH;
        quad(along, BEAM_HEIGHT, -BEAM_START_HALF_WIDTH, end, BEAM_HEIGHT, -BEAM_END_HALF_WIDTH,
                end, BEAM_HEIGHT, BEAM_END_HALF_WIDTH, along, BEAM_HEIGHT, BEAM_START_HALF_WIDTH, r, g, b, Math.min(1, power), BEAM);
    }

    /** Sets model to the placement's transform, as WorldVehicleRenderer turns its bodies. */
    private Matrix4f place(Placement p, float along) {
        // Heading (fx, fz) = (1, 0) gives no turn; (0, 1) turns by -90°, which takes model +x to
        // world +z. A slope of 1 tilts the nose up by 45°. along is applied last, so it moves
        // along the tilted body axis.
        return model.translation(p.x(), p.y(), p.z()).rotateY((float) -Math.atan2(p.fz(), p.fx())).rotateZ((float) Math.atan(p.slope())).translate(along, 0, 0);
    }

    /** Two triangles over the corners a, b, c, d, with uv (0,1), (1,1), (1,0), (0,0): v = 0 is the image's top row. */
    private void quad(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float r, float g, float b, float a, float kind) {
        // A quad that no longer fits whole is dropped silently. 65,536 vertices hold 10,922 quads.
        if (glows.remaining() < GLOW_STRIDE * 6) return;
        float[][] corners = {{ax, ay, az, 0, 1}, {bx, by, bz, 1, 1}, {cx, cy, cz, 1, 0}, {dx, dy, dz, 0, 0}};
        for (int index : new int[] {0, 1, 2, 0, 2, 3}) {
            float[] c = corners[index];
            model.transformPosition(corner.set(c[0], c[1], c[2]));
            glows.put(corner.x).put(corner.y).put(corner.z).put(c[3]).put(c[4]).put(r).put(g).put(b).put(a).put(kind);
        }
    }

    /**
     * Draws the queued bodies, then the lamps and beams, into the bound framebuffer. The caller has
     * set the viewport and depth function and bound the LOD depth (or a white pixel) on unit 0. The
     * lamp textures are passed as ids. Blending is left on and the depth mask off, as the
     * caller's additive lamp pass expects; the caller restores both.
     */
    void draw(float[] mcMatrix, float[] dhMatrix, int[] viewport, boolean useDh, boolean attached, LodDepth.Mode mode, boolean zeroDepthMask, int albedo, int specular, int tailAlbedo) {
        // These two are read before any change so that finally can restore them on every exit.
        int cullMode = GL32C.glGetInteger(GL32C.GL_CULL_FACE_MODE), frontFace = GL32C.glGetInteger(GL32C.GL_FRONT_FACE);
        try {
            GL32C.glEnable(GL32C.GL_DEPTH_TEST);
            if (!bodies.isEmpty()) {
                // Bodies are opaque and write depth, so lamps behind them are hidden.
                GL32C.glDisable(GL32C.GL_BLEND); GL32C.glDepthMask(true);
                // Outward faces wind counter-clockwise, matching flatNormal, so back faces are
                // culled.
                GL32C.glEnable(GL32C.GL_CULL_FACE); GL32C.glCullFace(GL32C.GL_BACK); GL32C.glFrontFace(GL32C.GL_CCW);
                GL32C.glUseProgram(body.id);
                body.frame(mcMatrix, dhMatrix, viewport, useDh, attached, mode.reversed(), mode.scale(), mode.bias(), zeroDepthMask);
                GL32C.glUniform1i(helianUniform, 0);
                drawBodies();
            }
            // Lamps and beams add light without hiding what lies behind them.
            GL32C.glEnable(GL32C.GL_BLEND);
            // Colour is added in proportion to the source alpha, while the factors ZERO and ONE
            // keep the destination alpha unchanged, so lamps never change the buffer's alpha.
            GL32C.glBlendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO, GL11C.GL_ONE);
            GL32C.glDepthMask(false);
            GL32C.glDisable(GL32C.GL_CULL_FACE);
            // With no lamps, this returns with blending on, the depth mask off and culling
            // disabled, as the caller expects. The finally block restores only the cull mode and
            // front face, not whether culling is enabled.
            if (glows.position() == 0) return;
            // After flip the limit marks this frame's end, so clear() must run before the next
            // frame's lamps are queued.
            glows.flip();
            GL32C.glUseProgram(glow.id);
            glow.frame(mcMatrix, dhMatrix, viewport, useDh, attached, mode.reversed(), mode.scale(), mode.bias(), zeroDepthMask);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE1); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, albedo);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE2); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, specular);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE3); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, tailAlbedo);
            GL32C.glBindVertexArray(glowVao); GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, glowVbo);
            GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, glows, GL32C.GL_STREAM_DRAW);
            GL32C.glDrawArrays(GL11C.GL_TRIANGLES, 0, glows.remaining() / GLOW_STRIDE);
        } finally {
            GL32C.glCullFace(cullMode); GL32C.glFrontFace(frontFace);
        }
    }

    /**
     * Writes the queued bodies into the Helian terrain buffers: albedo to data0, the view-space
     * normal to data1 and the light to data2, unlit. matrix projects this pass; occlusion projects
     * the other pass, whose depth the caller has bound on unit 0. The caller sets depth, cull and
     * blend state.
     */
    void drawHelian(float[] matrix, float[] view, float[] occlusion, boolean nativePass, LodDepth.Mode mode) {
        if (bodies.isEmpty()) return;
        // The viewport is taken from the state the caller has set, not passed in.
        GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, currentViewport);
        GL32C.glUseProgram(body.id);
        // The native pass tests against the Distant Horizons depth, in its mode; the other pass
        // against the game's own forward depth.
        body.frame(matrix, occlusion, currentViewport, true, false, nativePass && mode.reversed(), nativePass ? mode.scale() : .5F, nativePass ? mode.bias() : .5F, false);
        // helian selects the terrain-buffer outputs; draw sets it to 0.
        GL32C.glUniform1i(helianUniform, 1);
        GL32C.glUniformMatrix4fv(viewUniform, false, view);
        drawBodies();
    }

    private void drawBodies() {
        GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
        // No object has id -1, so the first body always binds its texture and array.
        int boundTexture = -1, boundVao = -1;
        for (Body queued : bodies) {
            // Binds happen only on change, so consecutive bodies sharing a texture or mesh skip
            // rebinding.
            if (queued.texture() != boundTexture) GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, boundTexture = queued.texture());
            if (queued.mesh().vao() != boundVao) GL32C.glBindVertexArray(boundVao = queued.mesh().vao());
            // The matrix array is scratch space reused for every body.
            GL32C.glUniformMatrix4fv(modelUniform, false, place(queued.placement(), queued.along()).get(matrix));
            GL32C.glUniform1f(lightUniform, queued.placement().light());
            GL32C.glUniform1i(detailedUniform, queued.detailed() ? 1 : 0);
            GL32C.glDrawArrays(GL11C.GL_TRIANGLES, 0, queued.mesh().count());
        }
    }

    /** A program with the depth uniforms LampRenderer's and BirdRenderer's shaders share. */
    private static final class Shader {
        final int id, mc, dh, viewport, attached, useDh, reversed, transform, zeroMask;

        Shader(int id) {
            this.id = id;
            mc = GL32C.glGetUniformLocation(id, "mcMatrix");
            dh = GL32C.glGetUniformLocation(id, "dhMatrix");
            viewport = GL32C.glGetUniformLocation(id, "viewport");
            attached = GL32C.glGetUniformLocation(id, "attachedDepth");
            useDh = GL32C.glGetUniformLocation(id, "useDh");
            reversed = GL32C.glGetUniformLocation(id, "depthReversed");
            transform = GL32C.glGetUniformLocation(id, "dhDepthTransform");
            zeroMask = GL32C.glGetUniformLocation(id, "zeroDepthMask");
            GL32C.glUseProgram(id);
            // The LOD depth sampler always reads unit 0, which is why body and lamp textures use
            // units 1 to 3.
            GL32C.glUniform1i(GL32C.glGetUniformLocation(id, "dhDepth"), 0);
        }

        void frame(float[] mcMatrix, float[] dhMatrix, int[] view, boolean lod, boolean attachedDepth, boolean depthReversed, float scale, float bias, boolean zeroDepthMask) {
            GL32C.glUniformMatrix4fv(mc, false, mcMatrix);
            GL32C.glUniformMatrix4fv(dh, false, dhMatrix);
            GL32C.glUniform4f(viewport, view[0], view[1], view[2], view[3]);
            GL32C.glUniform1i(attached, attachedDepth ? 1 : 0);
            GL32C.glUniform1i(useDh, lod ? 1 : 0);
            GL32C.glUniform1i(reversed, depthReversed ? 1 : 0);
            GL32C.glUniform2f(transform, scale, bias);
            GL32C.glUniform1i(zeroMask, zeroDepthMask ? 1 : 0);
        }
    }
}
