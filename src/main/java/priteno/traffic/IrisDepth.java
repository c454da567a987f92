/*
 * Reads Iris's camera matrices and shadow-pass flag by reflection, resolving every handle once at
 * class initialization into an Access record. When Iris is absent or any lookup fails, ACCESS is
 * null and both queries return false.
 */
package priteno.traffic;

import java.lang.reflect.Method;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class IrisDepth {
    private static final String BASE = "net.irisshaders.iris.";
    /**
     * Resolved once during class initialization; a failed lookup is never retried.
     */
    private static final Access ACCESS = find();

    private record Access(
            Object api,
            Method shaderActive,
            Object rendering,
            Method projection,
            Method view,
            Method dhProjection,
            Method shadowPass,
            Method incompatible
    ) {}

    static boolean shadowPass() {
        if (ACCESS == null) return false;
        try {
            return Boolean.TRUE.equals(ACCESS.shadowPass.invoke(null));
        } catch (ReflectiveOperationException ignored) {
            // Invoke failures are treated as not being in a shadow pass.
            return false;
        }
    }

    /**
     * Returns true only with a shader pack in use, no incompatibility flag, and three finite
     * matrices; on false the result matrices are left untouched.
     */
    static boolean matrices(Matrix4f resultDh, Matrix4f resultMc) {
        if (ACCESS == null) return false;
        try {
            if (!Boolean.TRUE.equals(ACCESS.shaderActive.invoke(ACCESS.api))
                    || Boolean.TRUE.equals(ACCESS.incompatible.invoke(null))) return false;
            if (!(ACCESS.projection.invoke(ACCESS.rendering) instanceof Matrix4fc projection)
                    || !(ACCESS.view.invoke(ACCESS.rendering) instanceof Matrix4fc view)
                    || !(ACCESS.dhProjection.invoke(null) instanceof Matrix4f dhProjection)
                    || !dhProjection.isFinite() || !projection.isFinite() || !view.isFinite()) return false;
            // Produces projection times view, so a camera-relative point is transformed by view
            // first, then projection.
            resultDh.set(dhProjection).mul(view);
            resultMc.set(projection).mul(view);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static Access find() {
        if (!LoaderAccess.irisLoaded()) return null;
        try {
            Class<?> api = Class.forName(BASE + "api.v0.IrisApi");
            Class<?> state = Class.forName(BASE + "uniforms.CapturedRenderingState");
            Class<?> shadow = Class.forName(BASE + "shadows.ShadowRenderingState");
            Class<?> compat = Class.forName(BASE + "compat.dh.DHCompat");
            return new Access(
                    api.getMethod("getInstance").invoke(null),
                    api.getMethod("isShaderPackInUse"),
                    state.getField("INSTANCE").get(null),
                    state.getMethod("getGbufferProjection"),
                    state.getMethod("getGbufferModelView"),
                    compat.getMethod("getProjection"),
                    shadow.getMethod("areShadowsCurrentlyBeingRendered"),
                    compat.getMethod("lastPackIncompatible")
            );
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
