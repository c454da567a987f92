/*
 * Draws distant vehicle bodies straight into an Iris shader pack's terrain framebuffers, but only
 * for one named pack whose three shader files match fixed SHA-256 digests. reload resolves the
 * Iris internals by reflection and sets supported. draw checks each frame whether the pack
 * changed, borrows the solid LOD framebuffer and the native depth texture, renders the vehicles in
 * two depth passes, and restores the GL state it touched. beginFrame must run each frame before
 * draw, because draw skips while drawn is non-empty; drew then tells callers whether a position
 * was submitted this frame.
 */
package priteno.traffic;

import static org.lwjgl.opengl.GL32C.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class HelianVehicles {
    /**
     * Record equality compares exact doubles, so drew only matches coordinates identical to those
     * the vehicle callback passed to draw.
     */
    private record Location(double x, double y, double z) {}

    /**
     * Positions submitted during the current frame; draw also treats a non-empty set as "already
     * drawn this frame".
     */
    private final Set<Location> drawn = new HashSet<>();
    private final VehicleRenderer vehicles = new VehicleRenderer();
    private final Matrix4f dhMatrix = new Matrix4f();
    private final Matrix4f mcMatrix = new Matrix4f();
    private final float[] matrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] occlusionMatrix = new float[16];
    /**
     * Set after vehicles.initialize runs lazily on the first draw that reaches a complete
     * framebuffer, when a GL context is current.
     */
    private boolean initialized;
    /**
     * Set when rendering throws; only reload clears it, so a failing draw is not retried every
     * frame.
     */
    private boolean failed;
    private boolean announced;
    private boolean supported;
    private Method instance;
    private Method solidFramebuffer;
    private Method framebufferId;
    private Method view;
    private Method pipelineManager;
    private Method pipeline;
    private Method nativeDepth;
    private Method currentPack;
    private Field targets;
    private int nativeFramebuffer;
    /**
     * Contents of the pack Optional captured at reload (null when empty); draw compares it by
     * reference to detect a pack switch.
     */
    private Object packIdentity;
    private Object state;

    void beginFrame() {
        drawn.clear();
    }

    boolean drew(double x, double y, double z) {
        return drawn.contains(new Location(x, y, z));
    }

    void reload() {
        // Both flags reset first; supported becomes true only after every lookup below succeeds,
        // so any early return or exception leaves the integration off.
        failed = false;
        supported = false;
        if (!LoaderAccess.irisLoaded()) return;
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            currentPack = iris.getMethod("getCurrentPack");
            // Recorded before the name check so that, with some other pack active, draw sees the
            // same identity and does not call reload every frame.
            packIdentity = ((Optional<?>) currentPack.invoke(null)).orElse(null);
            if (!"Helian-MMCO_r0".equals(iris.getMethod("getCurrentPackName").invoke(null))) return;
            // Only the exact shader sources this integration was written against are supported.
            Path root = LoaderAccess.gameDir().resolve("shaderpacks/Helian-MMCO_r0/shaders");
            // matches returns false for a missing file, so an absent or edited source disables the
            // integration rather than throwing.
            if (!matches(root.resolve("libs/GbufferData.glsl"), "c3d9d1da9aa285dd3fa76516c583f1567ca23648e406b15e5d11a85fd7f71d86")
                    || !matches(root.resolve("programs/gbuffers/TerrainDH.vert"), "d3de724caacd78aa2aa4dcbae27b73e5a6b1b779b7dc7633e4b408b475e05554")
                    || !matches(root.resolve("programs/gbuffers/TerrainDH.frag"), "fcfd09d3dddf4bc723459e51b8e837f51afe71cde99d4bb4f18bbe09cb2aeece")) return;
            Class<?> events = Class.forName("net.irisshaders.iris.compat.dh.LodRendererEvents");
            // getDeclaredMethod can find a non-public method, and setAccessible lets it be
            // invoked.
            instance = events.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            solidFramebuffer = Class.forName("net.irisshaders.iris.compat.dh.DHCompatInternal").getMethod("getSolidFB");
            framebufferId = Class.forName("net.irisshaders.iris.gl.framebuffer.GlFramebuffer").getMethod("getId");
            Class<?> rendering = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
            state = rendering.getField("INSTANCE").get(null);
            view = rendering.getMethod("getGbufferModelView");
            pipelineManager = iris.getMethod("getPipelineManager");
            pipeline = Class.forName("net.irisshaders.iris.pipeline.PipelineManager").getMethod("getPipelineNullable");
            targets = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline").getDeclaredField("renderTargets");
            targets.setAccessible(true);
            nativeDepth = Class.forName("net.irisshaders.iris.targets.RenderTargets").getMethod("getDepthTexture");
            supported = true;
        } catch (ReflectiveOperationException | IOException | LinkageError e) {
            TrafficClient.LOG.debug("Helian vehicle integration unavailable", e);
        }
    }

    /**
     * HexFormat.of() produces lowercase hex, so the expected hash must be 64 lowercase characters
     * to match; the whole file is read into memory.
     */
    private static boolean matches(Path path, String hash) throws IOException {
        if (!Files.isRegularFile(path)) return false;
        try {
            return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))).equals(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    void draw(TrafficNetwork network, TrafficNetwork.Point camera, double seconds, double density,
              double boundary, double far, float night) {
        // If a different pack object is active, reload runs and also clears failed; an invoke
        // failure just disables drawing.
        if (currentPack != null) {
            try {
                Object active = ((Optional<?>) currentPack.invoke(null)).orElse(null);
                if (active != packIdentity) reload();
            } catch (ReflectiveOperationException ignored) {
                supported = false;
            }
        }
        // Skips at night values of 0.5 or more, during the shadow pass, once vehicles were already
        // submitted this frame, or when the matrices are unavailable.
        if (!supported || failed || night >= 0.5F
                || IrisDepth.shadowPass() || !drawn.isEmpty()
                || !IrisDepth.matrices(dhMatrix, mcMatrix)) return;
        LodDepth.Mode depthMode = DhDepthCompat.current();
        int target;
        int nativeTexture;
        Matrix4f viewTransform;
        try {
            Object active = instance.invoke(null);
            Object framebuffer = solidFramebuffer.invoke(active);
            // Returns before any GL state is saved, so nothing needs restoring yet.
            if (framebuffer == null) return;
            target = (int) framebufferId.invoke(framebuffer);
            Object currentPipeline = pipeline.invoke(pipelineManager.invoke(null));
            nativeTexture = (int) nativeDepth.invoke(targets.get(currentPipeline));
            // The copy keeps the view matrix fixed for both passes even if Iris later mutates its
            // own instance.
            viewTransform = new Matrix4f((Matrix4f) view.invoke(state));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return;
        }
        // Everything saved here is restored in finally, which also runs for the early returns
        // inside the try.
        int previousFbo = glGetInteger(GL_FRAMEBUFFER_BINDING);
        int program = glGetInteger(GL_CURRENT_PROGRAM);
        int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int buffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
        // Saves the 2D binding of units 0 to 3; the loop leaves unit 3 active, which finally puts
        // back.
        int[] textures = new int[4];
        for (int i = 0; i < textures.length; i++) {
            glActiveTexture(GL_TEXTURE0 + i);
            textures[i] = glGetInteger(GL_TEXTURE_BINDING_2D);
        }
        boolean depth = glIsEnabled(GL_DEPTH_TEST);
        boolean blend = glIsEnabled(GL_BLEND);
        boolean cull = glIsEnabled(GL_CULL_FACE);
        boolean mask = glGetBoolean(GL_DEPTH_WRITEMASK);
        int function = glGetInteger(GL_DEPTH_FUNC);
        try {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target);
            if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) return;
            if (!initialized) {
                vehicles.initialize();
                initialized = true;
            }
            // The pack's first three colour attachments are required; a zero name aborts the draw.
            int[] colors = new int[3];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i,
                        GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                if (colors[i] <= 0) return;
            }
            int dhTexture = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                    GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            // A private framebuffer, created once and reused, shares the same colour textures but
            // swaps in the native depth texture, so pass 0 can depth-test against native geometry.
            if (nativeFramebuffer == 0) nativeFramebuffer = glGenFramebuffers();
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, nativeFramebuffer);
            for (int i = 0; i < colors.length; i++) {
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, colors[i], 0);
            }
            glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, nativeTexture, 0);
            glDrawBuffers(new int[] {GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1, GL_COLOR_ATTACHMENT2});
            if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) return;
            glEnable(GL_DEPTH_TEST);
            glDepthMask(true);
            glDisable(GL_BLEND);
            glEnable(GL_CULL_FACE);
            // Pass 0 writes against the native depth buffer, pass 1 against the Distant Horizons depth buffer;
            // each pass samples the other depth texture for occlusion.
            for (int pass = 0; pass < 2; pass++) {
                boolean nativePass = pass == 0;
                // Pass 0 projects with the native matrix, pass 1 with the LOD matrix, so culling
                // below matches the depth buffer each pass writes.
                Matrix4f transform = nativePass ? mcMatrix : dhMatrix;
                vehicles.clear();
                Vector3f projected = new Vector3f();
                // Vehicles are gathered again each pass; drawn is a set, so positions accepted in
                // both passes are stored once.
                network.vehicles(seconds, camera, far, density, (x, y, z, fx, fz, slope, distance, strength, vehicle, warm) -> {
                    // Drops faint vehicles and those inside boundary measured by horizontal
                    // distance and height together: distance 300 with a height difference of 400
                    // gives 500, skipped when boundary is 512.
                    if (strength * VehicleRenderer.fade(far - distance, 0.0D, 24.0D) < 0.32F
                            || Math.hypot(distance, y - camera.y()) < boundary) return;
                    // Camera-relative floats keep precision that large world coordinates would
                    // lose in float.
                    float rx = (float) (x - camera.x());
                    float ry = (float) (y - camera.y());
                    float rz = (float) (z - camera.z());
                    transform.transformProject(projected.set(rx, ry, rz));
                    // Keeps points strictly inside the depth range, and allows x and y up to 1.2
                    // so bodies centred just off screen still draw their visible part: x 1.1 is
                    // kept, 1.3 rejected.
                    if (projected.z() <= -1.0F || projected.z() >= 1.0F
                            || Math.abs(projected.x()) > 1.2D || Math.abs(projected.y()) > 1.2D) return;
                    if (vehicles.addBody(vehicle, new VehicleRenderer.Placement(
                            rx, ry, rz, (float) fx, (float) fz, (float) slope, 1.0F), false)) {
                        drawn.add(new Location(x, y, z));
                    }
                });
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, nativePass ? nativeFramebuffer : target);
                // Reversed depth applies only to the LOD pass; the native pass always uses
                // GL_LEQUAL.
                glDepthFunc(!nativePass && depthMode.reversed() ? GL_GEQUAL : GL_LEQUAL);
                glActiveTexture(GL_TEXTURE0);
                // Unit 0 gets the other pass's depth texture, paired with the other projection
                // passed next as the occlusion matrix.
                glBindTexture(GL_TEXTURE_2D, nativePass ? dhTexture : nativeTexture);
                vehicles.drawHelian(transform.get(matrix), viewTransform.get(viewMatrix),
                        (nativePass ? dhMatrix : mcMatrix).get(occlusionMatrix), nativePass, depthMode);
            }
            if (!drawn.isEmpty() && !announced) {
                announced = true;
                TrafficClient.LOG.info("Distant vehicle bodies submitted to Helian terrain buffers");
            }
        } catch (IOException | RuntimeException e) {
            // Clearing drawn makes drew report nothing submitted, and failed stops later frames
            // until reload.
            drawn.clear();
            failed = true;
            TrafficClient.LOG.warn("Helian distant vehicles fell back to the composite renderer", e);
        } finally {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousFbo);
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, buffer);
            glUseProgram(program);
            glDepthFunc(function);
            glDepthMask(mask);
            restore(GL_DEPTH_TEST, depth);
            restore(GL_BLEND, blend);
            restore(GL_CULL_FACE, cull);
            for (int i = 0; i < textures.length; i++) {
                glActiveTexture(GL_TEXTURE0 + i);
                glBindTexture(GL_TEXTURE_2D, textures[i]);
            }
            // Restored after the loop because the loop changes the active unit.
            glActiveTexture(activeTexture);
        }
    }

    private static void restore(int cap, boolean enabled) {
        if (enabled) glEnable(cap);
        else glDisable(cap);
    }
}
