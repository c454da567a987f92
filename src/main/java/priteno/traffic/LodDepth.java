/*
 * Holds a depth texture, two projection matrices and a depth-range mode. matrices() copies a LOD
 * and a game matrix into float arrays, taking them from IrisDepth when irisDh is set and that call
 * returns true, otherwise from the stored matrices.
 */
package priteno.traffic;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

record LodDepth(int texture, Matrix4fc lodMatrix, Matrix4fc gameMatrix, Mode mode, boolean irisDh) {
    record Mode(boolean reversed, boolean zeroToOne) {
        static final Mode FORWARD = new Mode(false, false);

        float scale() {
            return zeroToOne ? 1F : 0.5F;
        }

        float bias() {
            return zeroToOne ? 0F : 0.5F;
        }

        String description() {
            return (reversed ? "reverse-Z" : "forward-Z") + ", " + (zeroToOne ? "zero-to-one" : "minus-one-to-one");
        }
    }

    void matrices(Matrix4f irisLod, Matrix4f irisGame, Matrix4fc fallback, float[] lod, float[] game) {
        if (irisDh && IrisDepth.matrices(irisLod, irisGame)) {
            irisLod.get(lod);
            irisGame.get(game);
        } else {
            // A null gameMatrix falls back to the caller's matrix, but lodMatrix has no such
            // fallback.
            lodMatrix.get(lod);
            (gameMatrix == null ? fallback : gameMatrix).get(game);
        }
    }
}
