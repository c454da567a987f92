/*
 * Catalogues the built-in traffic vehicle variants, each with a texture id, a model id, a body
 * shape and an int colour, and lets callers create custom variants that carry an extra model.
 * Route data looks up built-ins by texture id in a map filled once by the static initializer.
 * Street traffic is drawn by mapping a fraction onto a weighted table. Length and headway turn a
 * variant into the spacing kept behind it.
 */
package priteno.traffic;

import java.util.HashMap;
import java.util.Map;

final class TrafficVehicle {
    /**
     * VehicleOccupants indexes its cabin table by ordinal, so adding, removing or reordering
     * constants must be mirrored there.
     */
    enum Shape {
        CAR(5.10),
        VAN(4.50),
        BUS(12.40),
        TRUCK(6.20),
        TRACTOR(7.30),
        TRAILER(16.40),
        AIRPORT_TUG(8.80),
        FORKLIFT(3.70);

        /**
         * Body length used for spacing; the constants are not listed in length order.
         */
        final double length;

        Shape(double length) {
            this.length = length;
        }
    }

    /**
     * Variants that share a model differ only by texture id and colour, e.g. SANTANA and
     * SANTANA_BLACK both use the santana model.
     */
    static final TrafficVehicle SANTANA = new TrafficVehicle("santana", "santana", Shape.CAR, 0xa9bdc5);
    static final TrafficVehicle SANTANA_BLACK = new TrafficVehicle("santana_black", "santana", Shape.CAR, 0x383b42);
    static final TrafficVehicle CIVIC = new TrafficVehicle("honda_civic", "honda_civic", Shape.CAR, 0x9d9e98);
    static final TrafficVehicle VAN = new TrafficVehicle("box_o", "box_o", Shape.VAN, 0xc2c7c5);
    static final TrafficVehicle BUS = new TrafficVehicle("bus", "bus", Shape.BUS, 0x517d83);
    static final TrafficVehicle GOODS = new TrafficVehicle("goods_o", "goods_o", Shape.TRUCK, 0xaabac0);
    static final TrafficVehicle GOODS_BLUE = new TrafficVehicle("goods_o_blue", "goods_o", Shape.TRUCK, 0x56758c);
    static final TrafficVehicle GOODS_GREEN = new TrafficVehicle("goods_o_green", "goods_o", Shape.TRUCK, 0x628477);
    static final TrafficVehicle TRUCK = new TrafficVehicle("truck", "truck", Shape.TRACTOR, 0xa3544a);
    static final TrafficVehicle CONTAINER = new TrafficVehicle("container", "container", Shape.TRAILER, 0x63888a);
    static final TrafficVehicle CONTAINER_RED = new TrafficVehicle("container_red", "container", Shape.TRAILER, 0x965a4e);
    static final TrafficVehicle CONTAINER_YELLOW = new TrafficVehicle("container_yellow", "container", Shape.TRAILER, 0xaf9353);
    static final TrafficVehicle CONTAINER_GREEN = new TrafficVehicle("container_green", "container", Shape.TRAILER, 0x5a7958);
    static final TrafficVehicle CONTAINER_ROYAL_BLUE = new TrafficVehicle("container_royal_blue", "container", Shape.TRAILER, 0x4b6399);
    static final TrafficVehicle CONTAINER_ORANGE = new TrafficVehicle("container_orange", "container", Shape.TRAILER, 0xb17953);
    static final TrafficVehicle RIPLEY = new TrafficVehicle("ripley", "ripley", Shape.AIRPORT_TUG, 0xc8c6b6);
    static final TrafficVehicle FORKLIFT = new TrafficVehicle("forklift", "forklift", Shape.FORKLIFT, 0xc39944);
    /**
     * Weighted street mix: repeats set frequency, e.g. CIVIC appears 10 times of 30, so about a
     * third of picks.
     */
    private static final TrafficVehicle[] STREET = {
        SANTANA, CIVIC, SANTANA_BLACK, CIVIC, SANTANA, CIVIC, SANTANA_BLACK,
        SANTANA, CIVIC, SANTANA_BLACK, VAN, SANTANA, CIVIC, SANTANA_BLACK, VAN, BUS,
        SANTANA, CIVIC, GOODS, SANTANA_BLACK, CIVIC, GOODS_BLUE, BUS,
        SANTANA, CIVIC, GOODS_GREEN, CIVIC, CIVIC, CONTAINER, SANTANA_BLACK
    };
    /**
     * Equally likely recolours that replace a CONTAINER pick in street.
     */
    private static final TrafficVehicle[] CONTAINERS = {
        CONTAINER, CONTAINER_RED, CONTAINER_YELLOW, CONTAINER_GREEN,
        CONTAINER_ROYAL_BLUE, CONTAINER_ORANGE
    };
    private static final Map<String, TrafficVehicle> BY_ID = new HashMap<>();
    /**
     * Holds each constant once. It and BY_ID are declared above the static block, so both are
     * initialized before that block runs.
     */
    private static final TrafficVehicle[] BUILTIN = {
        SANTANA, SANTANA_BLACK, CIVIC, VAN, BUS, GOODS, GOODS_BLUE, GOODS_GREEN,
        TRUCK, CONTAINER, CONTAINER_RED, CONTAINER_YELLOW, CONTAINER_GREEN,
        CONTAINER_ROYAL_BLUE, CONTAINER_ORANGE, RIPLEY, FORKLIFT
    };

