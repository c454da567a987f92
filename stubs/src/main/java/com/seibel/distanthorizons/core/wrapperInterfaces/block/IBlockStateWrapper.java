// Stand-in for Distant Horizons core's IBlockStateWrapper: only what the mod's mixin calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

public interface IBlockStateWrapper {
    boolean isSolid();

    byte getMaterialId();

    String getSerialString();
}
