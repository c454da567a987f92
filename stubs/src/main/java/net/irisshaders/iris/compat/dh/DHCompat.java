// Stand-in for Iris's DHCompat: the Distant Horizons projection Iris renders LODs with, and whether the pack supports it (the host's packs all do).
package net.irisshaders.iris.compat.dh;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class DHCompat {
    private static final Matrix4f PROJECTION = new Matrix4f();

    private DHCompat() {
    }

    public static Matrix4f getProjection() {
        return new Matrix4f(PROJECTION);
    }

    /**
     * Fixed false here; Iris reports true when the loaded pack lacks Distant Horizons support.
     */
    public static boolean lastPackIncompatible() {
        return false;
    }

    public static void setProjection(Matrix4fc projection) {
        PROJECTION.set(projection);
    }
}
