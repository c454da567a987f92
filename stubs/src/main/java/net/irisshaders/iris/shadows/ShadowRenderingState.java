// Stand-in for Iris's ShadowRenderingState: whether the shadow pass is being rendered.
package net.irisshaders.iris.shadows;

public final class ShadowRenderingState {
    private static volatile boolean rendering;

    private ShadowRenderingState() {
    }

    public static boolean areShadowsCurrentlyBeingRendered() {
        return rendering;
    }

    public static void setRendering(boolean shadows) {
        rendering = shadows;
    }
}
