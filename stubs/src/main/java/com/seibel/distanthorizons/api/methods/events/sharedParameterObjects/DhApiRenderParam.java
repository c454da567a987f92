// Stand-in for Distant Horizons' DhApiRenderParam: the frame's LOD and game matrices.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

/**
 * Carries only the four matrices; Distant Horizons' class also holds other frame data, such as
 * partial ticks.
 */
public class DhApiRenderParam {
    public final DhApiMat4f mcProjectionMatrix;
    public final DhApiMat4f mcModelViewMatrix;
    public final DhApiMat4f dhProjectionMatrix;
    public final DhApiMat4f dhModelViewMatrix;

    public DhApiRenderParam(DhApiMat4f mcProjectionMatrix, DhApiMat4f mcModelViewMatrix,
                            DhApiMat4f dhProjectionMatrix, DhApiMat4f dhModelViewMatrix) {
        this.mcProjectionMatrix = mcProjectionMatrix;
        this.mcModelViewMatrix = mcModelViewMatrix;
        this.dhProjectionMatrix = dhProjectionMatrix;
        this.dhModelViewMatrix = dhModelViewMatrix;
    }
}
