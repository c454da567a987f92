/*
 * Renders one frame of distant traffic into an off-screen framebuffer through an OpenGL 3.2 core
 * context and compares its pixels before and after. A one-route network is drawn by LampRenderer
 * with every vehicle beyond the detail range, then each vehicle's body centre is projected with
 * the same matrix to find where pixels must change. The test is skipped, not failed, without a
 * display, GLFW or a core context, and it puts back the shared TrafficClient.active and shuts GLFW
 * down on every path past glfwInit.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32C;

class FarRenderingGlTest {
    /**
     * The framebuffer size; its 2:1 ratio matches the projection's aspect of 2.
     */
    private static final int WIDTH = 160, HEIGHT = 80;

    @TempDir
    Path dir;

    @Test
    void lampRendererDrawsTheDistantVehiclesOfAOneRoadNetwork() throws IOException {
        // assumeTrue ends the test as skipped on machines without a display or GL.
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY");
        assumeTrue(GLFW.glfwInit(), "GLFW cannot start");
        TrafficClient previous = TrafficClient.active;
        long window = 0;
        try {
            GLFW.glfwDefaultWindowHints();
            // The 64 x 64 window stays hidden and only supplies the context; drawing goes to the
            // framebuffer built below.
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            window = GLFW.glfwCreateWindow(64, 64, "traffic test", 0, 0);
            assumeTrue(window != 0, "no GL 3.2 core context");
            GLFW.glfwMakeContextCurrent(window);
            // Loads the GL entry points for the current context; GL calls need this before they
            // work.
            GL.createCapabilities();

            // Textures are looked up through the client; distant bodies ask the active client's
            // Helian renderer whether it drew them.
            new class_310(dir);
            // Shared static state, so it is replaced for the test and put back in the finally
            // block.
            TrafficClient.active = new TrafficClient();
            // A single straight route of 400 blocks along x at y 64.
            Path file = Files.writeString(dir.resolve("W.json"), "{\"format\":\"priteno-traffic\",\"version\":1,\"world\":\"W\","
                + "\"dimension\":\"minecraft:overworld\",\"routes\":[{\"id\":\"main\",\"width\":7,\"speed_kmh\":40,"
                + "\"vehicles_per_km\":60,\"points\":[[0.5,64,0.5],[400.5,64,0.5]]}]}");
            TrafficNetwork network = TrafficNetwork.read(file, "W");

            // The camera stands 60 blocks off the road's middle and 16 up, looking across at it.
            var camera = new TrafficNetwork.Point(200.5, 80, -60.5);
            // 70-degree vertical field of view, aspect 2, near 0.05, far 1000, looking along +z
            // and slightly down from the origin, because positions are made camera-relative below.
            Matrix4f matrix = new Matrix4f().perspective((float) Math.toRadians(70), 2, .05F, 1000).lookAt(0, 0, 0, 0, -.25F, 1, 0, 1, 0);
            int fbo = framebuffer();
            byte[] before = pixels(fbo);
            // stderr is captured during the draw so messages the renderer prints can be checked,
            // and the original stream comes back even if draw throws.
            PrintStream err = System.err;
            var log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            try {
                // Dusk (night 0.2), lamps on, detail only within 40 blocks: every vehicle is distant.
                new LampRenderer().draw(network, null, new class_276(fbo, WIDTH, HEIGHT), matrix, 30, camera,
                    .2F, 1, 1, 40, 400, (x, y, z) -> 1, new WorldVehicleRenderer());
            } finally {
                System.setErr(err);
            }
            String logged = log.toString(StandardCharsets.UTF_8);
            assertFalse(logged.toLowerCase().contains("could not"), logged);
            // Any GL error raised during the draw fails the test.
            assertEquals(GL32C.GL_NO_ERROR, GL32C.glGetError());
            byte[] after = pixels(fbo);

            // Where the same vehicles' body centres land on screen.
            List<float[]> spots = new ArrayList<>();
            // Same time, camera and 400-block range as the draw, so this visits the vehicles that
            // were drawn.
            network.vehicles(30, camera, 400, 1, (x, y, z, fx, fz, slope, distance, alpha, vehicle, warm) -> {
                // The body centre is taken 0.75 above the reported position and made relative to
                // the camera, as the matrix expects.
                var clip = matrix.transform(new Vector4f((float) (x - camera.x()), (float) (y + .75 - camera.y()), (float) (z - camera.z()), 1));
                // Kept only if in front of the camera and inside the clip volume; NDC -1..1 maps
                // to 0..WIDTH and 0..HEIGHT, with y up like the rows glReadPixels returns.
                if (clip.w > 0 && Math.abs(clip.x) < clip.w && Math.abs(clip.y) < clip.w)
                    spots.add(new float[] {(clip.x / clip.w + 1) * WIDTH / 2, (clip.y / clip.w + 1) * HEIGHT / 2});
            });
            assertTrue(spots.size() >= 10, "vehicles in view: " + spots.size());
            // Each vehicle changed the pixels at its centre, and nothing changed away from them.
            for (float[] spot : spots) assertTrue(nearest(before, after, spot[0], spot[1]) <= 1.5, "nothing drawn at " + spot[0] + ", " + spot[1]);
            for (int i = 0; i < WIDTH * HEIGHT; i++) {
                if (!changed(before, after, i)) continue;
                // Pixel i lies in row i / WIDTH and column i % WIDTH; adding 0.5 gives its centre.
                double x = i % WIDTH + .5, y = i / WIDTH + .5;
                assertTrue(spots.stream().anyMatch(s -> Math.hypot(s[0] - x, s[1] - y) < 12), "drawn away from the vehicles at " + x + ", " + y);
            }
        } finally {
            TrafficClient.active = previous;
            if (window != 0) GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    /**
     * Compares red, green and blue of one pixel and ignores alpha.
     */
    private static boolean changed(byte[] before, byte[] after, int pixel) {
        return before[pixel * 4] != after[pixel * 4] || before[pixel * 4 + 1] != after[pixel * 4 + 1] || before[pixel * 4 + 2] != after[pixel * 4 + 2];
    }

    /** Distance from (x, y) to the centre of the nearest changed pixel. */
    private static double nearest(byte[] before, byte[] after, float x, float y) {
        double best = Double.POSITIVE_INFINITY;
        // Scans every pixel; the result stays infinite if nothing changed, which fails the
        // 1.5-pixel check.
        for (int i = 0; i < WIDTH * HEIGHT; i++) if (changed(before, after, i)) best = Math.min(best, Math.hypot(i % WIDTH + .5 - x, i / WIDTH + .5 - y));
        return best;
    }

    /** A colour and depth framebuffer of WIDTH x HEIGHT, cleared to black. */
    private static int framebuffer() {
        int fbo = GL32C.glGenFramebuffers();
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, fbo);
        int colour = GL32C.glGenTextures();
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, colour);
        // Null data only allocates the RGBA8 storage.
        GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA8, WIDTH, HEIGHT, 0, GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER, GL32C.GL_COLOR_ATTACHMENT0, GL32C.GL_TEXTURE_2D, colour, 0);
        int depth = GL32C.glGenRenderbuffers();
        GL32C.glBindRenderbuffer(GL32C.GL_RENDERBUFFER, depth);
        // A 24-bit depth buffer, so depth testing during the draw has a target.
        GL32C.glRenderbufferStorage(GL32C.GL_RENDERBUFFER, GL32C.GL_DEPTH_COMPONENT24, WIDTH, HEIGHT);
        GL32C.glFramebufferRenderbuffer(GL32C.GL_FRAMEBUFFER, GL32C.GL_DEPTH_ATTACHMENT, GL32C.GL_RENDERBUFFER, depth);
        GL32C.glClearColor(0, 0, 0, 1);
        GL32C.glClear(GL32C.GL_COLOR_BUFFER_BIT | GL32C.GL_DEPTH_BUFFER_BIT);
        // Leaves the default framebuffer bound.
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, 0);
        return fbo;
    }

    private static byte[] pixels(int fbo) {
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, fbo);
        ByteBuffer buffer = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        // Rows come back bottom-up, the same orientation as the projected y of the spots.
        GL32C.glReadPixels(0, 0, WIDTH, HEIGHT, GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, buffer);
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, 0);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
