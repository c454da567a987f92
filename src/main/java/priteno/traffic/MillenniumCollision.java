/*
 * Supplies collision boxes and front and rear extents for traffic vehicles. boxes() returns a
 * vehicle's custom boxes or a fixed table chosen by model name. length() measures how far a
 * vehicle reaches ahead of and behind its origin along x. For custom vehicles it uses their boxes.
 * Otherwise it uses the model mesh read through VehicleRenderer, cached per model name in
 * SHELL_LENGTHS. Each box is a row of six numbers, and length() reads index 0 and 3 as its lowest
 * and highest x.
 */
package priteno.traffic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class MillenniumCollision {
    record Length(double front, double rear) {
    }

    /**
     * The fixed tables hold one row of six coordinates per box. boxes() returns them directly, so
     * every vehicle of a model shares the same arrays.
     */
    static final double[][] SANTANA = {{-1.09531, .72041, -.9375, .52969, 1.53291, .9375},
            {.52969, .72041, -.9375, 2.46719, .90791, .9375}, {-2.47031, .72041, -.9375, -1.09531, 1.03291, .9375}};
    static final double[][] HONDA_CIVIC = {{-1.40596, .77352, -.9375, .53154, 1.46102, .9375},
            {.53154, .77352, -.9375, 2.34404, 1.02352, .9375}, {-2.34346, .77352, -.9375, -1.40596, 1.14852, .9375}};
    static final double[][] BUS = {{-6.12411, 1.27275, -1.27015, 5.50089, 3.14775, 1.35485},
            {.62589, 3.14775, -.64515, 3.87589, 3.33525, .72985}};
    static final double[][] GOODS = {{1.34312, .89775, -1.15625, 3.03062, 1.64775, 1.15625},
            {1.34312, 2.52275, -1.15625, 2.40562, 3.02275, 1.15625}, {-3.09376, .96074, -1.21816, 1.34374, 3.27324, 1.21934}};
    static final double[][] TRUCK = {{1.37265, 1.06805, -1.25, 3.56015, 3.13055, 1.25},
            {-3.62735, 1.06805, -1.25, 1.37265, 1.13055, 1.25}};
    static final double[][] CONTAINER = {{-6.5, 1.27275, -1.3125, 6.5, 4.14775, 1.3125}};
    static final double[][] RIPLEY = {{-4.125, 1.5458, -1.375, 2.125, 2.2958, 1.375}, {2.125, 1.5458, -1.375, 3.75, 2.4208, 1.375}};
    static final double[][] FORKLIFT = {{-1.11601, 2.06688, -.5625, .00899, 2.19188, .5625},
            {-1.80351, .69188, -.625, .44649, .87938, .625}, {.32149, .69188, -.625, .63399, 2.56688, .625},
            {-1.67851, .87938, -.625, -1.05351, 1.50438, .625}};
    static final double[][] EMPTY = {};
    private static final Map<String, Length> SHELL_LENGTHS = new HashMap<>();

    static Length length(TrafficVehicle vehicle) {
        if (vehicle.custom != null) {
            // Starting at 0 means a box lying wholly behind the origin adds nothing to front, and
            // vice versa.
            double front = 0;
            double rear = 0;
            for (double[] box : vehicle.custom.boxes()) {
                front = Math.max(front, box[3]);
                rear = Math.max(rear, -box[0]);
            }
            // If the boxes give no extent, for example an empty box list, the vehicle is split
            // evenly around its origin: length 4 gives 2 and 2.
            return front + rear > 0 ? new Length(front, rear) : new Length(vehicle.length() / 2, vehicle.length() / 2);
        }
        // The cache is keyed by model name only, so the first vehicle seen for a model fixes the
        // result for all later ones. That includes the fallback after an IOException.
        return SHELL_LENGTHS.computeIfAbsent(vehicle.model, model -> {
            try {
                Length shell = meshLength(VehicleRenderer.readMesh(model), vehicle.length());
                if (vehicle.shape != TrafficVehicle.Shape.TRAILER) {
                    return shell;
                }
                // a trailer's length also reaches over the truck pulling it
                Length tractor = meshLength(VehicleRenderer.readMesh("truck"), TrafficVehicle.TRUCK.length());
                // The front is whichever reaches further: the trailer shell shifted by
                // TRAILER_OFFSET or the truck mesh shifted by CAB_OFFSET. The rear is the shell
                // rear shifted the opposite way by TRAILER_OFFSET.
                return new Length(Math.max(shell.front + VehicleRenderer.TRAILER_OFFSET, tractor.front + VehicleRenderer.CAB_OFFSET),
                        shell.rear - VehicleRenderer.TRAILER_OFFSET);
            } catch (IOException exception) {
                return new Length(vehicle.length() / 2, vehicle.length() / 2);
            }
        });
    }

    /**
     * Vertices are read in strides of 8 floats with x at the start of each stride. An empty mesh
     * is split evenly, using half of the fallback length each way.
     */
    private static Length meshLength(float[] vertices, double fallback) {
        if (vertices.length == 0) {
            return new Length(fallback / 2, fallback / 2);
        }
        double front = 0;
        double rear = 0;
        for (int i = 0; i < vertices.length; i += 8) {
            front = Math.max(front, vertices[i]);
            rear = Math.max(rear, -vertices[i]);
        }
        return new Length(front, rear);
    }

    static double[][] boxes(TrafficVehicle v) {
        if (v.custom != null) return v.custom.boxes();
        return switch (v.model) {
            case "bus" -> BUS;
            case "container" -> CONTAINER;
            case "goods_o" -> GOODS;
            case "truck" -> TRUCK;
            case "forklift" -> FORKLIFT;
            case "ripley" -> RIPLEY;
            case "santana" -> SANTANA;
            case "honda_civic" -> HONDA_CIVIC;
            // An unrecognised model gets EMPTY, a shared zero-length array.
            default -> EMPTY;
        };
    }

}
