// Stand-in for Minecraft 1.20.1's Frustum (intermediary net.minecraft.class_4604): only what the mod calls.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection planes;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Minecraft's Frustum takes view and projection separately and gets the camera position later.
     */
    public class_4604(Matrix4f projectionView, double cameraX, double cameraY, double cameraZ) {
        this.planes = new FrustumIntersection(projectionView);
        this.x = cameraX;
        this.y = cameraY;
        this.z = cameraZ;
    }

    public boolean method_23093(class_238 box) {
        return planes.testAab((float) (box.field_1323 - x), (float) (box.field_1322 - y), (float) (box.field_1321 - z),
                (float) (box.field_1320 - x), (float) (box.field_1325 - y), (float) (box.field_1324 - z));
    }
}
