// Stand-in for Distant Horizons' EDhApiBlockMaterial: a material with its byte index.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiBlockMaterial {
    UNKNOWN(0),
    AIR(1),
    STONE(2),
    ILLUMINATED(3);

    public final byte index;

    EDhApiBlockMaterial(int index) {
        this.index = (byte) index;
    }
}
