// Stand-in for Distant Horizons' DhApiMat4f: a 4x4 matrix handed out as row-major values.
package com.seibel.distanthorizons.api.objects.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class DhApiMat4f {
    private final float[] rowMajor = new float[16];

    public DhApiMat4f(Matrix4fc matrix) {
        matrix.transpose(new Matrix4f()).get(rowMajor);
    }

    public float[] getValuesAsArray() {
        return rowMajor.clone();
    }
}
