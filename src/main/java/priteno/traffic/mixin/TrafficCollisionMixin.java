/*
 * Passes every movement vector given to class_1297.method_17835 through TrafficClient.clipPlayer
 * before the method uses it, and replaces the argument with whatever clipPlayer returns for this
 * entity.
 */
package priteno.traffic.mixin;

import priteno.traffic.TrafficClient;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1297.class)
abstract class TrafficCollisionMixin {

    @ModifyVariable(method = "method_17835(Lnet/minecraft/class_243;)Lnet/minecraft/class_243;", at = @At("HEAD"), argsOnly = true)
    private class_243 priteno$trafficCollision(class_243 movement) {
        return TrafficClient.clipPlayer((class_1297) (Object) this, movement);
    }
}
