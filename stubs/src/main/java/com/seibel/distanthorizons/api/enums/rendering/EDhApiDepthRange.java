// Stand-in for Distant Horizons' depth range enum, read by name through the render proxy.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiDepthRange {
    NEG_ONE_TO_POS_ONE,
    ZERO_TO_POS_ONE
}
