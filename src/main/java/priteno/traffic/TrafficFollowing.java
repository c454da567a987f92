/*
 * Adjusts the speed of nearby traffic each frame so that cars follow one another and stop for
 * obstacles. network.visit is collected into per-stream lists of cars, each sorted front to back.
 * For every car a target speed is found from its clearance to structure boxes (refreshed at most
 * every 0.15 s), living entities, the player and the car ahead. A smoothed braking model then
 * produces a speed fraction per slot, which speed() applies to nominal speeds; lost time is added
 * to network.delays. The same pass drives horns, pass-by sounds and an occasional chat line. Slot
 * state is replaced when a new car id appears and dropped after 12 s unseen.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

final class TrafficFollowing {
    /**
     * RANGE bounds both the cars visited and the obstacle search. BRAKING and ACCELERATION are
     * per-second rates, HEADWAY is a time gap in seconds, and MAX_BRAKE caps the smoothed
     * deceleration.
     */
    private static final double RANGE = 144.0;
    private static final double BRAKING = 3.2;
    private static final double ACCELERATION = 3.0;
    private static final double HEADWAY = 0.65;
    private static final double BRAKE_RESPONSE = 0.35;
    private static final double MAX_BRAKE = 6.0;
    /**
     * The line shown is chosen by floorMod of the speaker seed, so the same car and vehicle always
     * produce the same line.
     */
    private static final String[] DRIVER_LINES = {
        "\u2026\u2026", "\u627e\u6b7b\u5417\uff1f\uff01", "\u522b\u6765\u78b0\u74f7\u6211\u3002",
        "\u4f60\u60f3\u5e72\u561b\uff1f", "\u5e86\u5e78\u6211\u5239\u4f4f\u4e86\uff01"
    };

    /**
     * A snapshot of one visible car for this frame. fx and fz give its heading in the horizontal
     * plane, and progress is its distance along the stream.
     */
    private record Car(TrafficNetwork.Slot slot, long id, class_243 position, double fx, double fz,
                       double speed, double progress, TrafficVehicle vehicle, MillenniumCollision.Length length) {
    }

    /**
     * fraction multiplies nominal speed (1.0 means unhindered). brake is the current smoothed
     * deceleration. passed blocks a second pass-by sound until the player moves clear, and spoke
     * limits the driver to one line per blocking episode.
     */
    private static final class Motion {
        double fraction = 1.0;
        double brake;
        double lastSeen;
        double nextHorn;
        long id;
        TrafficHorn horn;
        TrafficPassBy passBy;
        boolean passed;
        boolean spoke;
    }

    private final Map<TrafficNetwork.Slot, Motion> motion = new HashMap<>();
    private double lastStructures;
    private double nextDialogue;
    private List<class_238> structures = List.of();

    /**
     * Hands every live horn and pass-by sound to method_4870 of client.method_1483() before
     * forgetting them. Setting lastStructures to negative infinity forces a structure refresh on
     * the next update.
     */
    void reset(class_310 client, TrafficNetwork network) {
        for (var state : motion.values()) {
            if (state.horn != null) client.method_1483().method_4870(state.horn);
            if (state.passBy != null) client.method_1483().method_4870(state.passBy);
        }
        motion.clear();
        network.delays.clear();
        structures = List.of();
        lastStructures = Double.NEGATIVE_INFINITY;
        nextDialogue = 0.0;
    }

    /**
     * Slots with no state run at nominal speed; e.g. nominal 10 with fraction 0.4 gives 4.
     */
    double speed(TrafficNetwork.Slot slot, double nominal) {
        var state = slot == null ? null : motion.get(slot);
        return state == null ? nominal : nominal * state.fraction;
    }

    /**
     * Does nothing when no time has passed or client.field_1687 is null. Other slots keep their
     * last fraction until pruned.
     */
    void update(class_310 client, TrafficNetwork network, double now, double dt, double density,
                TrafficNetwork.Point eye) {
        if (dt <= 0.0 || client.field_1687 == null) {
            return;
        }
        var lanes = new IdentityHashMap<TrafficNetwork.Stream, List<Car>>();
        network.visit(now, eye, RANGE, density, (x, y, z, fx, fz, slope, distance, strength,
            vehicle, warming, stream, id, speed, slot, progress) -> {
            // Weakly visible cars, and cars more than 26 blocks above or below the player, are
            // left at nominal speed.
            if (slot == null || strength < 0.32f
                    || Math.abs(y - eye.y()) > 26.0) {
                return;
            }
            lanes.computeIfAbsent(stream, ignored -> new ArrayList<>())
                .add(new Car(slot, id, new class_243(x, y, z), fx, fz, speed, progress, vehicle,
                    MillenniumCollision.length(vehicle)));
        });

        // Scanning structures is throttled to once per 0.15 s; entity boxes below are still
        // gathered every frame.
        if (now - lastStructures >= 0.15) {
            structures = PhysicalStructureMap.obstacles(client.field_1687, eye, RANGE + 30.0);
            lastStructures = now;
        }
        // The entity search box reaches 30 blocks beyond RANGE horizontally and 28 blocks up and
        // down.
        var nearby = new class_238(eye.x() - RANGE - 30.0, eye.y() - 28.0,
            eye.z() - RANGE - 30.0, eye.x() + RANGE + 30.0,
            eye.y() + 28.0, eye.z() + RANGE + 30.0);
        var obstacles = new ArrayList<>(structures);
        // The player is excluded here and handled separately, so that the code can tell when the
        // player alone is what stops a car.
        for (var entity : client.field_1687.method_8390(class_1309.class, nearby,
            candidate -> candidate.method_5805() && !candidate.method_7325()
                && !candidate.method_5765())) {
            if (entity != client.field_1724) {
                obstacles.add(entity.method_5829());
            }
        }
        // Uses the same method_5765 and method_7325 checks as the entity filter; when either is
        // true the player is not an obstacle.
        var player = client.field_1724.method_5765()
            || client.field_1724.method_7325() ? null : client.field_1724.method_5829();

        for (var entry : lanes.entrySet()) {
            var cars = entry.getValue();
            // Sorted by descending progress, so the list runs front to back and each car's leader
            // is the car handled just before it.
            cars.sort(Comparator.comparingDouble(Car::progress).reversed());
            // On a loop stream the frontmost car follows the rearmost one, whose progress is
            // shifted by one stream length. E.g. length 100 with cars at 95 and 5 gives a leader
            // progress of 105.
            Car leader = entry.getKey().loop() && cars.size() > 1 ? cars.get(cars.size() - 1) : null;
            double leaderProgress = leader == null ? 0.0
                : leader.progress + entry.getKey().length();
            for (var car : cars) {
                double otherClear = clearance(car, obstacles);
                double playerClear = player == null ? Double.POSITIVE_INFINITY
                    : clearance(car, player);
                double clear = Math.min(otherClear, playerClear);
                // The player counts as the blocker only within 2.75 blocks and when nearer than
                // every other obstacle.
                boolean playerBlocks = playerClear <= 2.75
                    && playerClear < otherClear;
                var state = motion.get(car.slot);
                // A slot reused by a different car id gets fresh state, and the old car's sounds
                // are stopped first.
                boolean fresh = state == null || state.id != car.id;
                if (fresh) {
                    if (state != null) {
                        if (state.horn != null) client.method_1483().method_4870(state.horn);
                        if (state.passBy != null) client.method_1483().method_4870(state.passBy);
                    }
                    state = new Motion();
                    state.id = car.id;
                    motion.put(car.slot, state);
                }
                double previous = car.speed * state.fraction;
                double target = approachSpeed(clear, 1.65, 0.0);
                // The horn distance grows with speed squared; e.g. at 12 it is 144 / 16 + 4 = 13,
                // and it never drops below 8.
                double hornDistance = Math.max(8.0, previous * previous / 16.0 + 4.0);
                boolean wantHorn = clear < hornDistance;
                if (leader != null) {
                    double gap = leaderProgress - car.progress
                        - car.length.front() - leader.length.rear();
                    double neighbourSpeed = speed(leader.slot, leader.speed);
                    // A stopped car just ahead is what holds this one, not the player.
                    if (gap <= playerClear + 1.0 && neighbourSpeed < 0.5) {
                        playerBlocks = false;
                    }
                    if (gap < hornDistance && (neighbourSpeed < previous * 0.75
                            || (gap < 2.75 && neighbourSpeed < 0.5))) {
                        wantHorn = true;
                    }
                    // The leader is followed with a 2.0 standstill gap at the leader's current
                    // adjusted speed, not its nominal speed.
                    target = Math.min(target, approachSpeed(gap, 2.0, neighbourSpeed));
                }
                state.lastSeen = now;
                double commanded = Math.min(car.speed, target);
                // A fresh car starts at its commanded speed, so it shows no braking transient on
                // its first frame.
                double pace = fresh ? commanded : previous;
                // The wanted deceleration is the speed excess divided by BRAKE_RESPONSE, capped at
                // 6; e.g. pace 8 against commanded 5 gives 3 / 0.35 ≈ 8.57, which is capped to 6.
                double wanted = Math.max(0.0, Math.min(MAX_BRAKE,
                    (pace - commanded) / BRAKE_RESPONSE));
                // Braking force eases toward the wanted deceleration.
                state.brake += (wanted - state.brake)
                    * -Math.expm1(-dt / BRAKE_RESPONSE);
                // Speed falls by brake·dt but never below commanded, or rises at ACCELERATION but
                // never above it. A weak brake can therefore take several frames to reach the
                // target.
                double next = commanded < pace ? Math.max(commanded, pace - state.brake * dt)
                    : Math.min(commanded, pace + ACCELERATION * dt);
                state.fraction = next / car.speed;
                if (state.fraction < 1.0) {
                    // Adds the time lost this frame; e.g. dt 0.05 at fraction 0.6 adds 0.02.
                    network.delays.merge(car.slot, dt * (1.0 - state.fraction), Double::sum);
                }

                // A driver speaks only when the player is the blocker and the car has nearly
                // stopped (below 0.35). There is a shared 5 s cooldown across all cars, and
                // vehicles with a custom value never speak.
                if (!playerBlocks) {
                    state.spoke = false;
                } else if (next < 0.35 && !state.spoke && now >= nextDialogue
                        && car.vehicle.custom == null) {
                    long seed = VehicleOccupants.speakerSeed(car.vehicle, car.id);
                    client.field_1705.method_1743().method_1812(
                        class_2561.method_43469("chat.type.text", class_2561.method_43471(TrafficSkins.key(
                            TrafficSkins.choose(seed))), class_2561.method_43470(
                                DRIVER_LINES[Math.floorMod(seed, DRIVER_LINES.length)])));
                    state.spoke = true;
                    nextDialogue = now + 5.0;
                }
                if (state.horn != null) {
                    state.horn.move(car.position);
                }
                // A horn needs the car within 80 blocks of the eye (compared as squared distance)
                // and its own cooldown to have passed. The cooldown is the horn's duration plus a
                // random 5–10 s. Horns are urgent when pace is at least 13.
                if (wantHorn && now >= state.nextHorn
                        && car.position.method_1028(eye.x(), eye.y(),
                            eye.z()) < 80.0 * 80.0) {
                    var horn = TrafficHorn.create(client, car.vehicle, pace >= 13.0, car.position);
                    client.method_1483().method_4873(horn);
                    state.horn = horn;
                    state.nextHorn = now + horn.duration() + ThreadLocalRandom.current().nextDouble(5.0, 10.0);
                }
                if (state.passBy != null) {
                    state.passBy.move(car.position);
                }
                // TrafficPassBy.approaching returns null until it decides a sound should play.
                // Once it plays, passed stays true until the re-arm test below clears it.
                if (!state.passed) {
                    var passBy = TrafficPassBy.approaching(client, car.position, car.fx, car.fz,
                        next, car.vehicle, car.length.front() + car.length.rear(), eye);
                    if (passBy != null) {
                        state.passBy = passBy;
                        state.passed = true;
                        client.method_1483().method_4873(passBy);
                    }
                } else {
                    // ahead is the eye's offset projected onto the car's heading: positive means
                    // the player is in front of the car.
                    double ahead = (eye.x() - car.position.field_1352) * car.fx
                        + (eye.z() - car.position.field_1350) * car.fz;
                    // The pass-by sound re-arms only once the player is well behind (over 35) or
                    // ahead (over 50) along the car's heading.
                    if (ahead < -35.0 || ahead > 50.0) {
                        state.passed = false;
                    }
                }
                // This car becomes the leader for the next car back, at its unshifted progress.
                leader = car;
                leaderProgress = car.progress;
            }
        }

        // State for slots unseen for 12 s is dropped; any sound objects it held are not stopped
        // here.
        motion.entrySet().removeIf(entry -> now - entry.getValue().lastSeen >= 12.0);
    }

    /**
     * Finds the speed from which the car can settle behind the obstacle. It allows HEADWAY seconds
     * of reaction and then brakes at BRAKING, solving for speed given the usable distance. E.g.
     * gap 20, standstill 2, neighbour 0: usable 18, carried 2.08, sqrt(4.33 + 115.2) − 2.08 ≈
     * 8.85. Inside the standstill gap it falls to at most the neighbour's speed, and to 0 when gap
     * ≤ standstill.
     */
    private static double approachSpeed(double gap, double standstillGap, double neighbourSpeed) {
        double usable = gap - standstillGap - HEADWAY * neighbourSpeed;
        if (usable <= 0.0) {
            return Math.min(neighbourSpeed, Math.max(0.0, gap - standstillGap) / HEADWAY);
        }
        double carried = neighbourSpeed + BRAKING * HEADWAY;
        return Math.sqrt(carried * carried + 2.0 * BRAKING * usable) - BRAKING * HEADWAY;
    }

    /**
     * Nearest clearance over all boxes; an empty list gives positive infinity (no limit).
     */
    private static double clearance(Car car, List<class_238> boxes) {
        double nearest = Double.POSITIVE_INFINITY;
        for (var box : boxes) {
            nearest = Math.min(nearest, clearance(car, box));
        }
        return nearest;
    }

    /**
     * Ignores boxes outside the car's vertical span, from 0.13 above its position to its vehicle
     * height, and boxes whose centre is over 155 blocks away on either axis. It then tests whether
     * the box lies within the car's half-width plus 0.20, with the box's half-extents projected
     * onto the car's sideways axis. The result is forward distance minus projected half-length
     * minus the car's front length, and may be negative when the box already overlaps the nose.
     * Boxes centred behind the car, or wholly behind its front minus 0.30, are ignored.
     */
    private static double clearance(Car car, class_238 box) {
        if (box.field_1325 < car.position.field_1351 + 0.13
                || box.field_1322 >= car.position.field_1351
                    + NearTraffic.height(car.vehicle)) {
            return Double.POSITIVE_INFINITY;
        }
        double boxX = (box.field_1323 + box.field_1320) * 0.5;
        double boxZ = (box.field_1321 + box.field_1324) * 0.5;
        double dx = boxX - car.position.field_1352;
        double dz = boxZ - car.position.field_1350;
        // Boxes far from the car cannot affect its braking.
        if (Math.abs(dx) > 155.0 || Math.abs(dz) > 155.0) {
            return Double.POSITIVE_INFINITY;
        }
        double halfX = (box.field_1320 - box.field_1323) * 0.5;
        double halfZ = (box.field_1324 - box.field_1321) * 0.5;
        double widthRadius = NearTraffic.halfWidth(car.vehicle) + 0.20;
        double side = Math.abs(dx * car.fz - dz * car.fx);
        if (side > widthRadius + halfX * Math.abs(car.fz) + halfZ * Math.abs(car.fx)) {
            return Double.POSITIVE_INFINITY;
        }
        double center = dx * car.fx + dz * car.fz;
        double radius = halfX * Math.abs(car.fx) + halfZ * Math.abs(car.fz);
        if (center <= 0.0 || center + radius < car.length.front() - 0.30) {
            return Double.POSITIVE_INFINITY;
        }
        return center - radius - car.length.front();
    }
}
