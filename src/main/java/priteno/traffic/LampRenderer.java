/*
 * Draws traffic vehicles and their lamps over the composited world each frame. draw saves the GL
 * state it touches and builds the lamp program and textures on first use. It then asks the network
 * for every visible vehicle and splits each one by distance: near bodies and lights go to
 * VehicleRenderer, and distant lamps are packed as points into a float buffer that is drawn
 * additively last. A finally block restores every saved state, and any exception sets a flag that
 * stops all later drawing. The static helpers compile shaders, load images from resources with a
 * bundled fallback, and upload them as RGBA textures.
 */
package priteno.traffic;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.slf4j.LoggerFactory;

/**
 * Draws traffic vehicles with their headlights and taillights.
 * Near vehicles get full lights; distant ones are drawn as additive lamp points.
 */
final class LampRenderer {
    /**
     * STRIDE is the float count of one lamp point: position 3, light RGBA 4, radius 1 and tail
     * flag 1, matching the offsets 0, 3, 7 and 8 given to attribute in initialize. The lamp buffer
     * therefore holds 8192 * 9 = 73,728 floats. HALF_LAMP_SPACING is the side offset used for
     * vehicles whose custom field is null.
     */
    private static final int STRIDE = 9, MAX_LIGHTS = 8_192; private static final double HALF_LAMP_SPACING = 1.25D;
    /**
     * Receives the four color-write flags from glGetBooleanv so that finally can put the mask back
     * after draw forces it to all true.
     */
    private final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
    /**
     * Refilled each frame: cleared before the vehicle walk, flipped before upload, and its
     * remaining size sets the point count.
     */
    private final FloatBuffer lamps = BufferUtils.createFloatBuffer(MAX_LIGHTS * STRIDE);
    private final VehicleRenderer vehicles = new VehicleRenderer();
    /**
     * Filled each frame, either by LodDepth.matrices or only mcMatrix from the fallback matrix,
     * then uploaded to both the lamp program and VehicleRenderer.
     */
    private final float[] dhMatrix = new float[16], mcMatrix = new float[16];
    /**
     * Only viewport[2] and viewport[3] are ever written, so the origin stays 0,0. bound saves the
     * 2D bindings of texture units 0 to 3, the units draw rebinds.
     */
    private final int[] viewport = new int[4], previousViewport = new int[4], bound = new int[4];
    private final org.joml.Matrix4f irisLod = new org.joml.Matrix4f(), irisGame = new org.joml.Matrix4f();
    /**
     * GL object names stay zero until initialize runs; program == 0 is the test draw uses to build
     * everything lazily on the first frame.
     */
    private int program, vao, vbo, albedo, material, tailAlbedo, clearDepth;
    private int dhUniform, mcUniform, viewportUniform, attachedUniform, useDhUniform, depthReversedUniform, dhDepthTransformUniform, zeroDepthMaskUniform;
    /**
     * failed is never cleared, so one exception disables drawing for the life of this object.
     * reloadAssets is volatile so a set from any thread is seen by the next draw.
     */
    private boolean failed, announced, announcedFar; private volatile boolean reloadAssets;

