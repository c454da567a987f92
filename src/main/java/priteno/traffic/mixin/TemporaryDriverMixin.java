/*
 * Adds two special cases for entities tagged priteno_traffic_temporary_driver. For them
 * method_5662 is made to return false, and for a class_1646 with that tag method_5784 caps the
 * horizontal part of its movement vector.
 */
package priteno.traffic.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_243;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
abstract class TemporaryDriverMixin {

    @Inject(method = "method_5662(Lnet/minecraft/class_2487;)Z", at = @At("HEAD"), cancellable = true)
    private void priteno$skipTemporaryDriver(class_2487 data, CallbackInfoReturnable<Boolean> callback) {
        if (((class_1297) (Object) this).method_5752().contains("priteno_traffic_temporary_driver")) {
            callback.setReturnValue(false);
        }
    }

    @ModifyVariable(method = "method_5784", at = @At("HEAD"), argsOnly = true)
    private class_243 priteno$limitDriverStep(class_243 velocity) {
        // The cap applies only while field_6235 is zero or less and method_24828 returns true;
        // otherwise the vector passes through unchanged.
        if ((Object) this instanceof class_1646 driver && driver.field_6235 <= 0
                && driver.method_24828() && driver.method_5752().contains("priteno_traffic_temporary_driver")) {
            double maximum = 0.216;
            double horizontalSpeed = velocity.method_37267();
            if (horizontalSpeed <= maximum) {
                return velocity;
            }
            // Only x and z are scaled, so vertical motion is kept; for example, a horizontal speed
            // of 0.432 gives a scale of 0.5, which halves x and z.
            double scale = maximum / horizontalSpeed;
            return new class_243(velocity.field_1352 * scale, velocity.field_1351, velocity.field_1350 * scale);
        }
        return velocity;
    }
}
