// Stand-in for Distant Horizons' depth direction enum, read by name through the render proxy.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiDepthDirection {
    FORWARD_Z,
    REVERSE_Z
}
