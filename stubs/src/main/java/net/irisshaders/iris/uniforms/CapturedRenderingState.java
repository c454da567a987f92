// Stand-in for Iris's CapturedRenderingState: the gbuffer matrices of the frame being rendered.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f modelView = new Matrix4f();

    private CapturedRenderingState() {
    }

    public Matrix4fc getGbufferProjection() {
        return projection;
    }

    public Matrix4fc getGbufferModelView() {
        return modelView;
    }

    public void capture(Matrix4fc projection, Matrix4fc modelView) {
        this.projection.set(projection);
        this.modelView.set(modelView);
    }
}
