// Stand-in for Voxy's Viewport: the matrices and camera position of the view being rendered.
package me.cortex.voxy.client.core.rendering;

import org.joml.Matrix4f;

public class Viewport {
    public final Matrix4f projection = new Matrix4f();
    public final Matrix4f modelView = new Matrix4f();
    public double cameraX;
    public double cameraY;
    public double cameraZ;
}
