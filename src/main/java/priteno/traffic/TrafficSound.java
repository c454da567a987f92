/*
 * Base for traffic sounds: it builds the priteno_traffic event from a name, takes gain and tone
 * from the caller, and places the sound 0.85 above the given position. method_16896 calls
 * method_24876 to stop it as soon as the world or the player is missing.
 */
package priteno.traffic;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/** Positioned traffic sound event that stops once the world or player is gone. */
class TrafficSound extends class_1101 {
    private final class_310 game;
    
    TrafficSound(class_310 game, String event, class_243 position, float gain, float tone) {
        super(class_3414.method_47908(class_2960.method_12829("priteno_traffic:" + event)),
                class_3419.field_15254, class_5819.method_43047());
        this.game = game;
        field_5442 = gain;
        field_5441 = tone;
        field_5440 = class_1113.class_1114.field_5476;
        // The position is set here so the sound begins at its source.
        move(position);
    }
    
    /**
     * Can be called again to follow a moving source; it applies the same 0.85 lift that
     * TrafficPassBy uses when measuring distance.
     */
    void move(class_243 position) {
        field_5439 = position.field_1352;
        field_5450 = position.field_1351 + 0.85;
        field_5449 = position.field_1350;
    }
    
    @Override public void method_16896() {
        if (game.field_1687 == null || game.field_1724 == null) {
            method_24876();
        }
    }
}
