/*
 * Calls an optional vehicle bridge class through reflection, so this code runs whether or not that
 * class is on the classpath. load looks up its two static methods once at class initialization;
 * available reports whether that worked, and spawn and visible rely on BRIDGE being non-null.
 */
package priteno.traffic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_3222;
import net.minecraft.class_638;

final class ChassisTraffic {
    private record Bridge(Method spawn, Method visible) {
    }

    /**
     * Resolved once at class initialization; null means the bridge is absent or could not be
     * linked.
     */
    private static final Bridge BRIDGE = load();

    private static Bridge load() {
        try {
            Class<?> type = Class.forName("dev.compactchassis.item.TrafficPresetBridge");
            return new Bridge(type.getMethod("spawn", Object.class, String.class, double.class, double.class, double.class,
                                             double.class, double.class, double.class),
                type.getMethod("visible", Object.class, long[].class));
        } catch (ClassNotFoundException missing) {
            // A missing class is an expected case and is not logged, unlike other lookup failures.
            return null;
        } catch (ReflectiveOperationException | LinkageError error) {
            TrafficClient.LOG.warn("Compact Chassis traffic bridge unavailable", error);
            return null;
        }
    }

    static boolean available() {
        return BRIDGE != null;
    }

    /**
     * Returns the bridge's long[] result. An IllegalArgumentException thrown by the bridge is
     * rethrown unchanged, so callers can tell a rejected placement from other failures, which
     * arrive wrapped in IllegalStateException.
     */
    static long[] spawn(class_3222 driver, String model, double x, double y, double z, double fx, double fz,
                        double slope) {
        try {
            return (long[]) BRIDGE.spawn.invoke(null, driver, model, x, y, z, fx, fz, slope);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof IllegalArgumentException rejected) throw rejected;
            throw new IllegalStateException("Vehicle preset placement failed", error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not call Compact Chassis", error);
        }
    }

    /**
     * Any reflection failure, including an exception thrown inside the bridge, yields false
     * instead of propagating.
     */
    static boolean visible(class_638 world, long[] roots) {
        try {
            return (Boolean) BRIDGE.visible.invoke(null, world, roots);
        } catch (ReflectiveOperationException error) {
            return false;
        }
    }
}
