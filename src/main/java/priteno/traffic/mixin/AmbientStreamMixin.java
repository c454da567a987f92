/*
 * Intercepts class_4237.method_19744 before its own body runs. For locations in the
 * priteno_traffic namespace it substitutes the future from AmbientAudio.stream, and every other
 * location is left to the original method.
 */
package priteno.traffic.mixin;

import priteno.traffic.AmbientAudio;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
abstract class AmbientStreamMixin {

    @Inject(method = "method_19744", at = @At("HEAD"), cancellable = true)
    private void priteno$openLocalSound(
            class_2960 location,
            boolean looping,
            CallbackInfoReturnable<CompletableFuture<class_4234>> callback
    ) {
        // Only sounds in the priteno_traffic namespace are handled here; all other locations fall
        // through untouched to the normal loader.
        if (!location.method_12836().equals("priteno_traffic")) {
            return;
        }
        CompletableFuture<class_4234> sound = AmbientAudio.stream(location, looping);
        // When AmbientAudio.stream returns null, no return value is set, so the original method
        // still runs for this location.
        if (sound != null) {
            callback.setReturnValue(sound);
        }
    }
}