    void draw(TrafficNetwork network, LodDepth frame, class_276 target, org.joml.Matrix4f fallbackMatrix, double seconds, TrafficNetwork.Point camera, float night, float lampsOn, double densityScale, double boundary, double far, GroundLight lighting, WorldVehicleRenderer worldVehicles) {
        if (failed) return;
        // A null frame, or a texture id the driver does not recognise, disables LOD depth, so
        // depthMode falls back to FORWARD and only mcMatrix is filled.
        int depth = frame == null ? 0 : frame.texture();
        boolean useDh = depth > 0 && GL32C.glIsTexture(depth);
        LodDepth.Mode depthMode = useDh ? frame.mode() : LodDepth.Mode.FORWARD;
        double transition = Math.min(8, boundary);
        if (useDh) frame.matrices(irisLod, irisGame, fallbackMatrix, dhMatrix, mcMatrix); else fallbackMatrix.get(mcMatrix);
        viewport[2] = target.field_1480; viewport[3] = target.field_1477;
        // A zero-sized target returns before any state is read or changed, so nothing needs
        // restoring.
        if (viewport[2] < 1 || viewport[3] < 1) return;
        GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, previousViewport);
        int oldProgram = GL32C.glGetInteger(GL32C.GL_CURRENT_PROGRAM), oldVao = GL32C.glGetInteger(GL32C.GL_VERTEX_ARRAY_BINDING), oldVbo = GL32C.glGetInteger(GL32C.GL_ARRAY_BUFFER_BINDING), oldActive = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
        boolean oldBlend = GL32C.glIsEnabled(GL32C.GL_BLEND), oldDepth = GL32C.glIsEnabled(GL32C.GL_DEPTH_TEST), oldMask = GL32C.glGetBoolean(GL32C.GL_DEPTH_WRITEMASK), oldPointSize = GL32C.glIsEnabled(GL32C.GL_PROGRAM_POINT_SIZE);
        int srcRGB = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_RGB), dstRGB = GL32C.glGetInteger(GL32C.GL_BLEND_DST_RGB), srcAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_ALPHA), dstAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_DST_ALPHA), eqRGB = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_RGB), eqAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_ALPHA), oldDepthFunc = GL32C.glGetInteger(GL32C.GL_DEPTH_FUNC), priorFramebuffer = GL32C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        boolean scissor = GL32C.glIsEnabled(GL32C.GL_SCISSOR_TEST), oldCull = GL32C.glIsEnabled(GL32C.GL_CULL_FACE);
        GL32C.glGetBooleanv(GL32C.GL_COLOR_WRITEMASK, colorMask); for (int i = 0; i < bound.length; i++) { GL32C.glActiveTexture(GL32C.GL_TEXTURE0 + i); bound[i] = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D); }
        try {
            // The first call builds everything; reloadAssets is cleared because initialize has
            // just loaded fresh textures.
            if (program == 0) { initialize(); vehicles.initialize(); reloadAssets = false; }
            else if (reloadAssets) { reloadAssets = false; loadLampTextures(); vehicles.reload(); }
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, target.field_1476); GL32C.glViewport(0, 0, viewport[2], viewport[3]);
            // attached is true when the LOD depth texture is itself the target's depth attachment.
            // The hardware depth test then covers it, so unit 0 gets the 1x1 clearDepth texture
            // instead of the texture being tested against.
            boolean attached = useDh && target.field_1476 != 0 && GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, GL32C.GL_DEPTH_ATTACHMENT, GL32C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11C.GL_TEXTURE && GL30C.glGetFramebufferAttachmentParameteri(GL30C.GL_DRAW_FRAMEBUFFER, GL32C.GL_DEPTH_ATTACHMENT, GL32C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == depth;
            GL32C.glDisable(GL32C.GL_SCISSOR_TEST); GL32C.glColorMask(true, true, true, true); GL32C.glBlendEquationSeparate(GL14C.GL_FUNC_ADD, GL14C.GL_FUNC_ADD);
            // GEQUAL is chosen only when the hardware test actually runs against reversed LOD
            // depth; every other case compares with LEQUAL.
            GL32C.glEnable(GL32C.GL_DEPTH_TEST); GL32C.glDepthFunc(attached && depthMode.reversed() ? GL11C.GL_GEQUAL : GL11C.GL_LEQUAL);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, useDh && !attached ? depth : clearDepth);
            lamps.clear(); vehicles.clear();
            network.vehicles(seconds, camera, far, densityScale, (x, y, z, fx, fz, slope, distance, strength, vehicle, warm) -> {
                double cameraDistance = Math.hypot(distance, y - camera.y());
                // coverage fades over the last 24 blocks before far and is scaled by strength,
                // then split between near and distant. For example, distant 0.25 and coverage 0.8
                // give near 0.6 and distanceFade 0.2. A vehicle with both values at or below 0.005
                // is skipped.
                float distant = transition == 0 ? 1 : VehicleRenderer.fade(cameraDistance, boundary - transition, transition * 2), coverage = VehicleRenderer.fade(far - distance, 0, 24) * strength, near = (1 - distant) * coverage, distanceFade = distant * coverage; if (near <= .005F && distanceFade <= .005F) return;
                boolean detailed = cameraDistance < boundary;
                // Inside the boundary the light is sampled at the vehicle. Beyond it the light is
                // a flat 1 - 0.44 * night, so night 1 gives 0.56.
                float light = detailed ? lighting.at(x, y, z) : 1 - night * .44F;
                // Positions become camera-relative before the narrowing to float, which keeps
                // precision at large world coordinates.
                VehicleRenderer.Placement p = new VehicleRenderer.Placement((float) (x - camera.x()), (float) (y - camera.y()), (float) (z - camera.z()), (float) fx, (float) fz, (float) slope, light);
                // A body is added only when coverage is at least 0.32, and only when it is
                // detailed or night is below 0.5. It is also skipped where worldVehicles already
                // drew one, and for distant bodies where helianVehicles drew one.
                if (coverage >= .32F && (detailed || night < .5F) && !worldVehicles.drew(x, y, z) && (detailed || !TrafficClient.active.helianVehicles.drew(x, y, z))) vehicles.addBody(vehicle, p, detailed);
                if (near > .005F && lampsOn > 0) vehicles.addNearLights(vehicle, p, warm, near * lampsOn);
                float distantLamps = distanceFade * lampsOn; if (distantLamps > .005F) addDistantLights(vehicle, p, warm, distantLamps);
            });
            // Bodies and near lights are drawn before the lamp points, so the additive points
            // blend over them.
            vehicles.draw(mcMatrix, dhMatrix, viewport, useDh, attached, depthMode, useDh && !frame.irisDh(), albedo, material, tailAlbedo);
            if (!announced) { announced = true; TrafficClient.LOG.info("Traffic vehicle renderer active after world composite"); }
            // This return still runs the finally block, so the state saved above is restored even
            // when no distant lamp was queued.
            if (lamps.position() == 0) return; lamps.flip();
            GL32C.glUseProgram(program);
            GL32C.glUniformMatrix4fv(dhUniform, false, dhMatrix);
            GL32C.glUniformMatrix4fv(mcUniform, false, mcMatrix);
            GL32C.glUniform4f(viewportUniform, viewport[0], viewport[1], viewport[2], viewport[3]);
            GL32C.glUniform1i(attachedUniform, attached ? 1 : 0);
            GL32C.glUniform1i(useDhUniform, useDh ? 1 : 0);
            GL32C.glUniform1i(depthReversedUniform, depthMode.reversed() ? 1 : 0);
            GL32C.glUniform2f(dhDepthTransformUniform, depthMode.scale(), depthMode.bias());
            // Set only when LOD depth is in use but was not supplied through Iris; the same flag
            // is passed to vehicles.draw.
            GL32C.glUniform1i(zeroDepthMaskUniform, useDh && !frame.irisDh() ? 1 : 0);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE1); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, albedo);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE2); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, material);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE3); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, tailAlbedo);
            // Colour is added as src * alpha + dst. The alpha factors ZERO and ONE leave the
            // destination alpha unchanged.
            GL32C.glBlendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO, GL11C.GL_ONE);
            GL32C.glEnable(GL32C.GL_PROGRAM_POINT_SIZE);
            GL32C.glBindVertexArray(vao); GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo); GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, lamps, GL32C.GL_STREAM_DRAW);
            // The count comes from the flipped buffer; for example, two distant vehicles put 4
            // points, or 36 floats, giving 36 / 9 = 4.
            int pointCount = lamps.remaining() / STRIDE; GL32C.glDrawArrays(GL11C.GL_POINTS, 0, pointCount);
            if (!announcedFar) { announcedFar = true; TrafficClient.LOG.info("Distant lamps active after world composite (LOD depth: {})", useDh ? depth : "unavailable"); }
        } catch (IOException | RuntimeException e) {
            // Disables draw permanently; the finally block below still restores the GL state.
            failed = true;
            LoggerFactory.getLogger("Priteno Traffic").error("Traffic renderer could not draw", e);
        } finally {
            GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, priorFramebuffer); GL32C.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]); GL32C.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, colorMask.get(3) != 0);
            restore(GL32C.GL_SCISSOR_TEST, scissor); GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, oldVbo); GL32C.glBindVertexArray(oldVao); GL32C.glUseProgram(oldProgram);
            GL32C.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha); GL32C.glBlendEquationSeparate(eqRGB, eqAlpha); GL32C.glDepthFunc(oldDepthFunc); GL32C.glDepthMask(oldMask);
            restore(GL32C.GL_BLEND, oldBlend); restore(GL32C.GL_DEPTH_TEST, oldDepth); restore(GL32C.GL_PROGRAM_POINT_SIZE, oldPointSize); restore(GL32C.GL_CULL_FACE, oldCull);
            for (int i = 0; i < bound.length; i++) { GL32C.glActiveTexture(GL32C.GL_TEXTURE0 + i); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, bound[i]); }
            // Set last, because the loop above leaves unit 3 active.
            GL32C.glActiveTexture(oldActive);
        }
    }

    /** Reload the lamp and vehicle textures on the next draw. */
    void invalidateAssets() { reloadAssets = true; }

    /**
     * Returns the light factor at a world position; it is used only for vehicles inside the
     * boundary.
     */
    interface GroundLight { float at(double x, double y, double z); }

    private void addDistantLights(TrafficVehicle vehicle, VehicleRenderer.Placement p, boolean warm, float power) {
        // Dot product of the vehicle heading with the direction to the camera, divided by the
        // horizontal distance floored at 1. With the camera 10 blocks straight ahead, p.x = -10
        // and fx = 1, so face = 10 / 10 = 1. A negative value means the rear is seen.
        float face = (-p.x() * p.fx() - p.z() * p.fz()) / Math.max(1, (float) Math.hypot(p.x(), p.z()));
        // Warm lamps lean yellow at (1, 0.96, 0.89) and cool lamps lean blue at (0.9, 0.96, 1);
        // rear points ignore these and use fixed red.
        boolean front = face >= 0; float red = warm ? 1 : .9f, green = .96f, blue = warm ? .89f : 1;
        VehicleRenderer.Lights lights = vehicles.lights(vehicle); VehicleRenderer.Socket lamp = front ? lights.front() : lights.rear(); float along = lamp.x(), height = lamp.y();
        // The beam always uses the front socket and is queued even when the point buffer is full.
        vehicles.addBeam(p, lights.front().x(), red, green, blue, power * .37F);
        // Each call writes two points, so a nearly full buffer drops both instead of writing one.
        if (lamps.remaining() < STRIDE * 2) return;
        // Brightness rises from 0.25 side-on to 1 head-on, is boosted by 2.15 and capped at 1. For
        // example, power 0.4 with face 1 gives 0.86.
        float opacity = Math.min(1, power * (.25F + .75F * Math.abs(face)) * 2.15F);
        // pitch is the cosine of the slope angle, 1 / sqrt(1 + s²), and it rotates the socket's
        // along/height pair onto the slope. At slope 0, pitch is 1 and forward equals along.
        float pitch = (float) (1 / Math.sqrt(1 + p.slope() * p.slope())), forward = (along - height * p.slope()) * pitch;
        for (int side = -1; side <= 1; side += 2) {
            // Vehicles with a null custom field use ±1.25 across; otherwise the socket's z gives
            // the half-spacing.
            float offset = side * (vehicle.custom == null ? (float) HALF_LAMP_SPACING : lamp.z());
            // Writes the nine floats in attribute order. Rear points get red (1, 0.13, 0.095),
            // radius 1.15 and tail flag 1, while front points get radius 1.25 and flag 0.
            lamps.put(p.x() + p.fx() * forward - p.fz() * offset).put(p.y() + (along * p.slope() + height) * pitch).put(p.z() + p.fz() * forward + p.fx() * offset).put(front ? red : 1).put(front ? green : .13F).put(front ? blue : .095F).put(opacity).put(front ? 1.25f : 1.15f).put(front ? 0 : 1f);
        }
    }

    private static void restore(int cap, boolean enabled) { if (enabled) GL32C.glEnable(cap); else GL32C.glDisable(cap); }

    /**
     * Sampler units are fixed once here: dhDepth 0, lampAlbedo 1, lampSpecular 2 and tailAlbedo 3.
     * glUniform1i needs the program in use, hence the glUseProgram first.
     */
    private void initialize() throws IOException {
        program = program("lamp");
        GL32C.glUseProgram(program);
        dhUniform = GL32C.glGetUniformLocation(program, "dhMatrix");
        mcUniform = GL32C.glGetUniformLocation(program, "mcMatrix");
        viewportUniform = GL32C.glGetUniformLocation(program, "viewport");
        attachedUniform = GL32C.glGetUniformLocation(program, "attachedDepth");
        useDhUniform = GL32C.glGetUniformLocation(program, "useDh");
        depthReversedUniform = GL32C.glGetUniformLocation(program, "depthReversed");
        dhDepthTransformUniform = GL32C.glGetUniformLocation(program, "dhDepthTransform");
        zeroDepthMaskUniform = GL32C.glGetUniformLocation(program, "zeroDepthMask");
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "dhDepth"), 0);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "lampAlbedo"), 1);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "lampSpecular"), 2);
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "tailAlbedo"), 3);
        loadLampTextures();
        clearDepth = pixel(255, 255, 255, 255);
        // The attribute pointers are recorded into this vertex array while vbo is bound, so draw
        // only has to rebind both.
        vao = GL32C.glGenVertexArrays(); GL32C.glBindVertexArray(vao);
        vbo = GL32C.glGenBuffers(); GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        attribute(GL32C.glGetAttribLocation(program, "relativePosition"), 3, 0, STRIDE);
        attribute(GL32C.glGetAttribLocation(program, "light"), 4, 3, STRIDE);
        attribute(GL32C.glGetAttribLocation(program, "radius"), 1, 7, STRIDE);
        attribute(GL32C.glGetAttribLocation(program, "tail"), 1, 8, STRIDE);
    }

    /**
     * Unit 2 is made active so that the binds inside uploadTexture land there. The old names are
     * deleted first; on the first call they are 0, which glDeleteTextures ignores.
     */
    private void loadLampTextures() throws IOException {
        GL32C.glActiveTexture(GL32C.GL_TEXTURE2);
        GL32C.glDeleteTextures(albedo);
        GL32C.glDeleteTextures(material);
        GL32C.glDeleteTextures(tailAlbedo);
        albedo = texture("lamp.png", true, false); material = texture("lamp_s.png", true, false); tailAlbedo = texture("tail_lamp.png", true, false);
    }

    /**
     * Binds position to location 0, uv to 1 and normal to 2.
     */
    static int program(String name) throws IOException { return programWithAttributes(name, "uv", "normal"); }

    /**
     * Attribute and fragment-output locations only take effect if bound before linking, which is
     * why they come before glLinkProgram. The shaders are deleted in finally whether linking
     * succeeds or throws, and if the fragment shader fails to compile the vertex shader is still
     * deleted.
     */
    static int programWithAttributes(String name, String... attributes) throws IOException {
        int vertex = shader(GL32C.GL_VERTEX_SHADER, name + ".vert"), fragment = 0;
        try {
            fragment = shader(GL32C.GL_FRAGMENT_SHADER, name + ".frag"); int program = GL32C.glCreateProgram();
            GL32C.glAttachShader(program, vertex); GL32C.glAttachShader(program, fragment);
            GL32C.glBindAttribLocation(program, 0, "position");
            for (int i = 0; i < attributes.length; i++) GL32C.glBindAttribLocation(program, i + 1, attributes[i]);
            GL30C.glBindFragDataLocation(program, 0, "data0"); GL30C.glBindFragDataLocation(program, 1, "data1"); GL30C.glBindFragDataLocation(program, 2, "data2");
            GL32C.glLinkProgram(program);
            // On link failure the program is deleted and its info log is carried in the
            // IOException.
            if (GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) == 0) { String log = GL32C.glGetProgramInfoLog(program); GL32C.glDeleteProgram(program); throw new IOException(name + ": " + log); }
            return program;
        } finally { GL32C.glDeleteShader(vertex); if (fragment != 0) GL32C.glDeleteShader(fragment); }
    }

    /**
     * Offsets and stride are given in floats and converted to bytes: start 7 and stride 9 become
     * offset 28 and stride 36.
     */
    static void attribute(int index, int count, int start, int stride) {
        GL32C.glEnableVertexAttribArray(index);
        GL32C.glVertexAttribPointer(index, count, GL11C.GL_FLOAT, false, stride * Float.BYTES, (long) start * Float.BYTES);
    }

    private static int shader(int type, String name) throws IOException {
        String source;
        try (java.io.InputStream stream = bundled(name)) { source = new String(stream.readAllBytes(), StandardCharsets.UTF_8); }
        int id = GL32C.glCreateShader(type);
        GL32C.glShaderSource(id, source); GL32C.glCompileShader(id);
        // On compile failure the shader is deleted before the IOException carrying its log is
        // thrown.
        if (GL32C.glGetShaderi(id, GL32C.GL_COMPILE_STATUS) == 0) { String log = GL32C.glGetShaderInfoLog(id); GL32C.glDeleteShader(id); throw new IOException(name + ": " + log); }
        return id;
    }

    /**
     * Reads from the class path under /assets/priteno_traffic/ and throws when the file is absent,
     * so callers never get null.
     */
    static java.io.InputStream bundled(String name) throws IOException {
        java.io.InputStream source = LampRenderer.class.getResourceAsStream("/assets/priteno_traffic/" + name);
        if (source == null) throw new IOException("Missing " + name);
        return source;
    }

    /**
     * The namespaced id is looked up through method_14486 first. An empty result falls back to the
     * bundled file when required, and otherwise returns null.
     */
    static java.io.InputStream resource(String name, boolean required) throws IOException {
        class_2960 id = class_2960.method_12829("priteno_traffic:" + name);
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(id);
        if (resource.isPresent()) return resource.get().method_14482();
        if (required) return bundled(name);
        return null;
    }

    /**
     * A null stream, meaning an optional texture that was not found, returns 0. On any read or
     * decode failure the bundled copy is retried: a missing optional one returns 0, and a missing
     * required one makes readImage throw.
     */
    static int texture(String name, boolean required, boolean repeat) throws IOException {
        BufferedImage image;
        try (java.io.InputStream stream = resource(name, required)) { if (stream == null) return 0; image = readImage(stream, name); }
        catch (IOException | RuntimeException error) {
            TrafficClient.LOG.warn("Using bundled texture for {}", name, error);
            try (java.io.InputStream defaultTexture = LampRenderer.class.getResourceAsStream("/assets/priteno_traffic/" + name)) { if (defaultTexture == null && !required) return 0; image = readImage(defaultTexture, name); }
        }
        return texture(image, repeat);
    }

    static int texture(BufferedImage image, boolean repeat) {
        int width = image.getWidth(), height = image.getHeight(); ByteBuffer data = BufferUtils.createByteBuffer(width * height * 4);
        // Packs each ARGB int as R, G, B, A bytes, rows top first; for example, 0x80FF2010 becomes
        // FF 20 10 80.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) { int argb = image.getRGB(x, y); data.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24)); }
        return uploadTexture(width, height, data.flip(), repeat);
    }

    private static BufferedImage readImage(java.io.InputStream data, String name) throws IOException {
        // A null stream, or data that ImageIO cannot decode, becomes an IOException naming the
        // texture.
        BufferedImage image = data == null ? null : ImageIO.read(data); if (image == null) throw new IOException("Invalid texture " + name); return image;
    }

    static int pixel(int r, int g, int b, int a) { ByteBuffer pixel = BufferUtils.createByteBuffer(4); pixel.put((byte) r).put((byte) g).put((byte) b).put((byte) a); return uploadTexture(1, 1, pixel.flip(), false); }

    /**
     * Repeating textures get mipmaps and NEAREST_MIPMAP_LINEAR minification; the others use LINEAR
     * without mipmaps. Magnification is always NEAREST, and the new texture is left bound on the
     * active unit.
     */
    private static int uploadTexture(int width, int height, ByteBuffer data, boolean repeat) {
        int texture = GL32C.glGenTextures(); GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        GL32C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, repeat ? GL11C.GL_NEAREST_MIPMAP_LINEAR : GL11C.GL_LINEAR);
        GL32C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL32C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, repeat ? GL11C.GL_REPEAT : GL12C.GL_CLAMP_TO_EDGE);
        GL32C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, repeat ? GL11C.GL_REPEAT : GL12C.GL_CLAMP_TO_EDGE);
        GL32C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, data);
        if (repeat) GL32C.glGenerateMipmap(GL11C.GL_TEXTURE_2D); return texture;
    }
}
