// Stand-in for Valkyrien Skies' mounted-to-ship data: the ship an entity is mounted to and the mount position in ship space.
package org.valkyrienskies.mod.common;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.ClientShip;

public final class ShipMountedToData {
    private final ClientShip ship;
    private final Vector3dc mountPosition;

    public ShipMountedToData(ClientShip ship, Vector3dc mountPosition) {
        this.ship = ship;
        this.mountPosition = mountPosition;
    }

    public ClientShip getShipMountedTo() {
        return ship;
    }

    public Vector3dc getMountPosInShip() {
        return mountPosition;
    }
}
