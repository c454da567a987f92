/*
 * Computes a world position and yaw for a player, correcting both for a ship the player may be
 * mounted on. The ship classes are looked up once by reflection into ACCESS. If any lookup fails,
 * ACCESS is null and every call returns the entity's own position and yaw. Otherwise the mount
 * position, which is in ship space, is carried into world space by the ship's render transform,
 * and the yaw is rotated through the same matrix. Any reflective or runtime failure during a call
 * also returns the plain entity pose.
 */
package priteno.traffic;

import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

final class VehicleWorldPose {
    record Pose(class_243 position, float yaw) {}

    /**
     * The handles form one chain: findMounted gives the mounted data, then getShip, then
     * renderTransform, then shipToWorld. mountPosition is read from the same mounted data.
     */
    private record Access(Method findMounted, Method getShip, Method mountPosition,
            Method renderTransform, Method shipToWorld) {}

    private static final Access ACCESS = load();

    /**
     * Returns null instead of throwing, so absent or mismatched classes turn the ship path off.
     * LinkageError covers classes that are found but fail to link.
     */
    private static Access load() {
        try {
            Class<?> utils = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            Method findMounted = utils.getMethod("getShipMountedToData", class_1297.class, Float.class);
            // The data type is taken from the method's return type, so the getters below resolve
            // against whatever class that method declares.
            Class<?> data = findMounted.getReturnType();
            Class<?> clientShip = Class.forName("org.valkyrienskies.core.api.ships.ClientShip");
            Method transform = clientShip.getMethod("getRenderTransform");
            return new Access(findMounted, data.getMethod("getShipMountedTo"),
                    data.getMethod("getMountPosInShip"), transform,
                    transform.getReturnType().getMethod("getShipToWorld"));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static Pose of(class_1297 player, float partialTicks) {
        float shipYaw = player.method_5705(partialTicks);
        // When ACCESS is null or method_5765 returns false, no reflection is attempted.
        if (ACCESS == null || !player.method_5765()) {
            return new Pose(player.method_30950(partialTicks), shipYaw);
        }
        try {
            Object mounted = ACCESS.findMounted.invoke(null, player, partialTicks);
            // A null result is raised as an exception so it shares the single fallback in the
            // catch below.
            if (mounted == null) throw new ReflectiveOperationException("missing mounted vehicle data");
            Object ship = ACCESS.getShip.invoke(mounted);
            Object transform = ACCESS.renderTransform.invoke(ship);
            Matrix4dc shipToWorld = (Matrix4dc) ACCESS.shipToWorld.invoke(transform);
            // Copied into a new vector, so the in-place transformPosition below leaves the
            // returned vector untouched.
            Vector3d world = new Vector3d((Vector3dc) ACCESS.mountPosition.invoke(mounted));
            shipToWorld.transformPosition(world);
            double radians = Math.toRadians(shipYaw);
            // Builds a horizontal forward vector from the yaw in degrees: 0 gives (0,0,1) and 90
            // gives (-1,0,0). It is rotated as a direction, so the ship's translation is ignored.
            Vector3d forward = shipToWorld.transformDirection(new Vector3d(
                    -Math.sin(radians), 0.0, Math.cos(radians)));
            // atan2(-x, z) inverts that construction, so an identity matrix returns the input yaw;
            // forward (-1,0,0) gives 90. If the rotated vector is nearly vertical, its horizontal
            // length falls below 1e-4, the angle would be unstable, and the unrotated yaw is kept.
            float yaw = Math.hypot(forward.x, forward.z) > 1.0e-4
                    ? (float) Math.toDegrees(Math.atan2(-forward.x, forward.z))
                    : shipYaw;
            return new Pose(new class_243(world.x, world.y, world.z), yaw);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return new Pose(player.method_30950(partialTicks), shipYaw);
        }
    }
}
