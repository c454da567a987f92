// Stand-in for Distant Horizons' EDhApiRendererMode: only the modes the mod and host use.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiRendererMode {
    DEFAULT,
    DISABLED
}
