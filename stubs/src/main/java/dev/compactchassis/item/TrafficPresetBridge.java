// Stand-in for the Compact Chassis mod's TrafficPresetBridge: answers only when the host runs with `--mods compactchassis`.
package dev.compactchassis.item;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;

public final class TrafficPresetBridge {
    private static final AtomicLong ROOTS = new AtomicLong();

    private TrafficPresetBridge() {
    }

    public static long[] spawn(Object serverPlayer, String preset, double x, double y, double z, double fx, double fz, double slope) {
        if (!FabricLoader.getInstance().isModLoaded("compactchassis")) return null;
        long root = ROOTS.incrementAndGet();
        System.out.println(String.format(Locale.ROOT, "[compactchassis] vehicle %d from preset %s at %.2f %.2f %.2f heading %.2f %.2f slope %.2f",
                root, preset, x, y, z, fx, fz, slope));
        return new long[] {root};
    }

    public static boolean visible(Object clientWorld, long[] roots) {
        return FabricLoader.getInstance().isModLoaded("compactchassis") && roots != null && roots.length > 0;
    }
}
