// Stand-in for Fabric API's ResourceManagerHelper: keeps reload listeners per resource type for the host to fire.
package net.fabricmc.fabric.api.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new ConcurrentHashMap<>();

    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    /**
     * A listener whose id is already used is added again; Fabric API warns and skips it.
     */
    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    public List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
