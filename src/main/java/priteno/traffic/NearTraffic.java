/*
 * Near-range traffic support built from the cars that TrafficNetwork.visit reports around the
 * player. Each client update turns these cars into sloped collision slices in bodies, poses in
 * cars, and impact boxes for moving cars, and picks the nearest door within reach. tickImpacts
 * runs on the client once per tick: it moves the player along with a car whose roof they stand on,
 * then queues server work that carries mobs, applies impact damage and drives the ejected NPC
 * drivers. takeVehicle asks the server to spawn a physical vehicle, and the result comes back
 * through game.execute. clip and keepOnRoof let outside movement code collide with those shapes.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_5498;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Near-range traffic: following, roof carrying, taking over a car, passenger
 * ejection and impact damage.
 */
final class NearTraffic {
    /**
     * Shared with update so that the actual speeds in following, and not the nominal speeds,
     * decide which cars count as moving for impacts.
     */
    private final TrafficFollowing following = new TrafficFollowing();
    /**
     * Collision slices of cars within half length plus 5 of the eye. clip uses them, and when the
     * list is empty clip returns motion unchanged.
     */
    private List<class_265> bodies = List.of();
    /** Pose and collision boxes of a nearby traffic car. */
    private record CarPose(
        TrafficNetwork.VehicleKey key,
        double x,
        double y,
        double z,
        double fx,
        double fz,
        double slope,
        boolean warm,
        TrafficVehicle model,
        List<class_238> boxes
    ) {
        /**
         * Maps a point that rides on this pose onto the same car's next pose and returns the
         * shift. For example, at (0,0) heading (1,0) the point (2,1) has along 2 and across 1; a
         * next pose at (3,0) heading (0,1) puts it at (3-1, 0+2) = (2,2), so the shift is (0, dy,
         * 1).
         */
        class_243 carry(CarPose next, double px, double pz) {
            // Distance along the heading from the car centre to the point, as a dot product with
            // (fx, fz).
            double along = (px - x) * fx + (pz - z) * fz;
            // Signed sideways offset, measured in the direction (-fz, fx), which is the same basis
            // that the return rebuilds the point from.
            double across = (pz - z) * fx - (px - x) * fz;
            // Rebuilds the point from along and across in the next heading and subtracts the old
            // position. The vertical part is simply the change in car height.
            return new class_243(
                next.x + along * next.fx - across * next.fz - px,
                next.y - y,
                next.z + along * next.fz + across * next.fx - pz
            );
        }
    }

    /**
     * A candidate door position beside the driver seat. distance is the horizontal reach from the
     * eye, and the smallest distance wins.
     */
    private record Door(CarPose car, double x, double z, double distance) {
    }

    /**
     * Poses of cars within half length plus 8 of the eye, rebuilt on each update that gets past
     * the early returns.
     */
    private Map<TrafficNetwork.VehicleKey, CarPose> cars = Map.of();
    /**
     * Value of cars as of the previous tickImpacts call. The roof carry compares it with the
     * current value to get the car's movement over one tick.
     */
    private Map<TrafficNetwork.VehicleKey, CarPose> previousTickCars = Map.of();
    /**
     * Nearest reachable door from the last update, or null. takeVehicle reads it and clears it.
     */
    private Door door;
    /**
     * Network whose held car is waiting for a physical vehicle, or null. Non-null blocks door
     * detection and any second takeVehicle request.
     */
    private TrafficNetwork transfer;
    /**
     * Result of ChassisTraffic.spawn, stored only after a successful spawn. It stays set until the
     * vehicle is visible while the player is mounted, or until the deadline passes.
     */
    private long[] physical;
    /**
     * System.nanoTime deadline, six seconds after the spawn result arrives, at which the transfer
     * is treated as replaced anyway.
     */
    private long visibleDeadline;
    /**
     * Client level for which prompted is valid; a change of level re-arms the prompt.
     */
    private class_638 promptLevel;
    /**
     * Copy of the cars used on the server thread by keepOnRoof. It is empty while carryMobs runs,
     * so mobs being carried are not clamped against stale roofs.
     */
    private Map<TrafficNetwork.VehicleKey, CarPose> serverCars = Map.of();
    private class_3218 roofLevel;
    private boolean prompted;
    /**
     * Cap on the drivers tracked at once. ejectPassengers stops spawning when it is reached.
     */
    private static final int MAX_INTERACTIVE_NPCS = 24;
    private final List<DriverReaction> drivers = new ArrayList<>();
    /**
     * Server-side state of one ejected NPC: the player it reacts to, the game tick when it gets
     * up, the game tick when it is discarded, whether it attacks or flees, and the fallback
     * direction to flee in.
     */
    private record DriverReaction(
        class_1646 driver,
        UUID player,
        long rise,
        long expires,
        boolean fights,
        class_243 escapeDirection
    ) {
    }
    /**
     * A car box shifted one tick back along the heading, with the heading and speed that set the
     * damage tier and knockback.
     */
    private record Impact(class_238 bounds, double fx, double fz, double speed) {
    }
    private List<Impact> impacts = List.of();
    /**
     * Game tick of the last hit per entity UUID. Entries older than 20 ticks are pruned, so an
     * entity is hit at most once per 20 ticks.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    private class_3218 impactLevel;
    private TrafficNetwork previous;
    /**
     * Time value from the previous update, used for dt, for detecting time going backwards, and as
     * the base for removal expiries in clearTransfer.
     */
    private double last;

