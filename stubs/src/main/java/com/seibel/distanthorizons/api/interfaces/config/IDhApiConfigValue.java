// Stand-in for Distant Horizons' config value wrapper.
package com.seibel.distanthorizons.api.interfaces.config;

@FunctionalInterface
public interface IDhApiConfigValue<T> {
    T getValue();
}
