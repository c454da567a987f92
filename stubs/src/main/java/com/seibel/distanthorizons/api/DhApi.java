// Stand-in for Distant Horizons' DhApi: the event injector and the delayed config and render proxy.
package com.seibel.distanthorizons.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;

public final class DhApi {
    public static final IDhApiEventInjector events = new IDhApiEventInjector() {
        private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

        @Override
        public <T> void bind(Class<T> type, T handler) {
            handlers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(handler);
        }

        // Distant Horizons' own injector exposes no handlers read like this; the stub adds it so
        // the host can fire bound events itself.
        @Override
        public <T> List<T> handlers(Class<T> type) {
            return handlers.getOrDefault(type, List.of()).stream().map(type::cast).toList();
        }
    };

    private DhApi() {
    }

    public static final class Delayed {
        public static IDhApiConfig configs;
        public static IDhApiRenderProxy renderProxy;

        private Delayed() {
        }
    }
}
