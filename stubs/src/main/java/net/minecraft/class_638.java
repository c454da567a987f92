// Stand-in for Minecraft 1.20.1's ClientWorld (intermediary net.minecraft.class_638): the client side of the shared block store.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    private final class_631 chunkManager = new class_631(this);
    public class_3218 server;

    public class_638(Store store) {
        super(store);
    }

    public class_631 method_2935() {
        return chunkManager;
    }

    @Override
    public List<class_1297> allEntities() {
        if (server == null) return entities;
        List<class_1297> all = new ArrayList<>(entities);
        for (class_1297 e : server.entities) {
            if (!(e instanceof class_3222)) all.add(e);
        }
        return all;
    }

    public void tick() {
        tickEntities();
    }
}
