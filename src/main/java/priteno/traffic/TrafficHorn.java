/*
 * A positional horn sound whose id is "horn.<voice>.<pattern>". create picks the pattern at random
 * from a brief or an urgent set and derives the voice from the vehicle's shape and model.
 * duration() reports the pattern's length, which TrafficFollowing adds to its horn cooldown.
 */
package priteno.traffic;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_243;
import net.minecraft.class_310;

final class TrafficHorn extends TrafficSound {
    /**
     * Patterns 2 and 5 appear in both sets; 3, 4 and 6 occur only when urgent.
     */
    private static final int[] BRIEF = {0, 1, 2, 5};
    private static final int[] URGENT = {2, 3, 4, 5, 6};
    private final int pattern;

    static TrafficHorn create(class_310 client, TrafficVehicle vehicle, boolean urgent,
                              class_243 position) {
        var candidates = urgent ? URGENT : BRIEF;
        int pattern = candidates[ThreadLocalRandom.current().nextInt(candidates.length)];
        return new TrafficHorn(client, voice(vehicle), pattern, position);
    }

    private TrafficHorn(class_310 client, String voice, int pattern, class_243 position) {
        super(client, "horn." + voice + "." + pattern, position, 0.72f, 1.0f);
        this.pattern = pattern;
    }

    /**
     * Pattern 5, the only one without its own case, takes the default of 1.55 s.
     */
    double duration() {
        return switch (pattern) {
            case 0 -> 1.20;
            case 1 -> 1.30;
            case 2 -> 1.40;
            case 3 -> 1.65;
            case 4, 6 -> 2.05;
            default -> 1.55;
        };
    }

    /**
     * Only CAR splits by model; "honda_civic" gets its own voice and every other car model shares
     * one.
     */
    private static String voice(TrafficVehicle vehicle) {
        return switch (vehicle.shape) {
            case CAR -> vehicle.model.equals("honda_civic") ? "civic" : "santana";
            case BUS -> "bus";
            case VAN, TRUCK -> "van";
            case TRACTOR, TRAILER -> "truck";
            case AIRPORT_TUG -> "airport_tug";
            case FORKLIFT -> "forklift";
        };
    }
}
