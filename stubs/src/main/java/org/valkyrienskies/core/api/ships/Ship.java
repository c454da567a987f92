// Stand-in for Valkyrien Skies' Ship: its box in ship space, its ship-to-world transform, its world box and dimension.
package org.valkyrienskies.core.api.ships;

import org.joml.Matrix4dc;

public interface Ship {
    long getId();

    IntBox getShipAABB();

    Matrix4dc getShipToWorld();

    WorldBox getWorldAABB();

    String getChunkClaimDimension();

    record IntBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public boolean contains(double x, double y, double z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    record WorldBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
