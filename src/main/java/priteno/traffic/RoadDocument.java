/*
 * Holds an editable road network in memory, with undo and redo, change tracking against the last
 * saved state, and JSON load and save. Each edit builds a complete new route list and passes it to
 * commit, which stacks the previous list for undo. Geometry edits use a half-block node grid,
 * cached per route list, to find points that several roads share. Shared points move together or
 * stay fixed so roads stay joined. Loading and saving both run the list through
 * RoadTopology.adapt. Saving writes a temporary file, checks it by reading it back, and only then
 * replaces the target file.
 */
package priteno.traffic;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

final class RoadDocument {
    enum Grade {
        /**
         * Each grade gives its id for files, a default speed, a default vehicle density, a lane
         * count and an ARGB colour.
         */
        LOCAL("local", 30, 9, 1, 0xFFB9E2C4), COLLECTOR("collector", 45, 17, 2, 0xFF62CCE9), ARTERIAL("arterial", 60, 30, 3, 0xFFFFC96A), EXPRESSWAY("expressway", 90, 12, 3, 0xFFEF9BCE);
        final String id; final int speed, density, lanes, color;
        Grade(String id, int speed, int density, int lanes, int color) { this.id = id; this.speed = speed; this.density = density; this.lanes = lanes; this.color = color; }
        /**
         * A row without a "grade" key counts as local; an unknown id throws, and read turns that
         * into an IOException.
         */
        static Grade read(JsonObject row) {
            String id = row.has("grade") ? row.get("grade").getAsString() : "local";
            for (var grade : values()) if (grade.id.equals(id)) return grade;
            throw new IllegalArgumentException("Invalid road grade");
        }
    }
    enum Direction { BOTH, FORWARD, REVERSE }
    record Route(String id, List<TrafficNetwork.Point> points, double width, Grade grade, Direction direction,
            int minSpeed, int maxSpeed, int lanes, int density, boolean enabled, int pedestrians) {
        Route(String id, List<TrafficNetwork.Point> points, double width, Grade grade, Direction direction, int minSpeed,
                int maxSpeed, int lanes, int density, boolean enabled) {
            this(id, points, width, grade, direction, minSpeed, maxSpeed, lanes, density, enabled, TrafficNetwork.DEFAULT_PEDESTRIANS);
        }
        /**
         * Points are copied, so a caller's list can change later without affecting the route.
         */
        Route { points = List.copyOf(points);
            // The negated comparisons on width also reject NaN. Speeds must lie in 8..144 with min
            // not above max, lanes in 1..8, density in 0..60 and pedestrians in 0..100.
            if (id.isBlank() || points.size() < 2 || !(width >= 3) || !(width <= 60) || minSpeed < 8 || maxSpeed > 144
                    || minSpeed > maxSpeed || lanes < 1 || lanes > 8 || density < 0 || density > 60
                    || pedestrians < 0 || pedestrians > 100) throw new IllegalArgumentException("Invalid road properties");
            for (int i = 0; i < points.size(); i++) { var p = points.get(i);
                // Each point must be within 30,000,000 horizontally and have y in -64..320.
                // Consecutive points must be at least 0.01 apart, which also keeps every route's
                // total length above zero.
                if (!(Math.abs(p.x()) <= 30_000_000) || !(Math.abs(p.z()) <= 30_000_000) || !(p.y() >= -64) || !(p.y() <= 320)
                        || i > 0 && points.get(i - 1).distance(p) < .01) throw new IllegalArgumentException("Invalid road coordinates"); }
        }
        Route withPoints(List<TrafficNetwork.Point> next) { return new Route(id, next, width, grade, direction, minSpeed, maxSpeed, lanes, density, enabled, pedestrians); }
        /**
         * Builds a new enabled two-way local road with a random "game:" id, 30 km/h, one lane and
         * density 9. Other routes always pass pedestrians explicitly or take
         * TrafficNetwork.DEFAULT_PEDESTRIANS through the shorter constructor.
         */
        static Route recognized(List<TrafficNetwork.Point> points, double width) {
            return new Route("game:" + UUID.randomUUID(), points, width, Grade.LOCAL, Direction.BOTH, 30, 30, 1, 9, true);
        }
    }
    /**
     * Both stacks hold whole route lists. Undo keeps at most 100 entries, and each new commit
     * empties redo.
     */
    private final Deque<List<Route>> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * saved keeps the list as read, while roads holds the adapted form. A freshly loaded document
     * therefore reports dirty whenever adapt changed something.
     */
    private List<Route> roads, saved; private RoadDocument(List<Route> roads) { saved = List.copyOf(roads); this.roads = RoadTopology.adapt(saved); }
    List<Route> routes() { return roads; } boolean dirty() { return !roads.equals(saved); }
    boolean canUndo() { return !undo.isEmpty(); } boolean canRedo() { return !redo.isEmpty(); }
    /**
     * Commits equal to the current list are ignored, so they add no undo step. Once undo grows
     * past 100, the oldest entry is dropped from the far end.
     */
    void commit(List<Route> next) { next = List.copyOf(next); if (next.equals(roads)) return; undo.push(roads); if (undo.size() > 100) undo.removeLast(); redo.clear(); roads = next; }
    void undo() { if (canUndo()) { redo.push(roads); roads = undo.pop(); } }
    void redo() { if (canRedo()) { undo.push(roads); roads = redo.pop(); } }
    /**
     * Routes whose id is not in ids pass through unchanged. The result is committed as a single
     * undo step.
     */
    void update(Set<String> ids, UnaryOperator<Route> edit) { commit(roads.stream().map(r -> ids.contains(r.id) ? edit.apply(r) : r).toList()); }
    void delete(Set<String> ids) { commit(roads.stream().filter(r -> !ids.contains(r.id)).toList()); }
    void append(List<Route> candidates) {
        var next = new ArrayList<>(roads);
        // Compares each candidate against the growing list, so duplicates within the candidates
        // are skipped too. A path counts as a duplicate when its points match in either order.
        for (var route : candidates) if (next.stream().noneMatch(current -> samePath(current, route))) next.add(route);
        commit(RoadTopology.adapt(next));
    }
    private static boolean samePath(Route left, Route right) {
        return left.points.equals(right.points) || reversed(left.points).equals(right.points);
    }
    private static <T> List<T> reversed(List<T> values) { var result = new ArrayList<>(values); Collections.reverse(result); return result; }
    /**
     * Doubles and rounds each coordinate, giving a half-block grid. For example, x 10.2 and 10.1
     * both map to 20, while 10.3 maps to 21.
     */
    private record Node(long x, long y, long z) { static Node at(TrafficNetwork.Point point) { return new Node(Math.round(point.x() * 2), Math.round(point.y() * 2), Math.round(point.z() * 2)); } }
    /**
     * Throws NoSuchElementException when no route has the id.
     */
    Route road(String id) { return roads.stream().filter(road -> road.id.equals(id)).findFirst().orElseThrow(); }
    private record Nodes(Set<Node> shared, Set<Node> junctions, List<TrafficNetwork.Point> junctionPoints) {}
    /**
     * The cache is keyed on the identity of the roads list. Commit, undo, redo and save all assign
     * a new list, which forces a rebuild.
     */
    private List<Route> nodeSource; private Nodes indexedNodes;
    private Nodes nodeIndex() {
        if (nodeSource == roads) return indexedNodes;
        var sharedNodes = new HashSet<Node>(); var owner = new HashMap<Node, String>();
        var neighbours = new HashMap<Node, Set<Node>>(); var junctions = new LinkedHashMap<Node, TrafficNetwork.Point>();
        // Disabled routes are left out, so their points count neither as shared nor as junctions.
        for (var route : roads) { if (!route.enabled) continue; Node previous = null;
            for (var point : route.points) { var node = Node.at(point); var old = owner.putIfAbsent(node, route.id);
                // A node becomes shared once a second route id reaches it. The first point seen at
                // each node is kept as its representative, in encounter order.
                if (old != null && !old.equals(route.id)) sharedNodes.add(node); junctions.putIfAbsent(node, point);
                // Repeated nodes along one route do not link to themselves, so they add no
                // neighbour.
                if (previous != null && !previous.equals(node)) {
                    neighbours.computeIfAbsent(previous, ignored -> new HashSet<>()).add(node);
                    neighbours.computeIfAbsent(node, ignored -> new HashSet<>()).add(previous);
                } previous = node; } }
        // A junction needs at least three distinct neighbouring nodes. A plain join of two road
        // ends, with two neighbours, is not a junction.
        junctions.keySet().removeIf(node -> neighbours.getOrDefault(node, Set.of()).size() < 3);
        nodeSource = roads;
        return indexedNodes = new Nodes(sharedNodes, Set.copyOf(junctions.keySet()), List.copyOf(junctions.values()));
    }
    List<TrafficNetwork.Point> junctions() { return nodeIndex().junctionPoints; }
    boolean junction(TrafficNetwork.Point point) { return nodeIndex().junctions.contains(Node.at(point)); }
    private Set<Node> shared(Route route) {
        var sharedNodes = nodeIndex().shared; var first = Node.at(route.points.get(0)); var last = Node.at(route.points.get(route.points.size() - 1));
        // A closed loop, whose first and last points fall on the same node, also pins that node,
        // even when no other road touches it.
        if (first.equals(last) && !sharedNodes.contains(first)) { var result = new HashSet<>(sharedNodes); result.add(first); return result; }
        return sharedNodes;
    }
    boolean shared(Route route, int index) { return shared(route).contains(Node.at(route.points.get(index))); }
    Set<Integer> sharedIndices(Route route) {
        var sharedNodes = shared(route); var result = new HashSet<Integer>();
        for (int i = 0; i < route.points.size(); i++) if (sharedNodes.contains(Node.at(route.points.get(i)))) result.add(i);
        return result;
    }
    void move(String id, int index, double x, double z) { commit(movedRoutes(id, index, x, z)); }
    /**
     * Keeps the point's current height and returns the new list without committing it. move
     * commits the same result.
     */
    List<Route> movedRoutes(String id, int index, double x, double z) {
        var point = road(id).points.get(index); return movedRoutes(id, index, new TrafficNetwork.Point(x, point.y(), z));
    }
    void move(String id, int index, TrafficNetwork.Point next) { commit(movedRoutes(id, index, next)); }
    private List<Route> movedRoutes(String id, int index, TrafficNetwork.Point next) {
        // A move to the identical point returns the current list itself, so the commit that
        // follows does nothing.
        var editedRoad = road(id); var old = editedRoad.points.get(index); if (old.equals(next)) return roads;
        var key = Node.at(old); var group = shared(editedRoad, index); var target = Node.at(next);
        // A shared point may not land on a node that any other point already occupies, including
        // points on disabled routes. Otherwise two groups would fuse.
        if (group && !target.equals(key) && roads.stream().flatMap(route -> route.points.stream())
                .anyMatch(point -> Node.at(point).equals(target))) throw new IllegalArgumentException("traffic.error.geometry");
        var result = new ArrayList<Route>();
        for (var candidate : roads) { var points = new ArrayList<>(candidate.points);
            // A shared point moves every route's point on the same node. A lone point moves only
            // the chosen index of the edited route, found by object identity.
            for (int i = 0; i < points.size(); i++) if (group && Node.at(points.get(i)).equals(key) || candidate == editedRoad && i == index) points.set(i, next);
            // Routes left unchanged keep their instance, which keeps list equality and dirty
            // checks accurate.
            result.add(points.equals(candidate.points) ? candidate : candidate.withPoints(points)); }
        return result;
    }
    void offset(String id, double deltaX, double deltaZ) {
        var editedRoad = road(id); var sharedNodes = shared(editedRoad);
        // Shared points stay where they are, so the road stays attached to its neighbours while
        // the rest shifts.
        update(Set.of(id), road -> road.withPoints(road.points.stream().map(point -> sharedNodes.contains(Node.at(point))
                ? point : new TrafficNetwork.Point(point.x() + deltaX, point.y(), point.z() + deltaZ)).toList()));
    }
    void straighten(String id, int first, int last) {
        // With no interior points between first and last there is nothing to straighten.
        if (last <= first + 1) return;
        var editedRoad = road(id); var sharedNodes = shared(editedRoad);
        var points = new ArrayList<>(editedRoad.points); var start = points.get(first); var end = points.get(last);
        var distance = new double[last - first + 1];
        for (int i = first + 1; i <= last; i++) {
            // Interior shared points cannot move; the two end points are allowed to be shared.
            if (i < last && sharedNodes.contains(Node.at(points.get(i)))) throw new IllegalArgumentException("traffic.error.shared");
            distance[i - first] = distance[i - first - 1] + points.get(i - 1).distance(points.get(i));
        }
        // Each interior point moves to the same fraction of the straight chord that it held along
        // the old path, and keeps its height. For example, cumulative lengths 0, 4 and 10 put the
        // middle point at t = 0.4.
        for (int i = first + 1; i < last; i++) { double t = distance[i - first] / distance[last - first];
            points.set(i, new TrafficNetwork.Point(start.x() + (end.x() - start.x()) * t, points.get(i).y(),
                    start.z() + (end.z() - start.z()) * t)); }
        update(Set.of(id), road -> road.withPoints(points));
    }
    /**
     * Interpolates x, y and z at t along the segment. A t close to 0 or 1 makes the Route
     * constructor reject the near-duplicate point.
     */
    void insert(String id, int segment, double t) { var editedRoad = road(id); var points = new ArrayList<>(editedRoad.points);
        var left = points.get(segment); var right = points.get(segment + 1);
        points.add(segment + 1, new TrafficNetwork.Point(left.x() + (right.x() - left.x()) * t, left.y() + (right.y() - left.y()) * t, left.z() + (right.z() - left.z()) * t));
        update(Set.of(id), road -> road.withPoints(points)); }
    void removeNode(String id, int index) { var editedRoad = road(id);
        // Only interior points that no other road uses can be removed.
        if (index <= 0 || index >= editedRoad.points.size() - 1 || shared(editedRoad, index)) throw new IllegalArgumentException("traffic.error.shared");
        var points = new ArrayList<>(editedRoad.points); var before = points.get(index - 1); var middle = points.get(index); var after = points.get(index + 1);
        // The height check uses the arc-length ratio. For example, before y 64, after y 68 and
        // distances 3 and 1 give ratio 0.75, so an expected height of 67. A middle point at 66 is
        // off by 1 and is refused.
        double ratio = before.distance(middle) / (before.distance(middle) + middle.distance(after));
        if (Math.abs(before.y() + (after.y() - before.y()) * ratio - middle.y()) > .25) throw new IllegalArgumentException("traffic.error.grade_node");
        points.remove(index); update(Set.of(id), road -> road.withPoints(points)); }
    record Merge(Route route, String removed, double gap) {}
    /**
     * Tries all four end pairings and keeps the valid one with the smallest gap. The result keeps
     * the first road's id and properties and names the second road for removal.
     */
    Merge prepareMerge(Set<String> ids) {
        var selected = roads.stream().filter(road -> ids.contains(road.id)).toList();
        if (selected.size() != 2) throw new IllegalArgumentException("traffic.error.merge");
        var first = selected.get(0); var second = selected.get(1); Merge best = null;
        // Collects the nodes of every unselected road, whether enabled or not, so a merge cannot
        // join at a point another road uses.
        var others = new HashSet<Node>(); for (var route : roads) if (!ids.contains(route.id)) for (var point : route.points) others.add(Node.at(point));
        for (boolean reverseFirst : new boolean[] { false, true }) for (boolean reverseSecond : new boolean[] { false, true }) {
            var leftPoints = reverseFirst ? reversed(first.points) : first.points;
            var rightPoints = reverseSecond ? reversed(second.points) : second.points;
            // Each pairing joins the end of the left list to the start of the right list.
            var junction = leftPoints.get(leftPoints.size() - 1); var target = rightPoints.get(0); double gap = junction.distance(target);
            boolean connected = Node.at(junction).equals(Node.at(target));
            // The ends must be at most 24 apart. Unless they touch, the height difference may not
            // exceed 4 or 40% of the gap, whichever is smaller.
            if (gap > 24 || others.contains(Node.at(junction)) || others.contains(Node.at(target))
                    || !connected && Math.abs(junction.y() - target.y()) > Math.min(4, gap * .4)) continue;
            // True when this one-way road, in its current orientation, runs in the order of the
            // merged points. Two one-way roads must agree on this.
            var firstFlow = first.direction != Direction.BOTH && first.direction == Direction.FORWARD != reverseFirst;
            var secondFlow = second.direction != Direction.BOTH && second.direction == Direction.FORWARD != reverseSecond;
            if (first.direction != Direction.BOTH && second.direction != Direction.BOTH && firstFlow != secondFlow) continue;
            // When the ends share a node, the duplicate start of the right list is dropped.
            var merged = new ArrayList<>(leftPoints); merged.addAll(rightPoints.subList(connected ? 1 : 0, rightPoints.size()));
            if (intersectsAcrossSeam(leftPoints, rightPoints, connected)) continue;
            // Flipping back keeps the first road in its original point order.
            if (reverseFirst) Collections.reverse(merged);
            var firstAfter = first.direction == Direction.FORWARD != reverseFirst; var secondAfter = second.direction == Direction.FORWARD != reverseSecond;
            // Two two-way roads stay two-way. Otherwise the one-way flow along the merged order,
            // undone by the first road's flip, decides between FORWARD and REVERSE.
            var direction = first.direction == Direction.BOTH && second.direction == Direction.BOTH ? Direction.BOTH
                    : ((first.direction == Direction.BOTH ? secondAfter : firstAfter) != reverseFirst) ? Direction.FORWARD : Direction.REVERSE;
            // Pairings whose merged route fails validation, for example an over-short step at the
            // seam, are skipped silently.
            if (best == null || gap < best.gap) try { best = new Merge(new Route(first.id, merged, first.width, first.grade, direction, first.minSpeed, first.maxSpeed, first.lanes, first.density, first.enabled, first.pedestrians), second.id, gap); } catch (IllegalArgumentException ignored) {}
        }
        if (best == null) throw new IllegalArgumentException("traffic.error.merge");
        return best;
    }
    private static boolean intersectsAcrossSeam(List<TrafficNetwork.Point> first, List<TrafficNetwork.Point> second, boolean closeSeam) {
        var seam = first.get(first.size() - 1); var joined = second.get(0);
        for (int i = 1; i < first.size(); i++) for (int j = 1; j < second.size(); j++) {
            // With a closed seam, the last segment of the first list and the first segment of the
            // second list meet at the seam by design, so that pair is skipped.
            if (closeSeam && i == first.size() - 1 && j == 1) continue;
            var a = first.get(i - 1); var b = first.get(i); var c = closeSeam && j == 1 ? seam : second.get(j - 1); var d = second.get(j);
            if (cross(a, b, c, d)) return true;
        }
        // An open seam adds a bridging segment. It is tested against every segment except those
        // that end at the seam or at the joined point.
        if (!closeSeam) { for (int i = 1; i < first.size() - 1; i++) if (cross(first.get(i - 1), first.get(i), seam, joined)) return true; for (int i = 2; i < second.size(); i++) if (cross(second.get(i - 1), second.get(i), seam, joined)) return true; }
        return false;
    }
    private static boolean cross(TrafficNetwork.Point a, TrafficNetwork.Point b, TrafficNetwork.Point c, TrafficNetwork.Point d) {
        // Rejects early when the x-z bounding boxes do not overlap.
        if (Math.max(a.x(), b.x()) < Math.min(c.x(), d.x()) || Math.max(c.x(), d.x()) < Math.min(a.x(), b.x())
                || Math.max(a.z(), b.z()) < Math.min(c.z(), d.z()) || Math.max(c.z(), d.z()) < Math.min(a.z(), b.z())) return false;
        double ax = b.x() - a.x(), az = b.z() - a.z(), bx = d.x() - c.x(), bz = d.z() - c.z();
        double ox = c.x() - a.x(), oz = c.z() - a.z(), denominator = ax * bz - az * bx;
        // Parallel segments count only when they are also collinear. They are then tested at the
        // midpoint of their overlap along a-b.
        if (Math.abs(denominator) < 1e-8) {
            if (Math.abs(ox * az - oz * ax) > 1e-8) return false;
            double lengthSquared = ax * ax + az * az;
            double low = Math.max(0, Math.min((ox * ax + oz * az) / lengthSquared,
                    ((d.x() - a.x()) * ax + (d.z() - a.z()) * az) / lengthSquared));
            double high = Math.min(1, Math.max((ox * ax + oz * az) / lengthSquared,
                    ((d.x() - a.x()) * ax + (d.z() - a.z()) * az) / lengthSquared));
            if (low > high) return false;
            double t = (low + high) / 2;
            var overlap = SurfaceSurvey.projection(a.x() + ax * t, a.z() + az * t, c, d);
            // Segments cross only if the two roads are within 1 block of height there, so a road
            // passing over another at grade separation does not count.
            return Math.abs(a.y() + (b.y() - a.y()) * t - c.y() - (d.y() - c.y()) * overlap) < 1;
        }
        // t and u are the crossing parameters along a-b and c-d, and both must fall within 0..1.
        var t = (ox * bz - oz * bx) / denominator; var u = (ox * az - oz * ax) / denominator;
        return t >= 0 && t <= 1 && u >= 0 && u <= 1 && Math.abs(a.y() + (b.y() - a.y()) * t - c.y() - (d.y() - c.y()) * u) < 1;
    }
    /**
     * Replaces the first road with the merged route and drops the second road in the same commit.
     */
    void merge(Merge merge) { commit(roads.stream().filter(road -> !road.id.equals(merge.removed)).map(road -> road.id.equals(merge.route.id) ? merge.route : road).toList()); }
    static RoadDocument read(Path file, String world) throws IOException {
        // A missing file gives an empty document rather than an error.
        if (!Files.exists(file)) return new RoadDocument(List.of());
        if (Files.size(file) > 16_000_000) throw new IOException("Network file exceeds the size limit");
        try (var reader = Files.newBufferedReader(file)) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            // The file must carry this format, version 1, the requested world and the overworld
            // dimension.
            if (!"priteno-traffic".equals(root.get("format").getAsString()) || root.get("version").getAsInt() != 1
                    || !world.equals(root.get("world").getAsString()) || !"minecraft:overworld".equals(root.get("dimension").getAsString()))
                throw new IOException("Network belongs to another world");
            var result = new ArrayList<Route>(); var ids = new HashSet<String>();
            for (var element : root.getAsJsonArray("routes")) { var row = element.getAsJsonObject(); var id = row.get("id").getAsString();
                if (!ids.add(id)) throw new IllegalArgumentException("Duplicate road ID");
                var grade = Grade.read(row); var points = new ArrayList<TrafficNetwork.Point>();
                for (var item : row.getAsJsonArray("points")) { var p = item.getAsJsonArray();
                    points.add(new TrafficNetwork.Point(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble())); }
                // editor_direction wins when present. Otherwise a true one_way flag means FORWARD.
                var direction = row.has("editor_direction") ? Direction.valueOf(row.get("editor_direction").getAsString())
                        : row.has("one_way") && row.get("one_way").getAsBoolean() ? Direction.FORWARD : Direction.BOTH;
                // Files store REVERSE routes in travel order, as save writes them, so the points
                // are flipped back here.
                if (direction == Direction.REVERSE) Collections.reverse(points);
                // Minimum and maximum speed fall back to speed_kmh, and that falls back to the
                // grade's default speed.
                int defaultSpeed = number(row, "speed_kmh", grade.speed);
                result.add(new Route(id, points, row.get("width").getAsDouble(), grade, direction,
                        number(row, "min_speed_kmh", defaultSpeed), number(row, "max_speed_kmh", defaultSpeed),
                        number(row, "lanes_per_direction", 1), number(row, "vehicles_per_km", grade.density),
                        !row.has("editor_enabled") || row.get("editor_enabled").getAsBoolean(), number(row, "pedestrians_per_km", TrafficNetwork.DEFAULT_PEDESTRIANS))); }
            return new RoadDocument(result);
        } catch (RuntimeException exception) { throw new IOException("Invalid road network", exception); }
    }
    private static int number(JsonObject row, String name, int fallback) {
        // Rounds to the nearest integer, so 44.6 becomes 45.
        return row.has(name) ? (int) Math.round(row.get(name).getAsDouble()) : fallback;
    }
    void save(Path file, String world) throws IOException {
        // Saves the adapted form. After a successful write that form also becomes the current and
        // saved list, without an undo step.
        var normalized = RoadTopology.adapt(roads);
        var root = new JsonObject(); root.addProperty("format", "priteno-traffic"); root.addProperty("version", 1);
        root.addProperty("dimension", "minecraft:overworld"); root.addProperty("world", world);
        var routeArray = new JsonArray();
        for (var route : normalized) { JsonObject row = new JsonObject();
            row.addProperty("id", route.id); row.addProperty("width", route.width); row.addProperty("grade", route.grade.id);
            row.addProperty("one_way", route.direction != Direction.BOTH); row.addProperty("editor_direction", route.direction.name());
            // speed_kmh is the mean of min and max, for example 40 and 50 give 45.0.
            row.addProperty("editor_enabled", route.enabled); row.addProperty("speed_kmh", (route.minSpeed + route.maxSpeed) / 2.0);
            row.addProperty("min_speed_kmh", route.minSpeed); row.addProperty("max_speed_kmh", route.maxSpeed);
            row.addProperty("lanes_per_direction", route.lanes); row.addProperty("vehicles_per_km", route.density);
            row.addProperty("pedestrians_per_km", route.pedestrians);
            var points = new JsonArray();
            // REVERSE routes are written in reverse, so the stored order is the travel order and
            // one_way readers follow it directly.
            for (var point : route.direction == Direction.REVERSE ? reversed(route.points) : route.points) { var entry = new JsonArray();
                entry.add(point.x()); entry.add(point.y()); entry.add(point.z()); points.add(entry); }
            row.add("points", points); routeArray.add(row); }
        root.add("routes", routeArray); Files.createDirectories(file.getParent());
        // The temporary file sits in the target directory so the atomic move stays on one file
        // system.
        var temp = Files.createTempFile(file.getParent(), ".network-", ".tmp");
        try { Files.writeString(temp, new GsonBuilder().create().toJson(root));
            // Reading the written file back through TrafficNetwork.read must succeed before the
            // real file is replaced. If it fails, the old file and the in-memory lists stay as
            // they were.
            TrafficNetwork.read(temp, world); Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // The finally step removes the temporary file after a failure; after a successful move
            // it finds nothing to delete.
            roads = normalized; saved = normalized; } finally { Files.deleteIfExists(temp); }
    }
}
