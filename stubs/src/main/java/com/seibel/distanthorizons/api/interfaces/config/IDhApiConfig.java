// Stand-in for Distant Horizons' IDhApiConfig: only the graphics group the mod reads.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

public interface IDhApiConfig {
    IDhApiGraphicsConfig graphics();
}
