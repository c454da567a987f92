/*
 * After Voxy's AbstractRenderPipeline.runPipeline finishes, hands the pipeline and its viewport to
 * TrafficClient.captureVoxyDepth.
 */
package priteno.traffic.mixin;

import priteno.traffic.TrafficClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.AbstractRenderPipeline", remap = false)
abstract class VoxyPipelineMixin {

    @Inject(
            method = "runPipeline(Lme/cortex/voxy/client/core/rendering/Viewport;III)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void distantTraffic$captureVoxy(@Coerce Object viewport, int fbo, int width, int height, CallbackInfo callback) {
        TrafficClient.captureVoxyDepth(this, viewport);
    }
}
