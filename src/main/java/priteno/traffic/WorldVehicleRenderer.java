/*
 * Draws traffic vehicles as full meshes in the world pass, within a range limited by both the
 * replacement distance and the LOD range. Each draw visits the network's vehicles and filters them
 * by alpha, distance, loaded position and frustum. Their bodies are grouped into per-vehicle
 * batches, and occupants of close builtin vehicles are drawn at once. Then each batch is written
 * into one buffer for its texture layer. Positions drawn in a frame are kept so drew can answer
 * exact-position queries; beginFrame clears them. reload releases registered custom textures and
 * empties the caches, which are rebuilt lazily.
 */
package priteno.traffic;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_761;

import org.joml.Quaternionf;

final class WorldVehicleRenderer {
    /**
     * Used as a set key, so drew matches only identical double coordinates.
     */
    private record Location(double x, double y, double z) {}
    /**
     * x offsets the mesh along its local X axis, which the yaw turns toward the travel direction;
     * this places a cab and trailer at one location.
     */
    private record Body(Location location, float yaw, float pitch, float x, int light) {}

    /**
     * Builtin meshes by model name, loaded on the first draw and kept until reload.
     */
    private final Map<String, float[]> models = new HashMap<>();
    private final Set<class_2960> customTextures = new HashSet<>();
    /**
     * Creating a layer for a custom vehicle also registers its texture.
     */
    private final Map<TrafficVehicle, class_1921> layers = new HashMap<>();
    private final Set<Location> drawn = new HashSet<>();
    /**
     * Each frame the lists are cleared but kept in the map, so their storage is reused.
     */
    private final Map<TrafficVehicle, List<Body>> batches = new HashMap<>();
    private VehicleOccupants occupants = new VehicleOccupants();
    /**
     * Set when a builtin mesh fails to load; draw does nothing until reload.
     */
    private boolean unavailable;
    private boolean announced;

    void beginFrame() {
        drawn.clear();
    }

    boolean drew(double x, double y, double z) {
        // Reflects only the draw calls made since the last beginFrame.
        return !drawn.isEmpty() && drawn.contains(new Location(x, y, z));
    }

    void reload() {
        models.clear();
        batches.clear();
        layers.clear();
        // Releases every texture id registered in layer, so the next layer call registers it
        // again.
        customTextures.forEach(class_310.method_1551().method_1531()::method_4615);
        customTextures.clear();
        occupants = new VehicleOccupants();
        unavailable = false;
    }

