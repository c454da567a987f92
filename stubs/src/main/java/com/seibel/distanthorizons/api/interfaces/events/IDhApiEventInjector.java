// Stand-in for Distant Horizons' event injector: binds event handlers; the host reads them to fire events.
package com.seibel.distanthorizons.api.interfaces.events;

import java.util.List;

public interface IDhApiEventInjector {
    <T> void bind(Class<T> type, T handler);

    <T> List<T> handlers(Class<T> type);
}
