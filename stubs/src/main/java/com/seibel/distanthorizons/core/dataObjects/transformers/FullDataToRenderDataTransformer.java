// Stand-in for Distant Horizons core's FullDataToRenderDataTransformer: builds a render column (the end-rod mixin's target).
package com.seibel.distanthorizons.core.dataObjects.transformers;

import java.util.Arrays;
import java.util.List;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

public final class FullDataToRenderDataTransformer {
    private FullDataToRenderDataTransformer() {
    }

    public static byte[] setRenderColumnView(List<IBlockStateWrapper> column) {
        byte[] materials = new byte[column.size()];
        int kept = 0;
        for (IBlockStateWrapper block : column) {
            if (!block.isSolid()) {
                continue;
            }
            materials[kept++] = block.getMaterialId();
        }
        return Arrays.copyOf(materials, kept);
    }
}
