// Stand-in for Distant Horizons' DhApiBeforeRenderCleanupEvent: fired after LODs are drawn, before cleanup.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeRenderCleanupEvent {
    public abstract void beforeCleanup(DhApiEventParam<DhApiRenderParam> input);
}
