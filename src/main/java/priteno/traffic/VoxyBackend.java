/*
 * Reads Voxy's LOD depth texture id and view matrices by reflection and packs them into a LodDepth
 * for depth-testing distant traffic. It also reports Voxy's render distance in blocks. Handles are
 * cached in static fields keyed by the pipeline's runtime class and rebuilt when that class
 * changes; the range config is resolved through the pipeline's class loader at the same moment.
 * Any reflective or runtime failure in capture sets failed, after which capture always returns
 * null.
 */
package priteno.traffic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class VoxyBackend {
    /**
     * Only capture assigns this, so range() returns vanillaRange until a capture has resolved the
     * handles.
     */
    private static Range range;
    private static Access access;
    private static Class<?> pipelineClass;
    /**
     * Once set, capture never tries again; nothing in this class clears it.
     */
    private static boolean failed;
    private static boolean announced;

    private record Access(Field framebuffer, Method getDepth, Field depthId,
                          Field projection, Field modelView, Field x, Field y, Field z) {}

    private record Range(Field config, Field distance) {}

    static LodDepth capture(Object pipeline, Object viewport, class_243 camera) {
        if (failed) return null;
        try {
            // Cached fields are bound to concrete classes, so a different pipeline class forces
            // re-resolution.
            if (access == null || pipelineClass != pipeline.getClass()) {
                pipelineClass = pipeline.getClass();
                Field framebuffer = framebuffer(pipelineClass);
                Class<?> vp = viewport.getClass();
                Method getDepth = framebuffer.getType().getMethod("getDepthTex");
                access = new Access(framebuffer, getDepth,
                        getDepth.getReturnType().getField("id"),
                        vp.getField("projection"), vp.getField("modelView"),
                        vp.getField("cameraX"), vp.getField("cameraY"),
                        vp.getField("cameraZ"));
                // A null range only disables the distance extension in range(); depth capture
                // still works.
                range = findRange(pipelineClass.getClassLoader());
            }
            // If the viewport's camera is more than 0.01 from the given camera on any axis, its
            // matrices would not match this view. No depth is returned for this call, and failed
            // is not set.
            if (Math.abs(access.x.getDouble(viewport) - camera.field_1352) > 0.01
                    || Math.abs(access.y.getDouble(viewport) - camera.field_1351) > 0.01
                    || Math.abs(access.z.getDouble(viewport) - camera.field_1350) > 0.01) {
                return null;
            }
            Object texture = access.getDepth.invoke(access.framebuffer.get(pipeline));
            if (texture == null) return null;
            int depthId = access.depthId.getInt(texture);
            Matrix4fc projection = (Matrix4fc) access.projection.get(viewport);
            Matrix4fc modelView = (Matrix4fc) access.modelView.get(viewport);
            // A non-positive texture id or a missing or non-finite matrix is treated as not ready,
            // not as a failure.
            if (depthId <= 0 || projection == null || modelView == null
                    || !projection.isFinite() || !modelView.isFinite()) return null;
            if (!announced) {
                announced = true;
                TrafficClient.LOG.info("Voxy depth received for Distant Traffic");
            }
            // Produces projection × modelView as a single matrix. The copy keeps mul from
            // modifying the viewport's own projection.
            return new LodDepth(depthId, new Matrix4f(projection).mul(modelView),
                    null, LodDepth.Mode.FORWARD, false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            TrafficClient.LOG.warn("Voxy depth could not be read; Distant Traffic is using vanilla depth", e);
            return null;
        }
    }

    /**
     * Walks up the superclasses because getDeclaredField does not see inherited fields.
     * setAccessible allows reading fb when it is not public.
     */
    private static Field framebuffer(Class<?> type) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField("fb");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + ".fb");
    }

    private static Range findRange(ClassLoader loader) {
        try {
            // Passing false loads the class without running its static initializer.
            Class<?> type = Class.forName("me.cortex.voxy.client.config.VoxyConfig", false, loader);
            return new Range(type.getField("CONFIG"), type.getField("sectionRenderDistance"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Extends the range only when a LOD depth was captured. The config value times 32 is capped at
     * 3500 and never returned below vanillaRange. For example, 64 gives 2048, 200 gives 6400
     * capped to 3500, and with vanillaRange 4000 the result is 4000.
     */
    static double range(double vanillaRange, LodDepth lod) {
        if (lod == null || range == null) return vanillaRange;
        try {
            // CONFIG is read as a static field, hence get(null).
            Object sections = range.distance.get(range.config.get(null));
            if (!(sections instanceof Number n) || !Double.isFinite(n.doubleValue())) {
                return vanillaRange;
            }
            return Math.max(vanillaRange, Math.min(3500.0, n.doubleValue() * 32.0));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return vanillaRange;
        }
    }
}
