// Stand-in for Distant Horizons' IDhApiGraphicsConfig: rendering mode and chunk render distance.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGraphicsConfig {
    IDhApiConfigValue<EDhApiRendererMode> renderingMode();

    IDhApiConfigValue<Integer> chunkRenderDistance();
}
