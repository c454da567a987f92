// Host side of the Valkyrien Skies stand-in: ships placed by the `ship` command, each a box in the shipyard moved into the world.
package standin.mods;

import java.util.Locale;

import net.minecraft.class_1937;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.world.ShipWorld;

final class Ships {
    private static final int SHIPYARD = 20_000_000;
    private static final int HEIGHT = 3;
    private static long next;

    private Ships() {
    }

    private record Placed(long getId, IntBox getShipAABB, Matrix4dc getShipToWorld, WorldBox getWorldAABB, String getChunkClaimDimension)
            implements ClientShip {
        @Override
        public RenderTransform getRenderTransform() {
            return () -> getShipToWorld;
        }
    }

    /** `ship X Y Z LENGTH WIDTH [YAW]`: a LENGTH (along x) by WIDTH (along z) by 3 ship, bottom centre at X Y Z, turned YAW degrees. */
    static void command(class_1937 world, String[] a) {
        if (a.length < 6) throw new IllegalArgumentException("ship X Y Z LENGTH WIDTH [YAW]");
        double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
        int length = Integer.parseInt(a[4]), width = Integer.parseInt(a[5]);
        double yaw = a.length > 6 ? Double.parseDouble(a[6]) : 0.0;
        if (length < 1 || width < 1 || length > 512 || width > 512) throw new IllegalArgumentException("ship sizes are 1 to 512 blocks");
        long id = ++next;
        int baseX = SHIPYARD + (int) id * 1024, baseZ = SHIPYARD;
        ClientShip.IntBox box = new ClientShip.IntBox(baseX, 0, baseZ, baseX + length, HEIGHT, baseZ + width);
        Matrix4d toWorld = new Matrix4d().translation(x, y, z).rotateY(Math.toRadians(yaw))
                .translate(-(baseX + length * 0.5), 0, -(baseZ + width * 0.5));
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            Vector3d p = toWorld.transformPosition(new Vector3d((corner & 1) == 0 ? box.minX() : box.maxX(),
                    (corner & 2) == 0 ? box.minY() : box.maxY(), (corner & 4) == 0 ? box.minZ() : box.maxZ()));
            min[0] = Math.min(min[0], p.x); min[1] = Math.min(min[1], p.y); min[2] = Math.min(min[2], p.z);
            max[0] = Math.max(max[0], p.x); max[1] = Math.max(max[1], p.y); max[2] = Math.max(max[2], p.z);
        }
        ClientShip.WorldBox worldBox = new ClientShip.WorldBox(min[0], min[1], min[2], max[0], max[1], max[2]);
        String dimension = world.method_27983().method_29177().toString();
        new ShipWorld(world).add(new Placed(id, box, toWorld, worldBox, dimension));
        System.out.println(String.format(Locale.ROOT, "[ship] %d placed in %s: %dx%dx%d blocks, world box %.2f %.2f %.2f to %.2f %.2f %.2f",
                id, dimension, length, HEIGHT, width, min[0], min[1], min[2], max[0], max[1], max[2]));
    }
}
