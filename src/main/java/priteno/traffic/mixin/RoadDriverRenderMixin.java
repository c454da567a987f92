/*
 * Runs RoadDriverRenderer.draw at the start of class_898.method_3954, passing the same entity,
 * position, yaw, delta, pose stack, buffers and light arguments.
 */
package priteno.traffic.mixin;

import priteno.traffic.RoadDriverRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
abstract class RoadDriverRenderMixin {

    @Inject(method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("HEAD"), cancellable = true)
    private void distantTraffic$driver(
            class_1297 entity,
            double x,
            double y,
            double z,
            float yaw,
            float delta,
            class_4587 poseStack,
            class_4597 buffers,
            int light,
            CallbackInfo callback
    ) {
        // A true result means the entity was drawn here, so the original method is cancelled;
        // false lets normal rendering continue.
        if (RoadDriverRenderer.draw(entity, x, y, z, yaw, delta, poseStack, buffers, light)) {
            callback.cancel();
        }
    }
}
