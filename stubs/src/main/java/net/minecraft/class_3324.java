// Stand-in for Minecraft 1.20.1's PlayerManager (intermediary net.minecraft.class_3324): the server's players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    public final List<class_3222> players = new ArrayList<>();

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }
}
