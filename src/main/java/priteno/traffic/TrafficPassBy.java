/*
 * Decides whether a moving vehicle should start a pass-by sound for the listener and, if so,
 * builds one whose event name carries a speed tier and a size class. approaching measures the
 * listener's offset in the vehicle's heading frame (fx, fz). It returns null for vehicles that are
 * too slow, are behind the listener, are too far off sideways or vertically, or are not yet close
 * enough ahead. Volume grows with speed.
 */
package priteno.traffic;

import net.minecraft.class_243;
import net.minecraft.class_310;

/** Pass-by sound for a vehicle approaching the listener. */
final class TrafficPassBy extends TrafficSound {
    /**
     * Per-tier durations indexed by speed tier; speed times duration times 0.52 gives the lead
     * distance at which the sound may start.
     */
    private static final double[] DURATIONS = {2.35, 1.72, 1.24, 0.91, 0.66};
    
    static TrafficPassBy approaching(class_310 game, class_243 source, double fx, double fz,
            double speed, TrafficVehicle vehicle, double length,
            TrafficNetwork.Point listener) {
        if (speed < 0.8) return null;
        // The source is raised by 0.85, the same lift TrafficSound.move applies, so the offset is
        // measured from where the sound plays.
        class_243 delta = new class_243(listener.x() - source.field_1352,
                listener.y() - (source.field_1351 + 0.85), listener.z() - source.field_1350);
        // ahead is the offset projected on the heading (fx, fz); lateral is the component
        // perpendicular to it.
        double ahead = delta.field_1352 * fx + delta.field_1350 * fz;
        double lateral = delta.field_1350 * fx - delta.field_1352 * fz;
        // A listener more than 0.6 behind, or more than 18 away across lateral and vertical
        // combined (18 squared is 324), gets no sound.
        if (ahead < -0.6 || lateral * lateral + delta.field_1351 * delta.field_1351 > 324.0) {
            return null;
        }
        int tier = speed < 6.0 ? 0 : speed < 10.0 ? 1 : speed < 16.0 ? 2
                : speed < 23.0 ? 3 : 4;
        int size = vehicle.shape == TrafficVehicle.Shape.CAR ? 0
                : length < 5.5 ? 1 : length < 7.4 ? 2 : length < 11.0 ? 3 : 4;
        // Example: speed 12 is tier 2, so lead = 12 * 1.24 * 0.52 ≈ 7.7 and the sound starts once
        // the listener is at most about 7.7 ahead; lead is clamped to 0.6..23.
        double lead = Math.min(23.0, Math.max(0.6, speed * DURATIONS[tier] * 0.52));
        if (ahead > lead) return null;
        // Speeds 0.8 to 22.8 map to 0..1 and volume runs 0.16 to 0.71 along a square-root curve,
        // e.g. speed 6.3 gives 0.25, sqrt 0.5, volume 0.435.
        double normalized = Math.min(1.0, (speed - 0.8) / 22.0);
        float volume = (float) (0.16 + 0.55 * Math.sqrt(normalized));
        return new TrafficPassBy(game, tier, size, source, volume);
    }
    
    private TrafficPassBy(class_310 game, int tier, int size, class_243 source, float volume) {
        super(game, "passby." + tier + "." + size, source, volume, 1.0F);
    }
}
