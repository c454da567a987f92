// Stand-in for Distant Horizons core's FullDataToRenderDataTransformer: builds a render column (the end-rod mixin's target).
package com.seibel.distanthorizons.core.dataObjects.transformers;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

public final class FullDataToRenderDataTransformer {
    public static final byte LEFT_OUT = -1;

    private FullDataToRenderDataTransformer() {
    }

    /** Fills materials[i] with the LOD material of column[i], or LEFT_OUT where the block is not solid; returns how many were kept. */
    public static int setRenderColumnView(IBlockStateWrapper[] column, byte[] materials) {
        int kept = 0;
        for (int i = 0; i < column.length; i++) {
            IBlockStateWrapper block = column[i];
            if (!block.isSolid()) {
                materials[i] = LEFT_OUT;
                continue;
            }
            materials[i] = block.getMaterialId();
            kept++;
        }
        return kept;
    }
}
