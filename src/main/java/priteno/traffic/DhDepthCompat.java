/*
 * Reads Distant Horizons depth settings and the LOD depth texture id through reflection, so the
 * same code runs against render proxies that lack some getters. The four Method lookups run once
 * at class load and stay null when a getter is absent. invoke turns a null method or any thrown
 * failure into null, which current reads as forward-Z minus-one-to-one and depthTextureId reads as
 * zero.
 */
package priteno.traffic;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.lang.reflect.Method;

final class DhDepthCompat {
    record Mode(boolean reversed, boolean zeroToOne) {
        /**
         * Maps device depth to window depth as depth * scale + bias. For minus-one-to-one, -1 maps
         * to 0 and 1 maps to 1, while zero-to-one passes through unchanged.
         */
        float scale() {
            return zeroToOne ? 1.0F : 0.5F;
        }

        float bias() {
            return zeroToOne ? 0.0F : 0.5F;
        }

        String description() {
            return (reversed ? "reverse-Z" : "forward-Z") + ", "
                    + (zeroToOne ? "zero-to-one" : "minus-one-to-one");
        }
    }

    private static final Method DIRECTION = method("getDepthDirection");
    private static final Method RANGE = method("getDepthRange");
    private static final Method DEPTH_TEXTURE = method("getDhDepthTextureGlId");
    private static final Method LEGACY_DEPTH_TEXTURE = method("getDhDepthTextureId");
    /**
     * Last mode reported, so the log line appears only when the mode changes rather than on every
     * frame.
     */
    private static LodDepth.Mode lastLogged;

    private DhDepthCompat() {
    }

    static LodDepth.Mode current() {
        Object proxy = DhApi.Delayed.renderProxy;
        if (proxy == null) {
            return LodDepth.Mode.FORWARD;
        }
        boolean reversed = hasName(invoke(DIRECTION, proxy), "REVERSE_Z");
        boolean zeroToOne = hasName(invoke(RANGE, proxy), "ZERO_TO_POS_ONE");
        LodDepth.Mode mode = new LodDepth.Mode(reversed, zeroToOne);
        if (!mode.equals(lastLogged)) {
            lastLogged = mode;
            TrafficClient.LOG.info("Distant Horizons depth mode: {}", mode.description());
        }
        return mode;
    }

    static int depthTextureId() {
        Object proxy = DhApi.Delayed.renderProxy;
        if (proxy == null) {
            return 0;
        }
        // The newer getter is used when present; otherwise the legacy name is tried.
        Object result = invoke(DEPTH_TEXTURE != null ? DEPTH_TEXTURE : LEGACY_DEPTH_TEXTURE, proxy);
        return result instanceof DhApiResult<?> answer && answer.success && answer.payload instanceof Integer id
                ? Math.max(0, id) : 0;
    }

    private static Method method(String name) {
        try {
            return IDhApiRenderProxy.class.getMethod(name);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }

    private static Object invoke(Method method, Object proxy) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(proxy);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean hasName(Object value, String name) {
        // Matching on the constant name avoids linking against the enum types themselves.
        return value instanceof Enum<?> constant && name.equals(constant.name());
    }
}
