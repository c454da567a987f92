// Stand-in for Valkyrien Skies' VSGameUtilsKt: a world's ship object world, its dimension id, and what ship an entity is mounted to.
package org.valkyrienskies.mod.common;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.world.ShipWorld;

public final class VSGameUtilsKt {
    private VSGameUtilsKt() {
    }

    public static ShipWorld getShipObjectWorld(class_638 world) {
        return new ShipWorld(world);
    }

    public static ShipWorld getShipObjectWorld(class_3218 world) {
        return new ShipWorld(world);
    }

    public static String getDimensionId(class_1937 world) {
        return world.method_27983().method_29177().toString();
    }

    public static ShipMountedToData getShipMountedToData(class_1297 entity, Float partialTicks) {
        class_1297 vehicle = entity.vehicle();
        if (vehicle == null || entity.method_37908() == null) return null;
        float delta = partialTicks == null ? 1.0F : partialTicks;
        var seat = vehicle.method_30950(delta);
        for (ClientShip ship : new ShipWorld(entity.method_37908()).getAllShips()) {
            if (ship.getShipAABB().contains(seat.field_1352, seat.field_1351, seat.field_1350)) {
                return new ShipMountedToData(ship, new Vector3d(seat.field_1352, seat.field_1351, seat.field_1350));
            }
        }
        return null;
    }
}