    void update(class_310 game, TrafficNetwork network, double now,
            double density, double range) {
        // A pending transfer belongs to one network and one client level; if either changes, the
        // transfer is dropped without hiding the traffic car.
        if (transfer != null && (network != transfer || game.field_1687 != promptLevel)) {
            clearTransfer(false);
        }
        // A new network, or time going backwards, invalidates all cached poses, so the following
        // state and the roof carry data start over.
        if (network != previous || now < last) {
            following.reset(game, network);
            cars = Map.of();
            previousTickCars = Map.of();
            door = null;
            previous = network;
        }
        // Clamped to [0, 0.1]: a gap of 0.25 becomes 0.1 and a negative gap becomes 0, so a stall
        // cannot make following jump.
        double dt = Math.max(0.0, Math.min(0.1, now - last));
        last = now;
        if (promptLevel != game.field_1687) {
            prompted = false;
            promptLevel = game.field_1687;
        }
        class_746 player = game.field_1724;
        // While a spawned vehicle is pending, the transfer ends once the player is mounted and
        // ChassisTraffic reports the vehicle visible, or once six seconds have passed.
        // replaced=true then hides the traffic car.
        if (physical != null) {
            boolean mounted = player != null && player.method_5765();
            if ((mounted && ChassisTraffic.visible(game.field_1687, physical))
                    || System.nanoTime() >= visibleDeadline) {
                if (mounted) game.field_1690.method_31043(class_5498.field_26665);
                clearTransfer(true);
            }
        }
        // With no player or zero density, every near-range structure is emptied, so clip, the roof
        // carry and impacts all become no-ops.
        if (player == null || density <= 0.0) {
            bodies = List.of();
            impacts = List.of();
            cars = Map.of();
            door = null;
            following.reset(game, network);
            return;
        }
        // Drop removal entries whose expiry time has passed.
        network.removed.values().removeIf(expiry -> expiry <= now);
        // Uses the player's world pose with partial tick 1.0 as the reference point for all
        // distance checks below.
        class_243 position = VehicleWorldPose.of(player, 1.0f).position();
        TrafficNetwork.Point eye = new TrafficNetwork.Point(
            position.field_1352,
            position.field_1351,
            position.field_1350
        );
        // following runs even when range is zero; only the collision, door and impact work below
        // depends on range.
        following.update(game, network, now, dt, density, eye);
        if (range <= 0.0) {
            bodies = List.of(); impacts = List.of(); cars = Map.of(); door = null;
            return;
        }
        Map<TrafficNetwork.VehicleKey, CarPose> nextCars = new HashMap<>();
        door = null;
        ArrayList<class_265> obstacles = new ArrayList<>();
        ArrayList<Impact> movingBodies = new ArrayList<>();
        // Visits cars within the smaller of range and 42. Boxes are built for each accepted car
        // and then trimmed by distance, with the thresholds measured from half the car's length.
        network.visit(now, eye, Math.min(range, 42.0),
            density, (x, y, z, fx, fz, slope, distance, strength,
                vehicle, warm, stream, id, speed, slot, progress) -> {
                // Weak entries, and cars more than 4 above or below the eye, are ignored
                // completely.
                if (strength < .32f || Math.abs(eye.y() - y) > 4.0) return;
                double half = vehicle.length() * .5, halfWidth = halfWidth(vehicle);
                // Example: a car of length 4.4 has half = 2.2, so its boxes are built out to 34.2,
                // its pose is kept to 10.2, and its collision slices are kept to 7.2.
                if (distance > half + 32.0) return;
                // Start of this car's slices in obstacles; the sublists below work only on the
                // slices added for this car.
                int before = obstacles.size();
                // A preset trailer is built in two parts: its own boxes shifted by TRAILER_OFFSET,
                // and the TRUCK boxes shifted by CAB_OFFSET.
                boolean trailer = vehicle.custom == null
                    && vehicle.shape == TrafficVehicle.Shape.TRAILER;
                addBoxes(obstacles, MillenniumCollision.boxes(vehicle),
                    x, y, z, fx, fz, slope, trailer ? VehicleRenderer.TRAILER_OFFSET : 0.0);
                if (trailer) addBoxes(obstacles, MillenniumCollision.TRUCK,
                    x, y, z, fx, fz, slope, VehicleRenderer.CAB_OFFSET);
                if (distance < half + 8.0) {
                    TrafficNetwork.VehicleKey key =
                        new TrafficNetwork.VehicleKey(stream, id);
                    // Copies this car's slices as boxes into a new list, so the later clear of the
                    // sublist does not affect CarPose.boxes.
                    List<class_238> boxes = obstacles.subList(before, obstacles.size())
                        .stream().map(class_265::method_1107).toList();
                    CarPose car = new CarPose(key, x, y, z, fx, fz, slope,
                        warm, vehicle, boxes);
                    nextCars.put(key, car);
                    if (transfer == null && !player.method_7325()) {
                        // Custom vehicles use longitudinal 0, so their doors sit beside the
                        // centre.
                        double longitudinal = vehicle.custom == null
                            ? VehicleOccupants.driverLongitudinal(vehicle) : 0.0;
                        // Checks both sides, 0.52 beyond the half width. A door counts only within
                        // 1.15 horizontally and 1.5 vertically, and the closest door over all cars
                        // is kept.
                        for (int sign : new int[] { -1, 1 }) {
                            double doorX = x + fx * longitudinal
                                - fz * sign * (halfWidth + .52);
                            double doorZ = z + fz * longitudinal
                                + fx * sign * (halfWidth + .52);
                            double reach = Math.hypot(eye.x() - doorX, eye.z() - doorZ);
                            if (reach < 1.15 && Math.abs(eye.y() - y) < 1.5
                                    && (door == null || reach < door.distance))
                                door = new Door(car, doorX, doorZ, reach);
                        }
                    }
                }
                // Moving cars get impact boxes shifted one tick back along their heading.
                double actualSpeed = following.speed(slot, speed);
                // Impact boxes are taken from every slice of the car, including slices that are
                // trimmed from the collision list afterwards.
                for (int i = before; i < obstacles.size(); i++) {
                    class_238 box = obstacles.get(i).method_1107();
                    // Cars slower than 0.5 make no impact boxes. At speed 10 each box moves back
                    // by 0.5 along the heading.
                    if (actualSpeed >= .5) {
                        movingBodies.add(new Impact(
                            box.method_1012(-fx * actualSpeed / 20.0, 0,
                                -fz * actualSpeed / 20.0),
                            fx, fz, actualSpeed));
                    }
                }
                // Collision slices are kept only within half length plus 5, and are dropped for a
                // player matching method_7325, so that player gets no car collision.
                if (distance > half + 5.0 || player.method_7325()) obstacles.subList(
                    before, obstacles.size()).clear();
        });
        // The three results are published together after the visit, so readers never see a
        // half-built set.
        cars = nextCars;
        impacts = movingBodies;
        bodies = obstacles;
    }