    static {
        for (TrafficVehicle vehicle : BUILTIN) {
            BY_ID.put(vehicle.texture, vehicle);
        }
    }

    static TrafficVehicle[] builtins() {
        return BUILTIN;
    }

    final String texture;
    final String model;
    final Shape shape;
    final int color;
    final CustomVehicles.Model custom;

    private TrafficVehicle(String texture, String model, Shape shape, int color) {
        this(texture, model, shape, color, null);
    }

    private TrafficVehicle(String texture, String model, Shape shape, int color, CustomVehicles.Model custom) {
        this.texture = texture;
        this.model = model;
        this.shape = shape;
        this.color = color;
        this.custom = custom;
    }

    /**
     * The id serves as both texture and model. The result is not put in BY_ID, so fromRoute cannot
     * find it.
     */
    static TrafficVehicle custom(String id, Shape shape, int color, CustomVehicles.Model model) {
        return new TrafficVehicle(id, id, shape, color, model);
    }

    /**
     * A custom model can only lengthen the shape's nominal body, never shorten it.
     */
    double length() {
        return custom == null ? shape.length : Math.max(shape.length, custom.length());
    }

    /**
     * Returns null for any id that is not a built-in texture id.
     */
    static TrafficVehicle fromRoute(String id) {
        return BY_ID.get(id);
    }

    /**
     * choice must lie in [0, 1): the integer part of choice times 30 picks the slot and the
     * leftover fraction picks a variant, so 1.0 would give index 30, past the end. E.g. 0.95 gives
     * slot 28.5, the CONTAINER slot, and fraction .5 picks CONTAINERS[3], CONTAINER_GREEN.
     */
    static TrafficVehicle street(double choice) {
        double slot = choice * STREET.length;
        int index = (int) slot;
        double variant = slot - index;
        if (STREET[index] == CONTAINER) {
            return CONTAINERS[(int) (variant * CONTAINERS.length)];
        }
        // Slot 26 holds CIVIC, and the lower 40% of its fraction becomes TRUCK instead: choice
        // 0.875 gives slot 26.25 and returns TRUCK, while 0.89 gives 26.7 and stays CIVIC.
        if (index == 26 && variant < .4) {
            return TRUCK;
        }
        return STREET[index];
    }

    /**
     * The gap is the vehicle's length plus 1.8, e.g. 6.9 for a CAR. A null vehicle is treated as a
     * TRAILER, giving 18.2.
     */
    static double headway(TrafficVehicle vehicle) {
        return (vehicle == null ? Shape.TRAILER.length : vehicle.length()) + 1.8;
    }
}
