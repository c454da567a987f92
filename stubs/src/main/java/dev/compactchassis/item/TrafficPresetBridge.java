// Stand-in for the Compact Chassis mod's TrafficPresetBridge: spawns a plain vehicle entity from a traffic preset and mounts the driver.
package dev.compactchassis.item;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class TrafficPresetBridge {
    private static final class_1299<class_1297> VEHICLE = class_1299.plain("compactchassis:vehicle", 1.9, 1.5);
    private static final AtomicLong ROOTS = new AtomicLong();
    private static final Map<Long, class_1297> SPAWNED = new ConcurrentHashMap<>();

    private TrafficPresetBridge() {
    }

    public static long[] spawn(Object serverPlayer, String preset, double x, double y, double z, double fx, double fz, double slope) {
        if (preset == null || !preset.matches("[a-z0-9_]{1,64}")) throw new IllegalArgumentException("Unknown vehicle preset: " + preset);
        if (!(serverPlayer instanceof class_3222 player) || player.method_37908() == null) return null;
        class_1937 world = player.method_37908();
        class_1297 vehicle = VEHICLE.method_5883(world);
        float yaw = (float) Math.toDegrees(Math.atan2(-fx, fz));
        vehicle.teleport(x, y, z, yaw, (float) -Math.toDegrees(Math.atan(slope)));
        vehicle.method_5665(class_2561.method_43470(preset));
        world.method_8649(vehicle);
        long root = ROOTS.incrementAndGet();
        SPAWNED.put(root, vehicle);
        System.out.println(String.format(Locale.ROOT, "[compactchassis] vehicle %d from preset %s at %.2f %.2f %.2f heading %.2f %.2f slope %.2f",
                root, preset, x, y, z, fx, fz, slope));
        player.startRiding(vehicle);
        return new long[] {root};
    }

    public static boolean visible(Object clientWorld, long[] roots) {
        if (!(clientWorld instanceof class_1937 world) || roots == null || roots.length == 0) return false;
        for (long root : roots) {
            class_1297 vehicle = SPAWNED.get(root);
            if (vehicle == null || vehicle.removed || !world.allEntities().contains(vehicle)) return false;
        }
        return true;
    }
}