    void draw(VehicleRenderContext frame, TrafficNetwork network, TrafficNetwork.Point viewer, double time,
              double density, double replacement, double lodRange) {
        if (unavailable || frame.consumers() == null || frame.matrixStack() == null) return;
        // Keeps detailed vehicles 8 blocks inside the LOD range. Replacement 96 with lodRange 64
        // gives 56, and a lodRange of 8 or less disables drawing.
        double vanillaRange = Math.min(replacement, lodRange - 8.0);
        if (vanillaRange <= 0.0) return;
        try {
            // All builtin meshes load before anything is drawn; one failure marks the renderer
            // unavailable.
            for (TrafficVehicle vehicle : TrafficVehicle.builtins()) {
                if (!models.containsKey(vehicle.model)) {
                    models.put(vehicle.model, VehicleRenderer.readMesh(vehicle.model));
                }
            }
        } catch (IOException failure) {
            unavailable = true;
            TrafficClient.LOG.warn("Could not load vehicles for the world render pass", failure);
            return;
        }
        // Lets the log line below fire only when this call added new locations.
        final int beforeSubmission = drawn.size();
        class_4587 matrices = frame.matrixStack();
        class_2338.class_2339 block = new class_2338.class_2339();
        batches.values().forEach(List::clear);
        network.visit(time, viewer, vanillaRange, density, (x, y, z, dx, dz, slope,
                distance, alpha, vehicle, variant, plate, pathId, speed, reverse, signal) -> {
            // Skips vehicles with alpha below 0.32, and those whose distance combined with the
            // height difference reaches replacement. For example, distance 60 with a height
            // difference of 80 gives 100.
            if (alpha < 0.32F || Math.hypot(distance, y - viewer.y()) >= replacement) return;
            // Skips vehicles whose block 0.8 above y fails method_22340. The same mutable block
            // then feeds the light lookup.
            if (!frame.world().method_22340(block.method_10102(x, y + 0.8, z))) return;
            // When a frustum is given, tests an 18 by 12 by 18 box around the vehicle, from 4
            // below to 8 above.
            if (frame.frustum() != null && !frame.frustum().method_23093(new class_238(
                    x - 9.0, y - 4.0, z - 9.0, x + 9.0, y + 8.0, z + 9.0))) return;
            int light = class_761.method_23794(frame.world(), block);
            Location location = new Location(x, y, z);
            // Yaw turns local +X toward (dx, dz) about Y, and pitch is atan(slope) about local Z;
            // a slope of 0.1 gives about 5.7 degrees.
            float yaw = (float) -Math.atan2(dz, dx);
            float pitch = (float) Math.atan(slope);
            // Builtin trailers become two bodies at one location: a TRUCK cab shifted by
            // CAB_OFFSET and the trailer shifted by TRAILER_OFFSET.
            if (vehicle.custom == null && vehicle.shape == TrafficVehicle.Shape.TRAILER) {
                add(TrafficVehicle.TRUCK, new Body(location, yaw, pitch, VehicleRenderer.CAB_OFFSET, light));
                add(vehicle, new Body(location, yaw, pitch, VehicleRenderer.TRAILER_OFFSET, light));
            } else {
                add(vehicle, new Body(location, yaw, pitch, 0.0F, light));
            }
            // Occupants are drawn only for builtin vehicles closer than 48. They use the same
            // viewer-relative, rotated space as the body, and push and pop keep the stack balanced
            // if drawing throws.
            if (vehicle.custom == null && distance < 48.0) {
                matrices.method_22903();
                try {
                    matrices.method_22904(x - viewer.x(), y - viewer.y(), z - viewer.z());
                    matrices.method_22907(new Quaternionf().rotationY(yaw).rotateZ(pitch));
                    occupants.draw(matrices, frame.consumers(), vehicle, pathId, light);
                } finally {
                    matrices.method_22909();
                }
            }
            // Recorded here although the body itself is written later, in the batch loop.
            drawn.add(location);
        });
        // One quaternion is reused; rotationY resets it before each rotateZ.
        Quaternionf rotation = new Quaternionf();
        for (Map.Entry<TrafficVehicle, List<Body>> entry : batches.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            TrafficVehicle vehicle = entry.getKey();
            class_1921 layer = layers.computeIfAbsent(vehicle, this::layer);
            // All bodies of one vehicle type are written into this one buffer.
            class_4588 vertices = frame.consumers().getBuffer(layer);
            // Custom vehicles carry their own mesh; builtins use the cached model.
            float[] geometry = vehicle.custom == null ? models.get(vehicle.model) : vehicle.custom.mesh();
            for (Body body : entry.getValue()) {
                matrices.method_22903();
                try {
                    Location location = body.location;
                    matrices.method_22904(location.x - viewer.x(), location.y - viewer.y(), location.z - viewer.z());
                    matrices.method_22907(rotation.rotationY(body.yaw).rotateZ(body.pitch));
                    drawModel(vertices, matrices.method_23760(), geometry, body.x, body.light);
                } finally {
                    matrices.method_22909();
                }
            }
        }
        if (!announced && drawn.size() > beforeSubmission) {
            announced = true;
            TrafficClient.LOG.info("Detailed traffic submitted to the world entity pass");
        }
    }

    private class_1921 layer(TrafficVehicle vehicle) {
        // Builtin textures are used under this id directly. For a custom vehicle the converted
        // image is registered under the same id.
        class_2960 id = class_2960.method_12829("priteno_traffic:vehicles/" + vehicle.texture + ".png");
        if (vehicle.custom != null) {
            BufferedImage source = vehicle.custom.texture();
            class_1011 texture = new class_1011(source.getWidth(), source.getHeight(), true);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    // For example, ARGB 0xFF112233 becomes 0xFF332211, with alpha and green
                    // unchanged.
                    int argb = source.getRGB(x, y);
                    // Swap the red and blue channels for the native image's pixel order.
                    texture.method_4305(x, y, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16)
                            | ((argb >>> 16) & 0xFF));
                }
            }
            // The id is recorded so reload can release it.
            class_310.method_1551().method_1531().method_4616(id, new class_1043(texture));
            customTextures.add(id);
        }
        return class_1921.method_23576(id);
    }

    private void add(TrafficVehicle vehicle, Body body) {
        batches.computeIfAbsent(vehicle, ignored -> new ArrayList<>()).add(body);
    }

    private static void drawModel(class_4588 vertices, class_4587.class_4665 entry, float[] geometry,
                                  float offsetX, int light) {
        // Geometry is stored in groups of 48 floats, six vertices of 8 floats each (x, y, z, u, v,
        // nx, ny, nz). Only vertices 0, 1, 2 and 5, at offsets 0, 8, 16 and 40, are written, four
        // per group.
        for (int i = 0; i < geometry.length; i += 48) {
            write(vertices, entry, geometry, i, offsetX, light);
            write(vertices, entry, geometry, i + 8, offsetX, light);
            write(vertices, entry, geometry, i + 16, offsetX, light);
            write(vertices, entry, geometry, i + 40, offsetX, light);
        }
    }

    private static void write(class_4588 vertices, class_4587.class_4665 entry, float[] geometry,
                              int i, float offsetX, int light) {
        // offsetX moves only the position's x, shifting a cab or trailer along the vehicle's
        // length.
        WorldAccess.vehicleVertex(vertices, entry, geometry[i] + offsetX, geometry[i + 1],
                geometry[i + 2], geometry[i + 3], geometry[i + 4],
                geometry[i + 5], geometry[i + 6], geometry[i + 7], light);
    }
}
