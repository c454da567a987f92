/*
 * Reads physical structures through Valkyrien Skies by reflection, when that library is present,
 * to outline them on the city map and to give nearby obstacle boxes. Method handles are looked up
 * once into two static records. If the first lookup fails, every feature turns off. draw calls
 * refresh, which either has the server returned by method_1576 read saved structures on its own
 * thread every 500 ms, or reads loaded ships directly every 150 ms. Each structure becomes a
 * four-corner quad in world space, cached per instance until the world object changes.
 */
package priteno.traffic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

final class PhysicalStructureMap {
    /**
     * Holds the reflected handles. bounds returns an integer box whose accessors are resolved on
     * its return type, transform returns a ship-to-world matrix, and worldBounds returns a box
     * already in world space.
     */
    private record Access(
            Method world,
            Method ships,
            Method bounds,
            Method transform,
            Method minX,
            Method minY,
            Method minZ,
            Method maxX,
            Method maxY,
            Method maxZ,
            Method worldBounds
    ) {
    }

    /**
     * Null when the library is absent or its API does not match. It must be declared before
     * SAVED_ACCESS, because savedAccess reads it during static initialisation.
     */
    private static final Access ACCESS = access();

    private record SavedAccess(Method world, Method ships, Method dimension, Method shipDimension) {
    }

    private static final SavedAccess SAVED_ACCESS = savedAccess();

    /**
     * The world object the cached footprints belong to, compared by identity in refresh.
     */
    private class_638 level;
    private long nextSample;
    /**
     * At most one server read is in flight at a time. When its result fails, footprints keeps the
     * last good list.
     */
    private CompletableFuture<List<List<TrafficNetwork.Point>>> pending;
    private List<List<TrafficNetwork.Point>> footprints = List.of();
    private boolean warned;

