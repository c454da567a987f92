// Host side of the Voxy stand-in: runs its render pipeline on each frame's viewport, and sets its render distance.
package standin.mods;

import java.util.Locale;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.AbstractRenderPipeline;
import me.cortex.voxy.client.core.rendering.Viewport;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.joml.Matrix4f;

final class Voxy {
    private static AbstractRenderPipeline pipeline;
    private static LodGround ground;
    private static String reported;

    private Voxy() {
    }

    static double blocks() {
        return VoxyConfig.CONFIG.sectionRenderDistance * 32.0;
    }

    static String state() {
        return "section render distance " + VoxyConfig.CONFIG.sectionRenderDistance
                + (ground == null ? "" : ", pipeline framebuffer " + ground.framebuffer + " with depth texture " + ground.depth);
    }

    /** Voxy's LOD pass of a frame: the pipeline renders the LOD ground for this frame's viewport. */
    static void render(class_310 client, Matrix4f view, class_243 eye, int targetFramebuffer) {
        if (pipeline == null) {
            ground = new LodGround(client.width, client.height);
            pipeline = new AbstractRenderPipeline(new AbstractRenderPipeline.Framebuffer(ground.framebuffer, ground.depth)) {
                @Override
                protected void renderTerrain(Viewport viewport, int target, int width, int height) {
                    ground.draw(viewport.projection, viewport.modelView, viewport.cameraY, blocks());
                }
            };
        }
        Viewport viewport = new Viewport();
        viewport.projection.set(LodGround.projection(client.width, client.height, blocks()));
        viewport.modelView.set(view);
        viewport.cameraX = eye.field_1352;
        viewport.cameraY = eye.field_1351;
        viewport.cameraZ = eye.field_1350;
        pipeline.runPipeline(viewport, targetFramebuffer, client.width, client.height);
        String now = String.format(Locale.ROOT, "pipeline framebuffer %d, depth texture %d: ground drawn to %.0f blocks covers %d px",
                ground.framebuffer, ground.depth, blocks(), ground.covered());
        if (!now.equals(reported)) System.out.println("[voxy] " + now);
        reported = now;
    }

    static void command(String[] a) {
        if (a.length >= 3 && a[1].equals("distance")) VoxyConfig.CONFIG.sectionRenderDistance = Math.max(1, Integer.parseInt(a[2]));
        else if (a.length > 1) throw new IllegalArgumentException("voxy [distance SECTIONS]");
        System.out.println("[voxy] " + state());
    }
}
