/*
 * Hooks vehicle drawing and depth capture into the Distant Horizons render loop, and derives a
 * wider vehicle render range from its settings. bind registers one listener. On each frame where a
 * render proxy exists and the Iris shadow pass is not running, it draws vehicles first. It then
 * hands the LOD depth texture, with combined LOD and game matrices, to TrafficClient.captureDepth.
 * range only reads the DH config.
 */
package priteno.traffic;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderCleanupEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import org.joml.Matrix4f;

/**
 * Distant Horizons hook: draws vehicles before DH render cleanup, captures the
 * LOD depth texture with its matrices, and widens the render range.
 */
final class DhBackend {
    static void bind(TrafficClient traffic) {
        DhApi.events.bind(DhApiBeforeRenderCleanupEvent.class,
                new DhApiBeforeRenderCleanupEvent() {
                    @Override
                    public void beforeCleanup(DhApiEventParam<DhApiRenderParam> event) {
                        // Nothing runs until DH exposes its render proxy, and frames where
                        // IrisDepth.shadowPass() is true are skipped entirely.
                        if (DhApi.Delayed.renderProxy == null || IrisDepth.shadowPass()) {
                            return;
                        }
                        traffic.drawDhVehicles();
                        int depth = DhDepthCompat.depthTextureId();
                        // An id of zero means no texture, since depthTextureId turns failures and
                        // negative ids into zero.
                        if (depth > 0) {
                            DhApiRenderParam frame = event.value;
                            // DH supplies each matrix as a flat array that setTransposed loads
                            // into JOML's layout. Each pair is combined as projection times
                            // model-view, so a point goes through model-view first.
                            Matrix4f lod = new Matrix4f().setTransposed(frame.dhProjectionMatrix.getValuesAsArray())
                                    .mul(new Matrix4f().setTransposed(frame.dhModelViewMatrix.getValuesAsArray()));
                            Matrix4f game = new Matrix4f().setTransposed(frame.mcProjectionMatrix.getValuesAsArray())
                                    .mul(new Matrix4f().setTransposed(frame.mcModelViewMatrix.getValuesAsArray()));
                            traffic.captureDepth(new LodDepth(depth, lod, game, DhDepthCompat.current(), true));
                        }
                    }
                });
    }

    /** Vehicles render as far as LOD terrain, capped at 3500 blocks. */
    static double range(double vanillaRange) {
        IDhApiConfig configs = DhApi.Delayed.configs;
        if (configs == null) {
            return vanillaRange;
        }
        IDhApiGraphicsConfig graphics = configs.graphics();
        if (graphics.renderingMode().getValue() == EDhApiRendererMode.DISABLED) {
            return vanillaRange;
        }
        Integer chunks = graphics.chunkRenderDistance().getValue();
        // Example: 32 chunks give 512 blocks, while 256 chunks give 4096, which is capped to 3500.
        // The result never drops below the vanilla range.
        return chunks == null ? vanillaRange : Math.max(vanillaRange, Math.min(3500.0, chunks * 16.0));
    }
}
