// Stand-in for Voxy's AbstractRenderPipeline: renders the LOD terrain into its framebuffer (the Voxy mixin's target).
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.core.rendering.Viewport;

public abstract class AbstractRenderPipeline {
    protected final Framebuffer fb;

    protected AbstractRenderPipeline(Framebuffer fb) {
        this.fb = fb;
    }

    /**
     * Here runPipeline only forwards to renderTerrain; Voxy's own pipeline runs further work
     * around the terrain pass.
     */
    public void runPipeline(Viewport viewport, int targetFramebuffer, int width, int height) {
        renderTerrain(viewport, targetFramebuffer, width, height);
    }

    protected abstract void renderTerrain(Viewport viewport, int targetFramebuffer, int width, int height);

    public static final class Framebuffer {
        public final int id;
        private final Texture depth;

        public Framebuffer(int id, int depthTexture) {
            this.id = id;
            this.depth = new Texture(depthTexture);
        }

        public Texture getDepthTex() {
            return depth;
        }
    }

    public static final class Texture {
        public final int id;

        public Texture(int id) {
            this.id = id;
        }
    }
}
