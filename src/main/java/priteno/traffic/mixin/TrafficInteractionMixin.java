/*
 * Hooks class_309.method_1466 so that key presses reach traffic handling first, while releases and
 * repeats return at once.
 */
package priteno.traffic.mixin;

import priteno.traffic.TrafficClient;

import net.minecraft.class_309;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
abstract class TrafficInteractionMixin {

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void priteno$takeVehicle(long window, int key, int scanCode, int action, int modifiers, CallbackInfo callback) {
        // Only react to key presses
        if (action != GLFW.GLFW_PRESS) {
            return;
        }
        // Node adjustment keys are checked before F, so a key accepted here is consumed even when
        // it is F, and takeVehicle is never called for it.
        if (TrafficClient.nodeAdjustmentKey(key)) {
            callback.cancel();
            return;
        }
        if (key == GLFW.GLFW_KEY_F && TrafficClient.takeVehicle()) {
            callback.cancel();
        }
    }
}
