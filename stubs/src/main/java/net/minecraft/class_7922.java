// Stand-in for Minecraft 1.20.1's DefaultedRegistry (intermediary net.minecraft.class_7922): ids <-> values, with a
// default value for unknown ids.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_7922<T> implements Iterable<T> {
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final Runnable bootstrap;

    class_7922(class_2960 defaultId, Runnable bootstrap) {
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    // Makes sure the values registered in static initialisers (e.g. Blocks) are there; cheap once done.
    private void bootstrap() {
        bootstrap.run();
    }

    public synchronized <V extends T> V register(class_2960 id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public class_2960 method_10221(T value) {
        bootstrap();
        class_2960 id = ids.get(value);
        return id != null ? id : defaultId;
    }

    public T method_10223(class_2960 id) {
        bootstrap();
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    public boolean containsId(class_2960 id) {
        bootstrap();
        return byId.containsKey(id);
    }

    public Set<class_2960> getIds() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
