/*
 * Places and animates pedestrians walking along both edges of each pedestrian road segment near
 * the camera. draw works out each walker's position every frame from the time and from random
 * streams seeded per road, segment and walker. Walkers therefore need no stored state unless they
 * react to the player. Those reactions are kept in a map keyed by lane and slot, and the map is
 * cleared when the network changes or time runs backward. walkSurface finds a free standing height
 * for each walker, and render poses and draws one of two models, which are built lazily and
 * dropped by reload.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_761;

import org.joml.Quaternionf;

final class RoadPedestrians {
    private record Walker(String road, int segment, int side, int slot) {}
    /**
     * Key for one walking lane: a road id, the index of the segment's end point, and side -1 or
     * +1.
     */
    private record Side(String road, int segment, int side) {}
    /**
     * Per-walker state while reacting to the player: offset is the current sideways shift eased
     * toward sidestep, delay is how many metres the walker lags its scheduled position, last is
     * the last update time, and individual is the slot identity the state belongs to.
     */
    private static final class Reaction {
        double offset, delay, last, sidestep;
        long individual = Long.MIN_VALUE;
        boolean waiting;
    }
    /**
     * Inner map is keyed by the walker identity reduced modulo the lane's walker count.
     */
    private final Map<Side, Map<Integer, Reaction>> reactions = new HashMap<>();
    private TrafficNetwork previousNetwork;
    private double previousTime;
    /**
     * Built on first render and reset by reload.
     */
    private class_591<?> wide, slim;

    void reload() {
        wide = null;
        slim = null;
    }

    void draw(VehicleRenderContext context, TrafficNetwork network, class_243 camera, double seconds, double clearance) {
        if (context.consumers() == null
                || context.matrixStack() == null || network.pedestrianRoads.isEmpty()) return;
        // Stored delays only make sense for the same network and a time that keeps increasing, so
        // a new network or a rewind discards them all.
        if (previousNetwork != network || seconds < previousTime) reactions.clear();
        previousNetwork = network;
        previousTime = seconds;
        // Forget reactions that have not been updated for a while
        reactions.values().removeIf(group -> {
            group.values().removeIf(reaction -> seconds - reaction.last > 15);
            return group.isEmpty();
        });
        class_746 player = class_310.method_1551().field_1724;
        // When these checks fail, playerPosition stays null, so no new reaction starts and
        // existing ones are never blocked.
        class_243 playerPosition = player == null || player.method_7325() || player.method_5765()
                ? null : player.method_19538();

        // For roads without a fixed vehicle, the widest half-width among custom vehicles with
        // positive weight is used, and it is never below 1.5.
        double widest = 1.5;
        for (CustomVehicles.Entry entry : CustomVehicles.entries())
            if (entry.options().weight() > 0) widest = Math.max(widest, entry.vehicle().custom.halfWidth());
        class_2338.class_2339 supportPosition = new class_2338.class_2339();
        for (TrafficNetwork.Road road : network.pedestrianRoads) {
            List<TrafficNetwork.Point> points = road.points();
            for (int i = 1; i < points.size(); i++) {
                TrafficNetwork.Point origin = points.get(i - 1), destination = points.get(i);
                double carHalf = road.vehicle() == null ? widest : NearTraffic.halfWidth(road.vehicle());
                // Distance from the road centre to the outermost lane's centre; for example, width
                // 8 with 2 lanes gives 8*(0.5-1/4)=2 one-way and 8*(0.5-1/8)=3 two-way.
                double centre = road.width() * (0.5 - 1 / ((road.oneWay() ? 2 : 4) * (double) road.lanes()));
                // Walkers keep outside both the road edge and the widest car in the outer lane;
                // for example, centre 3 and carHalf 1.5 give max(4, 4.5)=4.5 plus clearance.
                double edge = Math.max(road.width() * 0.5, centre + carHalf) + clearance;
                // Segments whose bounding box, widened by this margin, does not contain the camera
                // are skipped.
                double margin = 51 + 35 + edge;
                if (camera.field_1352 < Math.min(origin.x(), destination.x()) - margin
                        || camera.field_1352 > Math.max(origin.x(), destination.x()) + margin
                        || camera.field_1350 < Math.min(origin.z(), destination.z()) - margin
                        || camera.field_1350 > Math.max(origin.z(), destination.z()) + margin) continue;
                double dx = destination.x() - origin.x(), dz = destination.z() - origin.z();
                double length = origin.distance(destination), fx = dx / length, fz = dz / length;
                // The same seed every frame replays the same draws, so speed, count and phase stay
                // stable; the draw order per side must not change.
                SplittableRandom random = new SplittableRandom(31L * road.id().hashCode() + i);
                double projected = (camera.field_1352 - origin.x()) * fx + (camera.field_1350 - origin.z()) * fz;
                // Metres between walkers on one side; for example, 20 pedestrians gives 100 m, and
                // 0 gives infinity, which leads to count 0 and the side is skipped.
                double spacing = 2000 / (double) road.pedestrians();
                for (int side = -1; side <= 1; side += 2) {
                    double speed = random.nextDouble(1, 1.65);
                    // Walkers loop over the segment plus 5 m, and the extra stretch is hidden by
                    // the 0.35 m end cut below.
                    double cycle = length + 5;
                    double exactCount = length / spacing;
                    // Stochastic rounding: an exact count of 2.3 becomes 3 with probability 0.3
                    // and 2 otherwise.
                    int count = (int) exactCount + (random.nextDouble() < exactCount % 1 ? 1 : 0);
                    if (count == 0) continue;
                    double interval = cycle / count;
                    // Phase is measured in intervals; for example, interval 10 and phase 12.4 give
                    // integerPhase 12 and a distance of 4 m into the current slot.
                    double phase = (seconds * speed + random.nextDouble(cycle)) / interval;
                    long integerPhase = (long) Math.floor(phase);
                    double distance = (phase - integerPhase) * interval;
                    // Side -1 walkers move from destination to origin, so the camera position is
                    // measured in their walking direction.
                    double along = side > 0 ? projected : length - projected;
                    // Only slots within 84 m (51+33) along the walking direction are visited.
                    int first = Math.max(0, (int) Math.floor((along - 51 - 33) / interval));
                    int end = Math.min(count, (int) Math.ceil((along + 51 + 33) / interval) + 1);
                    Side key = new Side(road.id(), i, side);
                    Map<Integer, Reaction> active = reactions.get(key);
                    ArrayList<Integer> slots = new ArrayList<>(Math.max(0, end - first));
                    for (int slot = first; slot < end; ++slot) slots.add(slot);
                    // Keep walkers with an active reaction even when they are outside the visible slot range
                    if (active != null) for (int slot : active.keySet()) {
                        // Inverts mapSlot = floorMod(slot - integerPhase, count); for example,
                        // count 5, phase 12 and mapSlot 1 give slot 3.
                        int visible = Math.floorMod(slot + integerPhase, count);
                        // Slots already inside the window are not added again, so no walker is
                        // drawn twice.
                        if (visible < first || visible >= end) slots.add(visible);
                    }
                    for (int slot : slots) {
                        // As integerPhase rises by one, the walker moves to the next slot, so this
                        // difference stays fixed and identifies the walker.
                        long individualSlot = slot - integerPhase;
                        // Seeding by identity rather than slot keeps jitter, lane offset, skin and
                        // gait the same while the walker advances.
                        SplittableRandom walkerRandom = new SplittableRandom(31 * (long) road.id().hashCode()
                                + 17L * i + individualSlot * 97 + side);
                        double progressed = slot * interval + distance
                                + walkerRandom.nextDouble(-0.2, 0.2) * Math.min(interval, 15);
                        // 60% of walkers try to sidestep instead of stopping.
                        boolean wantsToPass = walkerRandom.nextDouble() < 0.6;
                        // Walkers stand 0 to 0.7 m beyond the edge on their side.
                        double lateral = side * (edge + walkerRandom.nextDouble(0, 0.7));
                        int skinSeed = walkerRandom.nextInt(TrafficSkins.count());
                        double offset = walkerRandom.nextDouble(6.0);
                        if (side < 0) progressed = length - progressed;
                        // The perpendicular (-fz, fx) scaled by lateral puts side +1 walkers to
                        // the left of the origin-to-destination direction.
                        double x = origin.x() + fx * progressed - fz * lateral;
                        double z = origin.z() + fz * progressed + fx * lateral;
                        int mapSlot = Math.floorMod(individualSlot, count);
                        Reaction reaction = active == null ? null : active.get(mapSlot);
                        // Walkers without a reaction beyond 82 m are dropped early, while reacting
                        // ones are always updated.
                        if (reaction == null && Math.hypot(x - camera.field_1352, z - camera.field_1350) > 82) continue;

                        double facingX = fx * side, facingZ = fz * side, animationScale = 1;
                        double terrainY = origin.y() + (destination.y() - origin.y())
                                * progressed / length + 1;
                        // When the loop wraps a new walker onto this slot, a waiting walker keeps
                        // its identity by taking one lap off its delay; any other reaction is
                        // dropped.
                        if (reaction != null && reaction.individual != individualSlot) {
                            if (reaction.waiting) {
                                reaction.delay -= cycle;
                                reaction.individual = individualSlot;
                            } else {
                                active.remove(mapSlot);
                                reaction = null;
                            }
                        }
                        // A reaction starts when the player is within 3 m horizontally and 1.5 m
                        // vertically of the walker's road height.
                        if (reaction != null || (playerPosition != null
                                && Math.abs(playerPosition.field_1351 - terrainY) < 1.5
                                && Math.hypot(playerPosition.field_1352 - x, playerPosition.field_1350 - z) < 3)) {
                            if (reaction == null) {
                                reaction = new Reaction();
                                reaction.last = seconds;
                                reaction.individual = individualSlot;
                                if (active == null) {
                                    active = reactions.computeIfAbsent(key, ignored -> new HashMap<>());
                                }
                                active.put(mapSlot, reaction);
                            }
                            // The accumulated delay is applied against the walking direction
                            // before testing for blocking.
                            progressed -= side * reaction.delay;
                            x = origin.x() + fx * progressed - fz * lateral;
                            z = origin.z() + fz * progressed + fx * lateral;
                            terrainY = origin.y() + (destination.y() - origin.y())
                                    * progressed / length + 1;
                            // With no player, the 999 offsets place the player far away, so
                            // forward or across becomes large and any sidestep is released below.
                            double toPlayerX = playerPosition == null ? 999 : playerPosition.field_1352 - x;
                            double toPlayerZ = playerPosition == null ? 999 : playerPosition.field_1350 - z;
                            // forward is how far ahead of the walker the player is; across is the
                            // player's signed sideways offset.
                            double forward = (toPlayerX * fx + toPlayerZ * fz) * side;
                            double across = toPlayerX * -fz + toPlayerZ * fx;
                            // The blocking window is larger while waiting (-0.6 to 2.2 m rather
                            // than -0.15 to 1.45 m), which stops walkers flickering between
                            // walking and waiting.
                            boolean blocked = playerPosition != null && Math.abs(playerPosition.field_1351 - terrainY) < 1.5
                                    && Math.abs(across) < 0.73
                                    && forward > (reaction.waiting ? -0.6 : -0.15)
                                    && forward < (reaction.waiting ? 2.2 : 1.45);
                            // Clamping the frame step to 0.1 s stops a long pause from producing a
                            // large jump.
                            double deltaTime = Math.max(0, Math.min(0.1, seconds - reaction.last));
                            reaction.last = seconds;
                            // Try stepping aside to either side before stopping to wait
                            if (blocked && !reaction.waiting && wantsToPass && reaction.sidestep == 0) {
                                // The walker tries 1.2 m further out first, then 1.05 m toward the
                                // road; a candidate within 0.79 m of the player is skipped, and
                                // one is taken only where walkSurface finds ground.
                                for (double candidate : new double[]{side * 1.2, -side * 1.05}) {
                                    if (Math.abs(candidate - across) < 0.79) continue;
                                    double checkX = x - fz * candidate, checkZ = z + fx * candidate;
                                    if (Double.isFinite(walkSurface(context.world(), supportPosition,
                                            checkX, terrainY, checkZ))) { reaction.sidestep = candidate; break; }
                                }
                            }
                            // Waiting happens only when blocked and no sidestep was found.
                            reaction.waiting = blocked && reaction.sidestep == 0;
                            if (reaction.waiting) {
                                // Standing still adds the distance not walked to delay, so the
                                // walker resumes from where it stopped; facing the player with
                                // animationScale 0 freezes the limbs at rest.
                                reaction.delay += speed * deltaTime;
                                progressed -= side * speed * deltaTime;
                                facingX = toPlayerX;
                                facingZ = toPlayerZ;
                                animationScale = 0;
                            } else if (forward < -1.1 || Math.abs(across) > 2 || forward > 4) reaction.sidestep = 0;
                            // Exponential easing at rate 7/s; for example, a 0.05 s step covers
                            // 1-e^-0.35 ≈ 30% of the remaining gap.
                            reaction.offset += (reaction.sidestep - reaction.offset) * (1 - Math.exp(-7 * deltaTime));
                            lateral += reaction.offset;
                            x = origin.x() + fx * progressed - fz * lateral;
                            z = origin.z() + fz * progressed + fx * lateral;
                            terrainY = origin.y() + (destination.y() - origin.y()) * progressed / length + 1;
                        }
                        // Walkers are hidden within 0.35 m of either segment end, which also hides
                        // the extra 5 m of the loop.
                        if (progressed < 0.35 || progressed > length - 0.35
                                || Math.hypot(x - camera.field_1352, z - camera.field_1350) > 80) continue;
                        class_638 level = context.world();
                        double surface = walkSurface(level, supportPosition, x, terrainY, z);
                        if (!Double.isFinite(surface)) continue;
                        // Light is sampled 0.1 above the surface, and the mutable position is
                        // reused from walkSurface.
                        render(context, camera, x, surface, z,
                                facingX, facingZ, skinSeed,
                                animationScale * (seconds * speed * 6 + offset),
                                class_761.method_23794(level, supportPosition.method_10102(x, surface + 0.1, z)));
                    }
                }
            }
        }
    }

    /**
     * Scans four block rows down from floor(roadY+0.8) and stops at the first block with a finite
     * top height under (x, z); for example, roadY 64.2 scans 65 down to 62. It returns that height
     * only if it is within 1.35 of roadY and a 0.58 by 1.82 body box above it returns no collision
     * shapes; otherwise it returns NaN, and either earlier block check failing also gives NaN.
     */
    private static double walkSurface(class_638 level, class_2338.class_2339 position,
            double x, double roadY, double z) {
        int top = (int) Math.floor(roadY + 0.8);
        for (int y = top; y >= top - 3; --y) {
            position.method_10102(x, y, z);
            if (!level.method_22340(position)) return Double.NaN;
            class_2680 state = level.method_8320(position);
            if (!state.method_26227().method_15769()) return Double.NaN;
            class_265 shape = state.method_26220(level, position);
            double fraction = shape.method_1102(class_2350.class_2351.field_11052,
                    x - position.method_10263(), z - position.method_10260());
            // An infinite value means there is no shape under this column, so the next lower block
            // is tried.
            if (!Double.isFinite(fraction)) continue;
            class_238 body = new class_238(x - 0.29, y + fraction + 0.0001,
                    z - 0.29, x + 0.29, y + fraction + 1.82, z + 0.29);
            return Math.abs(y + fraction - roadY) <= 1.35
                    && !level.method_20812(null, body).iterator().hasNext() ? y + fraction : Double.NaN;
        }
        return Double.NaN;
    }

    private void render(VehicleRenderContext context, class_243 camera,
            double x, double y, double z, double dx, double dz, int skinSeed,
            double animation, int light) {
        // Both models are built together, so a non-null wide means slim is ready too.
        if (wide == null) {
            class_5599 models = class_310.method_1551().method_31974();
            wide = new class_591<>(models.method_32072(class_5602.field_27577), false);
            slim = new class_591<>(models.method_32072(class_5602.field_27581), true);
        }
        class_591<? extends class_1309> model = TrafficSkins.slim(skinSeed) ? slim : wide;
        model.field_3448 = false;
        model.field_3449 = false;
        // The first two parts swing ±0.59 rad against each other, and the next two swing 0.72 of
        // that in the opposite phase.
        float swing = (float) Math.sin(animation) * 0.59f;
        model.field_3397.field_3654 = swing;
        model.field_3392.field_3654 = -swing;
        model.field_27433.field_3654 = -swing * 0.72f;
        model.field_3401.field_3654 = swing * 0.72f;
        // The last four parts copy the poses of the four swung parts.
        model.field_3484.method_17138(model.field_27433);
        model.field_3486.method_17138(model.field_3401);
        model.field_3482.method_17138(model.field_3397);
        model.field_3479.method_17138(model.field_3392);
        class_4587 matrix = context.matrixStack();
        matrix.method_22903();
        try {
            // The position is made relative to the camera, and the model origin is raised 1.5
            // above the surface.
            matrix.method_22904(x - camera.field_1352, y + 1.5 - camera.field_1351, z - camera.field_1350);
            // Yaw from atan2(-dx, -dz) turns the model toward its facing direction.
            matrix.method_22907(new Quaternionf().rotationY((float) Math.atan2(-dx, -dz)));
            // Flips X and Y, as entity models are drawn upside down relative to world space.
            matrix.method_22905(-1, -1, 1);
            WorldAccess.passenger(model, matrix, context.consumers().getBuffer(TrafficSkins.layer(skinSeed)),
                    light, class_4608.field_21444);
        } finally {
            // Popping in finally keeps the shared matrix stack balanced even if drawing throws.
            matrix.method_22909();
        }
    }
}