    private static Access access() {
        try {
            // A missing class means the library is not installed, so it returns null without
            // logging. Any other lookup failure is logged at debug level.
            var utils = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            var world = utils.getMethod("getShipObjectWorld", class_638.class);
            var ship = Class.forName("org.valkyrienskies.core.api.ships.Ship");
            var bounds = ship.getMethod("getShipAABB");
            var box = bounds.getReturnType();
            return new Access(
                    world,
                    world.getReturnType().getMethod("getLoadedShips"),
                    bounds,
                    ship.getMethod("getShipToWorld"),
                    box.getMethod("minX"),
                    box.getMethod("minY"),
                    box.getMethod("minZ"),
                    box.getMethod("maxX"),
                    box.getMethod("maxY"),
                    box.getMethod("maxZ"),
                    ship.getMethod("getWorldAABB")
            );
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (ReflectiveOperationException | LinkageError e) {
            TrafficClient.LOG.debug("Valkyrien Skies footprint API unavailable", e);
            return null;
        }
    }

    private static SavedAccess savedAccess() {
        if (ACCESS == null) {
            return null;
        }
        try {
            // Looks up the overload of getShipObjectWorld that takes class_3218 on the same
            // utility class. The ship's claim dimension is later compared with the level's
            // dimension id.
            var utilities = ACCESS.world.getDeclaringClass();
            var world = utilities.getMethod("getShipObjectWorld", class_3218.class);
            return new SavedAccess(
                    world,
                    world.getReturnType().getMethod("getAllShips"),
                    utilities.getMethod("getDimensionId", class_1937.class),
                    ACCESS.bounds.getDeclaringClass().getMethod("getChunkClaimDimension")
            );
        } catch (ReflectiveOperationException | LinkageError e) {
            TrafficClient.LOG.debug("Valkyrien Skies saved structure API unavailable", e);
            return null;
        }
    }

    static boolean available() {
        return ACCESS != null;
    }

    /**
     * Keeps ships whose world box overlaps, in X and Z only, the square of half-width range around
     * center. For example, with center x 0 and range 10, a ship with minX 12 is skipped. Any
     * failure discards partial results and returns an empty list.
     */
    static List<class_238> obstacles(
            class_638 level,
            TrafficNetwork.Point center,
            double range
    ) {
        if (ACCESS == null) {
            return List.of();
        }
        try {
            var obstacles = new ArrayList<class_238>();
            Iterable<?> ships =
                    (Iterable<?>) ACCESS.ships.invoke(ACCESS.world.invoke(null, level));
            for (var ship : ships) {
                var box = ACCESS.worldBounds.invoke(ship);
                if (box == null) {
                    continue;
                }
                // Uses the declared return type, and coordinate looks up each accessor by name on
                // every call.
                var type = ACCESS.worldBounds.getReturnType();
                double minX = coordinate(type, box, "minX");
                double maxX = coordinate(type, box, "maxX");
                double minZ = coordinate(type, box, "minZ");
                double maxZ = coordinate(type, box, "maxZ");
                if (minX > center.x() + range || maxX < center.x() - range
                        || minZ > center.z() + range || maxZ < center.z() - range) {
                    continue;
                }
                obstacles.add(new class_238(minX, coordinate(type, box, "minY"), minZ,
                        maxX, coordinate(type, box, "maxY"), maxZ));
            }
            return obstacles;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    private static double coordinate(
            Class<?> type,
            Object box,
            String name
    ) throws ReflectiveOperationException {
        // The accessor's result must be a Number. A wrong type throws ClassCastException, which
        // obstacles catches as a RuntimeException.
        return ((Number) type.getMethod(name).invoke(box)).doubleValue();
    }

    void draw(
            class_332 graphics,
            class_310 game,
            NavigationMap.View view
    ) {
        if (!available() || game.field_1687 == null) {
            return;
        }
        refresh(game);
        for (var points : footprints) {
            if (outside(points, view)) {
                continue;
            }
            // The modulo closes the outline, so when i is 3 the last edge joins point 3 back to
            // point 0. The wide dark stroke is drawn before the thin light one so that it shows as
            // a border.
            for (int i = 0; i < points.size(); i++) {
                var a = points.get(i);
                var b = points.get((i + 1) % points.size());
                NavigationMap.segment(graphics, view, a, b, 3, 0xC7202934, false);
                NavigationMap.segment(graphics, view, a, b, 1, 0xFFF4B76F, false);
            }
            // Points 0 and 2 are the opposite corners (left, near) and (right, far). Their
            // midpoint is the quad's centre, where a 3-by-3 marker is drawn only if that pixel
            // lies inside the view.
            var a = points.get(0);
            var b = points.get(2);
            int screenX = (int) Math.round(view.sx((a.x() + b.x()) * 0.5, (a.z() + b.z()) * 0.5));
            int screenY = (int) Math.round(view.sz((a.x() + b.x()) * 0.5, (a.z() + b.z()) * 0.5));
            if (screenX >= view.left() && screenX < view.right()
                    && screenY >= view.top() && screenY < view.bottom()) {
                graphics.method_25294(screenX - 1, screenY - 1, screenX + 2, screenY + 2, 0xFFF4B76F);
            }
        }
    }

    /**
     * Builds the quad's screen-space bounding box and reports it outside only when the whole box
     * lies past one edge. The 2-pixel margin covers the 3-pixel stroke.
     */
    private static boolean outside(
            List<TrafficNetwork.Point> points,
            NavigationMap.View view
    ) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (var point : points) {
            double x = view.sx(point.x(), point.z());
            double y = view.sz(point.x(), point.z());
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        return minX > view.right() + 2 || maxX < view.left() - 2
                || minY > view.bottom() + 2 || maxY < view.top() - 2;
    }

    private void refresh(class_310 game) {
        class_638 world = game.field_1687;
        // Changing worlds drops the old footprints and forgets any pending future, so a late
        // result from the old world is never used.
        if (level != world) {
            level = world;
            footprints = List.of();
            pending = null;
            nextSample = 0L;
        }
        // join only runs on a finished future. A failure surfaces as a RuntimeException, so the
        // old footprints stay. pending is cleared either way so that the next sample can be
        // scheduled.
        if (pending != null && pending.isDone()) {
            try {
                footprints = pending.join();
            } catch (RuntimeException e) {
                warn(e);
            }
            pending = null;
        }
        long now = System.nanoTime();
        if (pending != null || now < nextSample) {
            return;
        }
        var server = game.method_1576();
        // The server path filters by dimension, because it reads every saved structure rather than
        // only loaded ones.
        if (SAVED_ACCESS != null && server != null) {
            var dimension = world.method_27983();
            // With an integrated server, read all saved structures on the server thread.
            nextSample = now + TimeUnit.MILLISECONDS.toNanos(500L);
            pending = server.method_5385(() -> {
                class_3218 serverLevel = server.method_3847(dimension);
                return serverLevel == null ? List.of() : savedFootprints(serverLevel);
            });
            return;
        }
        // Without a server or saved-structure access, loaded ships are read on the calling thread
        // with no dimension filter.
        nextSample = now + TimeUnit.MILLISECONDS.toNanos(150L);
        try {
            footprints = read(ACCESS.ships.invoke(ACCESS.world.invoke(null, world)), null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn(e);
        }
    }

    private List<List<TrafficNetwork.Point>> savedFootprints(class_3218 world) {
        try {
            var structures = SAVED_ACCESS.ships.invoke(SAVED_ACCESS.world.invoke(null, world));
            String dimension = (String) SAVED_ACCESS.dimension.invoke(null, world);
            return read(structures, dimension);
        } catch (ReflectiveOperationException e) {
            // Rethrows as an unchecked exception so that the future completes with an error, which
            // refresh then logs once.
            throw new IllegalStateException("Could not read saved physical structures", e);
        }
    }

    private static List<List<TrafficNetwork.Point>> read(
            Object structures,
            String dimension
    ) throws ReflectiveOperationException {
        var result = new ArrayList<List<TrafficNetwork.Point>>();
        for (var ship : (Iterable<?>) structures) {
            // SAVED_ACCESS is only dereferenced when dimension is non-null, which happens only on
            // the server path, where it exists.
            if (dimension != null
                    && !dimension.equals(SAVED_ACCESS.shipDimension.invoke(ship))) {
                continue;
            }
            var bounds = ACCESS.bounds.invoke(ship);
            if (bounds == null) {
                continue;
            }
            double left = ((Integer) ACCESS.minX.invoke(bounds)).intValue();
            double right = ((Integer) ACCESS.maxX.invoke(bounds)).intValue();
            double near = ((Integer) ACCESS.minZ.invoke(bounds)).intValue();
            double far = ((Integer) ACCESS.maxZ.invoke(bounds)).intValue();
            // The cast makes the sum a double, so y is the box's mid-height. For example, minY 60
            // and maxY 65 give 62.5.
            var y = ((double) ((Integer) ACCESS.minY.invoke(bounds)).intValue()
                    + ((Integer) ACCESS.maxY.invoke(bounds)).intValue()) * 0.5;
            // Skips inverted boxes. An equal min and max is still kept and widened below.
            if (left > right || near > far) {
                continue;
            }
            // Gives a degenerate box a footprint at least one block wide. For example, left 5 and
            // right 5 become right 6.
            right = Math.max(right, left + 1);
            far = Math.max(far, near + 1);
            var matrix = (Matrix4dc) ACCESS.transform.invoke(ship);
            result.add(List.of(
                    point(matrix, left, y, near),
                    point(matrix, right, y, near),
                    point(matrix, right, y, far),
                    point(matrix, left, y, far)
            ));
        }
        // Returns an immutable list so that the cached footprints cannot change while draw
        // iterates them.
        return List.copyOf(result);
    }

    private void warn(Exception error) {
        if (!warned) {
            warned = true;
            TrafficClient.LOG.warn("Could not draw physical structures on the city map", error);
        }
    }

    private static TrafficNetwork.Point point(
            Matrix4dc matrix,
            double x,
            double y,
            double z
    ) {
        // transformPosition applies the matrix including its translation. It writes into the
        // vector it receives, so a fresh Vector3d is made for each corner.
        var vertex = matrix.transformPosition(new Vector3d(x, y, z));
        return new TrafficNetwork.Point(vertex.x, vertex.y, vertex.z);
    }
}
