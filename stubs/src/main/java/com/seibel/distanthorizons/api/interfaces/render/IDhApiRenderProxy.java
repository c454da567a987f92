// Stand-in for Distant Horizons' IDhApiRenderProxy: depth conventions and the LOD depth texture.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiDepthRange;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiRenderProxy {
    EDhApiDepthDirection getDepthDirection();

    EDhApiDepthRange getDepthRange();

    DhApiResult<Integer> getDhDepthTextureGlId();
}
