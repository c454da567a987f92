// Stand-in for Valkyrien Skies' ClientShip: a ship as the client draws it, with its render transform.
package org.valkyrienskies.core.api.ships;

import org.joml.Matrix4dc;

public interface ClientShip extends Ship {
    RenderTransform getRenderTransform();

    interface RenderTransform {
        Matrix4dc getShipToWorld();
    }
}
