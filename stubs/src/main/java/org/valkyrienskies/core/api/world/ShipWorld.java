// Stand-in for Valkyrien Skies' ship object world: the ships of one world, all of them or those in loaded chunks.
package org.valkyrienskies.core.api.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1937;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.Ship;

public final class ShipWorld {
    private static final Map<class_1937.Store, List<ClientShip>> SHIPS = Collections.synchronizedMap(new WeakHashMap<>());

    private final class_1937 world;

    public ShipWorld(class_1937 world) {
        this.world = world;
    }

    private List<ClientShip> ships() {
        return SHIPS.computeIfAbsent(world.store, ignored -> new CopyOnWriteArrayList<>());
    }

    public List<ClientShip> getAllShips() {
        return List.copyOf(ships());
    }

    public List<ClientShip> getLoadedShips() {
        List<ClientShip> loaded = new ArrayList<>();
        for (ClientShip ship : ships()) {
            Ship.WorldBox box = ship.getWorldAABB();
            int cx = (int) Math.floor((box.minX() + box.maxX()) * 0.5) >> 4, cz = (int) Math.floor((box.minZ() + box.maxZ()) * 0.5) >> 4;
            if (world.isChunkLoaded(cx, cz)) loaded.add(ship);
        }
        return loaded;
    }

    public void add(ClientShip ship) {
        ships().add(ship);
    }
}
