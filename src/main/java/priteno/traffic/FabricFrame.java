/*
 * Supplies TrafficClient.beginWorldFrame with a view matrix read from the world-render context's
 * matrix stack.
 */
package priteno.traffic;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

import org.joml.Matrix4f;

final class FabricFrame {
    static Matrix4f viewMatrix(WorldRenderContext context) {
        return context.matrixStack().method_23760().method_23761();
    }
}