    /**
     * Returns true when the request is handled, including when a transfer is already pending or a
     * preset is unavailable. It returns false only when the preconditions for taking a car fail.
     */
    boolean takeVehicle(class_310 game) {
        Door selected = door; class_1132 server = game.method_1576();
        if (transfer != null) return true;
        if (selected == null || server == null || game.field_1724 == null
                || game.field_1755 != null || game.field_1724.method_7325()
                || game.field_1724.method_5765() || previous == null) {
            return false;
        }
        // Captured so that the server task and the client callback can tell whether this request
        // is still the current one.
        TrafficNetwork source = previous;
        CarPose car = selected.car;
        door = null;
        UUID player = game.field_1724.method_5667();
        // The pose snapshot is passed to the server thread so ejections can avoid the boxes of
        // other cars.
        Map<TrafficNetwork.VehicleKey, CarPose> nearby = cars;
        if (!ChassisTraffic.available() || car.model.custom != null) {
            game.field_1705.method_1758(class_2561.method_43471("traffic.take.no_preset"), false);
            return true;
        }
        transfer = source;
        // Marks the traffic car as held on the network until the transfer is cleared.
        source.held = new TrafficNetwork.Held(car.key, car.model, car.x, car.y, car.z,
            car.fx, car.fz, car.slope, car.warm);
        TrafficNetwork.Held request = source.held;
        server.execute(() -> {
            class_3218 level = server.method_30002();
            class_3222 owner = level.method_8503().method_3760().method_14602(player);
            long[] spawned = null;
            class_2561 failure = null;
            try {
                // Spawns only if the owner is in the server's method_30002 level, does not match
                // method_7325, and the car position passes method_22340.
                if (owner != null && owner.method_37908() == level && !owner.method_7325() &&
                        level.method_22340(class_2338.method_49637(car.x, car.y, car.z))) {
                    spawned = ChassisTraffic.spawn(owner, car.model.texture, car.x, car.y,
                        car.z, car.fx, car.fz, car.slope);
                    if (spawned != null) {
                        // Passengers are ejected only after a vehicle was actually spawned.
                        ejectPassengers(level, car, nearby, player);
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is shown to the player as its message; any other
                // runtime failure is logged and shown as a translated failure text.
                failure = class_2561.method_43470(e.getMessage());
            } catch (RuntimeException e) {
                TrafficClient.LOG.warn("Could not switch traffic car to a physical vehicle", e);
                failure = class_2561.method_43471("traffic.take.failed");
            }
            long[] result = spawned;
            class_2561 message = failure;
            game.execute(() -> {
                // Ignores the reply if the transfer was cleared or replaced while the server task
                // ran, for example after a level change.
                if (transfer != source || source.held != request) return;
                if (result == null) {
                    clearTransfer(false);
                    game.field_1705.method_1758(message == null
                        ? class_2561.method_43471("traffic.take.no_preset") : message, false);
                } else { physical = result; visibleDeadline = System.nanoTime() + 6_000_000_000L; }
            });
        });
        return true;
    }

    /**
     * replaced=true means the physical vehicle took the traffic car's place. The held key is then
     * kept in removed until last plus its stream's duration; update prunes the entry after that.
     */
    private void clearTransfer(boolean replaced) {
        if (transfer == null) return;
        TrafficNetwork.Held held = transfer.held;
        transfer.held = null;
        if (replaced && held != null) {
            transfer.removed.put(held.key(), last + held.key().stream().duration());
        }
        transfer = null; physical = null;
    }

    /**
     * Runs on the server thread. Seats come from VehicleOccupants.seeds and are placed on
     * alternating sides, starting from a random side.
     */
    private void ejectPassengers(class_3218 level, CarPose car,
            Map<TrafficNetwork.VehicleKey, CarPose> nearby, UUID player) {
        if (!level.method_22340(class_2338.method_49637(car.x, car.y, car.z))) return;
        pruneDrivers(level);
        if (car.model.custom != null) return;
        List<Long> seeds = VehicleOccupants.seeds(car.model, car.key.id());
        class_3222 owner = level.method_8503().method_3760().method_14602(player);
        // Each driver gets half of the owner's method_6063 value, or 10 if the owner is not found.
        double maxHealth = owner == null ? 10 : owner.method_6063() * .5;
        int side = level.field_9229.method_43056() ? 1 : -1;
        // Stops once 24 drivers exist in total, counting those left from earlier cars. Seats with
        // no free exit pose are skipped.
        for (int seat = 0; seat < seeds.size() && drivers.size() < MAX_INTERACTIVE_NPCS; seat++) {
            Ejection arrival = ejection(level, car, nearby, seat,
                seat % 2 == 0 ? side : -side);
            if (arrival == null) continue;
            // Spawn an interactive NPC/driver at the accepted exit pose.
            class_1646 driver = class_1299.field_6077.method_5883(level);
            if (driver == null) continue;
            driver.method_33574(arrival.feet);
            // Yaw from the exit direction: away = (1,0,0) gives atan2(-1, 0) = -90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-arrival.away.field_1352, arrival.away.field_1350));
            driver.method_36456(yaw);
            driver.method_5847(yaw);
            driver.method_5636(yaw);
            driver.method_5780("priteno_traffic_temporary_driver");
            driver.method_5977(true);
            // The driver starts in the downed pose and gets up later in tickDrivers.
            driver.method_18380(class_4050.field_18079);
            driver.method_5665(class_2561.method_43471(TrafficSkins.key(
                TrafficSkins.choose(seeds.get(seat)))));
            driver.method_5996(class_5134.field_23716).method_6192(maxHealth);
            driver.method_6033((float) maxHealth);
            driver.method_5996(class_5134.field_23719).method_6192(.30);
            // Only NPCs that method_8649 accepts are tracked. They get up 30 ticks later and are
            // discarded after 600 ticks, and fights is true when method_43057 returns below 0.3.
            if (level.method_8649(driver)) {
                long now = level.method_8510();
                drivers.add(new DriverReaction(driver, player, now + 30L,
                    now + 600L, driver.method_6051().method_43057() < .3f, arrival.away));
            }
        }
    }

    /**
     * Client tick entry point. It works only with an integrated server, when the game is not
     * paused, and in the level whose key equals class_1937.field_25179.
     */
    void tickImpacts(class_310 game, boolean trafficEnabled) {
        class_1132 server = game.method_1576();
        if (server == null || game.method_1493() || game.field_1687 == null
                || !game.field_1687.method_27983().equals(class_1937.field_25179)) return;
        // The take prompt is shown once per client level, while a door is in reach and no screen
        // is open.
        if (trafficEnabled && door != null && !prompted && game.field_1755 == null) {
            game.field_1705.method_1758(class_2561.method_43470("按 F 抢车"), false);
            prompted = true;
        }
        // With traffic disabled, the snapshots are empty. previousTickCars still advances, so
        // re-enabling traffic cannot carry across a gap.
        List<Impact> snapshot = trafficEnabled ? impacts : List.of();
        Map<TrafficNetwork.VehicleKey, CarPose> before = previousTickCars;
        Map<TrafficNetwork.VehicleKey, CarPose> after = trafficEnabled ? cars : Map.of();
        previousTickCars = after;
        if (game.field_1724 != null && !game.field_1724.method_7325()) {
            class_243 move = carry(game.field_1724, before, after);
            if (move != null) {
                // bodies is emptied during the carry move, so any clip call during that move
                // passes motion through unchanged; finally restores it even if the move throws.
                List<class_265> shapes = bodies; bodies = List.of();
                try { game.field_1724.method_5784(class_1313.field_6308, move); }
                finally { bodies = shapes; }
                // Standing on the roof: stop falling and count as on ground.
                if (move.field_1351 <= .17) {
                    class_243 velocity = game.field_1724.method_18798();
                    if (velocity.field_1351 < 0) {
                        game.field_1724.method_18800(velocity.field_1352,
                            0.0, velocity.field_1350);
                    }
                    game.field_1724.field_6017 = 0.0f;
                    game.field_1724.method_24830(true);
                }
            }
        }
        // before, after and snapshot are immutable snapshots taken on the client thread and handed
        // to the server task.
        server.execute(() -> {
            class_3218 level = server.method_30002();
            roofLevel = level; serverCars = Map.of(); carryMobs(level, before, after); serverCars = after; applyImpacts(level, snapshot);
            tickDrivers(level);
        });
    }

    /**
     * Called for a downward motion of a living, non-player entity in roofLevel. It shortens the
     * drop so the feet stop on a roof top. Example: feet 0.1 above a roof with motion -0.3 give
     * gap 0.1, so allowed = max(-0.3, -0.1) = -0.1.
     */
    class_243 keepOnRoof(class_1297 entity, class_243 motion) {
        if (motion.field_1351 >= 0 || entity instanceof class_3222 || entity.method_37908() != roofLevel
                || entity.method_7325() || !(entity instanceof class_1309)) return motion;
        class_238 foot = entity.method_5829();
        double allowed = motion.field_1351;
        for (CarPose car : serverCars.values()) {
            // Cars more than 12 away on x or z are skipped before their boxes are tested.
            if (Math.abs(car.x - entity.method_23317()) > 12
                    || Math.abs(car.z - entity.method_23321()) > 12) continue;
            for (class_238 roof : car.boxes) {
                double gap = foot.field_1322 - roof.field_1325;
                // gap of at least -0.04 allows feet that have sunk slightly into the roof, which
                // are then lifted by up to 0.04. Boxes must overlap the feet horizontally.
                if (gap >= -0.04 && gap + motion.field_1351 < 0
                        && foot.field_1320 > roof.field_1323 && foot.field_1323 < roof.field_1320
                        && foot.field_1324 > roof.field_1321 && foot.field_1321 < roof.field_1324) {
                    allowed = Math.max(allowed, Math.min(0.0, -gap));
                }
            }
        }
        // Returns the same motion object when nothing clamped it.
        return allowed == motion.field_1351 ? motion : new class_243(motion.field_1352, allowed, motion.field_1350);
    }

    /**
     * Shift that keeps an entity on the roof of the first car in before that still exists in
     * after. It returns null when the entity is rising faster than 0.12, or when no such roof
     * supports its feet.
     */
    private static class_243 carry(class_1309 entity,
            Map<TrafficNetwork.VehicleKey, CarPose> before,
            Map<TrafficNetwork.VehicleKey, CarPose> after) {
        if (entity.method_18798().field_1351 > .12) return null;
        class_238 feet = entity.method_5829();
        for (CarPose car : before.values()) {
            CarPose next = after.get(car.key);
            // A car that moved more than 4 in one tick is treated as relocated, not driven, and is
            // not followed.
            if (next == null || Math.hypot(next.x - car.x, next.z - car.z) > 4)
                continue;
            double roofY = support(car, feet, .25);
            if (!Double.isFinite(roofY)) continue;
            class_243 shift = car.carry(next, entity.method_23317(), entity.method_23321());
            // The roof under the shifted feet is searched with a looser tolerance. If none is
            // found, the car's own height change is used.
            double nextY = support(next, feet.method_997(shift), .32);
            double rise = Double.isFinite(nextY) ? nextY - feet.field_1322 : shift.field_1351;
            // Vertical movement is clamped to ±0.26 per tick, so a slope change cannot launch or
            // bury the entity.
            return new class_243(shift.field_1352,
                Math.max(-.26, Math.min(.26, rise)), shift.field_1350);
        }
        return null;
    }

    /**
     * Highest box top within tolerance of the feet bottom whose footprint overlaps the feet by
     * more than 0.03 on each side, or negative infinity when none does.
     */
    private static double support(CarPose car, class_238 feet, double tolerance) {
        double y = Double.NEGATIVE_INFINITY;
        for (class_238 box : car.boxes) {
            if (Math.abs(feet.field_1322 - box.field_1325) <= tolerance
                    && feet.field_1320 > box.field_1323 + .03
                    && feet.field_1323 < box.field_1320 - .03
                    && feet.field_1324 > box.field_1321 + .03
                    && feet.field_1321 < box.field_1324 - .03) {
                y = Math.max(y, box.field_1325);
            }
        }
        return y;
    }

    /**
     * Collects the method_18467 results of type class_1308 in a ±0.14 strip around each roof top.
     * The set removes mobs found on several boxes, so each mob is carried at most once.
     */
    private static void carryMobs(class_3218 level,
            Map<TrafficNetwork.VehicleKey, CarPose> before,
            Map<TrafficNetwork.VehicleKey, CarPose> after) {
        HashSet<class_1308> mobs = new HashSet<>();
        for (CarPose car : before.values()) for (class_238 roof : car.boxes) {
            class_238 strip = new class_238(roof.field_1323,
                roof.field_1325 - .14, roof.field_1321,
                roof.field_1320, roof.field_1325 + .14, roof.field_1324);
            mobs.addAll(level.method_18467(class_1308.class, strip));
        }
        for (class_1308 mob : mobs) {
            class_243 move = carry(mob, before, after);
            if (move != null) { mob.method_5784(class_1313.field_6308, move); mob.method_24830(true); }
        }
    }

    private record Ejection(class_243 feet, class_243 away) {
    }

    /**
     * Tries 18 exit points in order: the preferred side, then the other side; for each side the
     * seat row and 1.5 behind and ahead; for each of those, clearances of 1.25, 1.90 and 2.75
     * beyond the half width. The first valid floor wins.
     */
    private static Ejection ejection(class_3218 level, CarPose car,
            Map<TrafficNetwork.VehicleKey, CarPose> nearby, int seat, int side) {
        // Seats are ranked in pairs: seats 0 and 1 use the driver row, and seats 2 and 3 sit 1.35
        // further back.
        double along = VehicleOccupants.driverLongitudinal(car.model)
            - 1.35 * (seat / 2);
        // One random turn, (r - .5) * .5, is shared by all candidates of this seat and changes
        // only the facing, not the exit point.
        double yawOffset = (level.field_9229.method_43058() - .5) * .50;
        for (int sign : new int[] { side, -side }) {
            // Try the chosen side first, then the opposite one.
            class_243 outward = new class_243(-car.fz * sign, 0, car.fx * sign);
            class_243 facing = outward.method_1024((float) yawOffset);
            for (double foreAft : new double[] { along, along - 1.5, along + 1.5 })
            for (double clearance : new double[] { 1.25, 1.90, 2.75 }) {
                double offset = halfWidth(car.model) + clearance;
                double x = car.x + car.fx * foreAft + outward.field_1352 * offset;
                double z = car.z + car.fz * foreAft + outward.field_1350 * offset;
                Ejection result = findEjectionFloor(level, car, nearby, x, z, facing);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Scans five blocks downward, starting one block above the car's height, and returns the first
     * floor that fits both the standing box and the prone box.
     */
    private static Ejection findEjectionFloor(class_3218 level, CarPose car,
            Map<TrafficNetwork.VehicleKey, CarPose> nearby,
            double x, double z, class_243 facing) {
        class_2338 center = class_2338.method_49637(x, car.y + 1, z);
        if (!level.method_22340(center)) return null;
        for (int depth = 0; depth <= 4; depth++) {
            class_2338 ground = center.method_10087(depth);
            class_265 shape = level.method_8320(ground).method_26220(
                level, ground);
            // Only shape parts inside a 0.5-wide, 1.5-high column at the point count as floor.
            class_238 column = new class_238(x - .25, ground.method_10264(),
                z - .25, x + .25, ground.method_10264() + 1.5, z + .25);
            double floor = Double.NEGATIVE_INFINITY;
            for (class_238 box : shape.method_1090()) {
                class_238 support = box.method_996(ground);
                if (column.method_994(support)) {
                    floor = Math.max(floor, support.field_1325);
                }
            }
            if (!Double.isFinite(floor)) {
                continue;
            }
            // Only floors close to the car's height count.
            if (floor < car.y - 2.75 || floor > car.y + 1.15) {
                continue;
            }
            class_243 feet = new class_243(x, floor, z);
            // Room for a standing entity 0.64 wide and 1.95 high.
            class_238 standing = new class_238(x - .32, floor, z - .32,
                x + .32, floor + 1.95, z + .32);
            // Space for the downed rider lying along its facing direction.
            class_238 prone = new class_238(x - .36, floor, z - .36,
                x + .36, floor + .62, z + .36).method_1012(
                    facing.field_1352 * 1.60, 0, facing.field_1350 * 1.60)
                .method_1012(-facing.field_1352 * .55, 0,
                    -facing.field_1350 * .55);
            // The point is rejected if either box fails method_18026, if method_22345 holds for
            // the standing box, or if a living entity is inside the prone box.
            if (!level.method_18026(standing) || !level.method_18026(prone)
                    || level.method_22345(standing)
                    || !level.method_18467(class_1309.class, prone).isEmpty()) {
                continue;
            }
            // The nearby cars, taken from the client's pose snapshot, must not overlap either box,
            // so NPCs are not placed inside traffic.
            boolean overlapsTraffic = nearby.values().stream()
                .flatMap(other -> other.boxes.stream())
                .anyMatch(box -> box.method_994(prone) || box.method_994(standing));
            if (!overlapsTraffic) {
                return new Ejection(feet, facing);
            }
        }
        return null;
    }

    /**
     * Drops dead drivers. It also discards, via method_31472, and drops drivers that are in
     * another level, have expired, or whose player is not in the level.
     */
    private void pruneDrivers(class_3218 level) {
        long now = level.method_8510();
        drivers.removeIf(reaction -> {
            class_1646 driver = reaction.driver;
            if (!driver.method_5805()) return true;
            if (driver.method_37908() != level || now >= reaction.expires
                    || level.method_18470(reaction.player) == null) {
                driver.method_31472();
                return true;
            }
            return false;
        });
    }

    /**
     * Runs each server tick. Drivers stay in the downed pose until rise, switch to the other pose,
     * and 7 ticks later get method_5977(false) and begin reacting.
     */
    private void tickDrivers(class_3218 level) {
        long now = level.method_8510(); pruneDrivers(level);
        for (DriverReaction reaction : drivers) {
            class_1646 driver = reaction.driver;
            if (now < reaction.rise) {
                driver.method_18380(class_4050.field_18079);
                continue;
            }
            if (driver.method_18376() != class_4050.field_18076) {
                driver.method_18380(class_4050.field_18076);
            }
            if (now < reaction.rise + 7) continue;
            driver.method_5977(false);
            class_1657 player = level.method_18470(reaction.player);
            if (player == null || player.method_7325()) continue;
            // Distances are compared squared: 4.0 means within 2 blocks and 24*24 means within 24.
            double distance = driver.method_5858(player);
            if (reaction.fights) {
                // Fighters deal 2.0 damage on ticks divisible by 20 when close, and otherwise set
                // a path to the player on ticks divisible by 8.
                if (distance < 4.0 && now % 20L == 0L) {
                    driver.method_6104(class_1268.field_5808);
                    player.method_5643(level.method_48963().method_48812(driver), 2.0f);
                } else if (now % 8L == 0L) {
                    driver.method_5942().method_6335(player, 1.0);
                }
            } else if (distance < 24 * 24 && (now == reaction.rise + 7 || now % 16L == 0L)) {
                class_243 delta = driver.method_19538().method_1020(player.method_19538())
                    .method_18805(1, 0, 1);
                // Below 1 block squared the direction away from the player is unreliable, so the
                // stored escape direction is used.
                class_243 direction = delta.method_37268() < 1
                    ? reaction.escapeDirection : delta.method_1029();
                // Tries a point 9 blocks away in the chosen direction, and falls back to the
                // escape direction if no path can be set.
                for (class_243 away : new class_243[] { direction,
                        reaction.escapeDirection }) {
                    class_243 target = driver.method_19538().method_1019(
                        away.method_1021(9));
                    if (driver.method_5942().method_6337(
                            target.field_1352, target.field_1351, target.field_1350, 1.35)) {
                        break;
                    }
                }
            }
        }
    }

    private void applyImpacts(class_3218 level, List<Impact> snapshot) {
        // lastHit is cleared when the server level changes, so UUIDs from another level do not
        // block hits.
        if (impactLevel != level) { lastHit.clear(); impactLevel = level; }
        long tick = level.method_8510();
        lastHit.values().removeIf(last -> tick - last >= 20);
        HashMap<class_1309, Impact> contacts = new HashMap<>();
        for (Impact impact : snapshot) {
            // Hits only living, non-spectator entities whose feet lie below the box top minus
            // 0.14, so entities standing on the roof are not hit.
            for (class_1309 entity : level.method_8390(class_1309.class, impact.bounds,
                    mob -> mob.method_5829().field_1322 < impact.bounds.field_1325 - .14
                        && mob.method_5805() && !mob.method_7325()
                        && !lastHit.containsKey(mob.method_5667()))) {
                // An entity touched by several boxes keeps the fastest impact.
                contacts.merge(entity, impact, (a, b) -> a.speed >= b.speed ? a : b);
            }
        }
        contacts.forEach((entity, impact) -> {
            class_5819 random = entity.method_6051();
            // Speed sets the tier: 5 gives tier 0, 12 gives tier 1 (8 ≤ 12 < 18), and 18 or more
            // gives tier 2.
            int tier = impact.speed < 8 ? 0 : impact.speed < 18 ? 1 : 2;
            float damage = switch (tier) {
                case 0 -> .5f + random.method_43048(4) * .5f;
                case 1 -> 2f + random.method_43048(5) * .5f;
                default -> 6f + random.method_43048(5) * .5f;
            };
            // The cooldown is recorded before damage, so even a rejected hit blocks further hits
            // for 20 ticks.
            lastHit.put(entity.method_5667(), tick);
            if (!entity.method_5643(level.method_48963().method_48830(), damage)) return;
            double horizontal = switch (tier) {
                case 0 -> .20 + random.method_43058() * .12;
                case 1 -> .72 + random.method_43058() * .35;
                default -> 1.28 + random.method_43058() * 1.20;
            };
            double lift = tier == 2 ? .58 : tier == 1 ? .28 : .12;
            // Knockback follows the car's heading, with a lift and horizontal strength that grow
            // with the tier.
            entity.method_18800(impact.fx * horizontal, lift, impact.fz * horizontal);
            entity.field_6037 = true;
        });
    }

    /**
     * Each box row is minX, minY, minZ, maxX, maxY, maxZ in car space: x along the car, y up, z
     * across. The row is cut along x into equal slices, and each slice is pitched by slope and
     * turned by (fx, fz).
     */
    private static void addBoxes(List<class_265> out, double[][] boxes, double x, double y,
            double z, double fx, double fz, double slope, double shift) {
        // slope is rise over run. slope 1 gives cos ≈ 0.707 and sin ≈ 0.707.
        double cos = 1.0 / Math.sqrt(1.0 + slope * slope);
        double sin = slope * cos;
        for (double[] b : boxes) {
            // Split each box into slices about 0.25 long so the collision
            // follows the slope.
            int n = (int) Math.ceil((b[3] - b[0]) / .25);
            double step = (b[3] - b[0]) / n;
            for (int i = 0; i < n; i++) {
                double u = b[0] + shift + (i + .5) * step;
                double v = (b[1] + b[4]) / 2, w = (b[2] + b[5]) / 2;
                // Rotates the slice centre (u, v) in the vertical plane by the slope angle.
                double forward = u * cos - v * sin;
                double cy = y + u * sin + v * cos;
                double cx = x + fx * forward - fz * w;
                double cz = z + fz * forward + fx * w;
                double h = (b[4] - b[1]) / 2, d = (b[5] - b[2]) / 2;
                // Half extents of the pitched slice's bounding rectangle, along the car and
                // vertically.
                double l = step * cos / 2 + h * Math.abs(sin);
                double ey = step * Math.abs(sin) / 2 + h * cos;
                // Axis-aligned half extents that enclose the slice after turning by the heading.
                double ex = Math.abs(fx) * l + Math.abs(fz) * d;
                double ez = Math.abs(fz) * l + Math.abs(fx) * d;
                out.add(class_259.method_1078(new class_238(cx - ex, cy - ey,
                    cz - ez, cx + ex, cy + ey, cz + ez)));
            }
        }
    }

    /**
     * Custom vehicles supply their own value; for presets, unlisted shapes use the widest value.
     */
    static double halfWidth(TrafficVehicle v) {
        if (v.custom != null) {
            return v.custom.halfWidth();
        }
        return switch (v.shape) {
            case CAR -> .92;
            case FORKLIFT -> .76;
            case VAN -> 1.05;
            default -> 1.23;
        };
    }

    static double height(TrafficVehicle v) {
        if (v.custom != null) {
            return v.custom.height();
        }
        return switch (v.shape) {
            case CAR -> 1.46;
            case FORKLIFT, VAN, AIRPORT_TUG -> 2.15;
            default -> 2.9;
        };
    }

    /**
     * Descending onto a roof within 0.09 only shortens the fall to the roof top. Otherwise the
     * motion is swept against bodies along y, then x, then z, and each later axis uses the box
     * moved by the earlier results.
     */
    class_243 clip(class_238 box, class_243 motion) {
        if (bodies.isEmpty()) return motion;
        if (motion.field_1351 <= 0) {
            for (CarPose car : cars.values()) {
                double roof = support(car, box, .09);
                if (Double.isFinite(roof) && roof >= box.field_1322 + motion.field_1351) {
                    return new class_243(motion.field_1352,
                        Math.min(0, roof - box.field_1322), motion.field_1350);
                }
            }
        }
        double y = class_259.method_1085(class_2350.class_2351.field_11052, box, bodies, motion.field_1351);
        box = box.method_989(0, y, 0);
        double x = class_259.method_1085(class_2350.class_2351.field_11048, box, bodies, motion.field_1352);
        double z = class_259.method_1085(class_2350.class_2351.field_11051, box.method_989(x, 0, 0), bodies, motion.field_1350);
        return new class_243(x, y, z);
    }
}
