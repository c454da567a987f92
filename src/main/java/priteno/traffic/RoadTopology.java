/*
 * Splits road polylines where segments cross in plan view at similar heights, so crossing roads
 * share a junction point. cutSpans makes one Span per consecutive point pair and runs a sweep over
 * X to find candidate pairs. intersect then records the crossing as a Cut on both spans. split
 * turns each span's sorted cuts into Legs, while adapt rewrites the point lists of enabled routes
 * with the junctions inserted and returns the other routes unchanged.
 */
package priteno.traffic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RoadTopology {
    /**
     * Largest height difference at a crossing for which the two spans are still joined.
     */
    private static final double HEIGHT_TOLERANCE = 1.25;

    record Leg(TrafficNetwork.Road road, TrafficNetwork.Point a, TrafficNetwork.Point b) {}

    /**
     * t is the position along the span, from 0 at a to 1 at b.
     */
    private record Cut(double t, TrafficNetwork.Point point) {}

    private static final class Span {
        final TrafficNetwork.Road road;
        final TrafficNetwork.Point a;
        final TrafficNetwork.Point b;
        /**
         * Endpoints start as cuts at 0 and 1, so a junction landing on an endpoint replaces it.
         */
        final List<Cut> cuts = new ArrayList<>();

        Span(TrafficNetwork.Road road, TrafficNetwork.Point a, TrafficNetwork.Point b) {
            this.road = road;
            this.a = a;
            this.b = b;
            cuts.add(new Cut(0, a));
            cuts.add(new Cut(1, b));
        }

        double minX() { return Math.min(a.x(), b.x()); }
        double maxX() { return Math.max(a.x(), b.x()); }
        double minZ() { return Math.min(a.z(), b.z()); }
        double maxZ() { return Math.max(a.z(), b.z()); }

        // Replaces an existing cut at the same parameter instead of adding a duplicate
        void cut(double t, TrafficNetwork.Point p) {
            for (int i = 0; i < cuts.size(); i++) {
                if (Math.abs(cuts.get(i).t - t) < 1e-6) {
                    cuts.set(i, new Cut(t, p));
                    return;
                }
            }
            cuts.add(new Cut(t, p));
        }
    }

    /**
     * Pieces shorter than 1e-4 are dropped, so a cut landing on an existing point adds no
     * zero-length leg.
     */
    static List<Leg> split(List<TrafficNetwork.Road> roads) {
        List<Span> spans = cutSpans(roads);
        List<Leg> out = new ArrayList<>();
        for (Span span : spans) {
            span.cuts.sort(Comparator.comparingDouble(Cut::t));
            for (int i = 1; i < span.cuts.size(); i++) {
                TrafficNetwork.Point p = span.cuts.get(i - 1).point;
                TrafficNetwork.Point q = span.cuts.get(i).point;
                if (p.distance(q) > 1e-4) out.add(new Leg(span.road, p, q));
            }
        }
        return out;
    }

    /**
     * Only enabled routes are cut, and they are wrapped as roads with no vehicle that count as
     * one-way unless the direction is BOTH.
     */
    static List<RoadDocument.Route> adapt(List<RoadDocument.Route> source) {
        List<TrafficNetwork.Road> enabled = source.stream().filter(RoadDocument.Route::enabled)
                .map(r -> new TrafficNetwork.Road(r.id(), r.points(), r.width(), r.minSpeed(),
                        r.maxSpeed(), r.density(), r.direction() != RoadDocument.Direction.BOTH,
                        r.lanes(), null, r.pedestrians()))
                .toList();
        Map<String, List<TrafficNetwork.Point>> split = new HashMap<>();
        for (Span span : cutSpans(enabled)) {
            List<TrafficNetwork.Point> points = split.computeIfAbsent(span.road.id(), id -> new ArrayList<>());
            span.cuts.sort(Comparator.comparingDouble(Cut::t));
            // Consecutive spans share an endpoint, so a point within 0.01 m of the last one added
            // is skipped and the shared point appears once.
            for (Cut cut : span.cuts) if (points.isEmpty() || points.get(points.size() - 1).distance(cut.point) >= 0.01) points.add(cut.point);
        }
        return source.stream().map(r -> {
            List<TrafficNetwork.Point> points = split.get(r.id());
            // A route keeps its original object when its points are unchanged or fewer than two
            // remain.
            return points != null && points.size() >= 2 && !points.equals(r.points())
                    ? r.withPoints(points) : r;
        }).toList();
    }

    // Sweep along X to find crossing spans and cut both at each intersection
    private static List<Span> cutSpans(List<TrafficNetwork.Road> roads) {
        List<Span> spans = new ArrayList<>();
        for (TrafficNetwork.Road road : roads) {
            List<TrafficNetwork.Point> points = road.points();
            for (int i = 1; i < points.size(); i++) spans.add(new Span(road, points.get(i - 1), points.get(i)));
        }
        List<Span> sorted = new ArrayList<>(spans);
        sorted.sort(Comparator.comparingDouble(Span::minX));
        List<Span> active = new ArrayList<>();
        for (Span span : sorted) {
            // Spans are visited by increasing minX, so an active span ending before this one
            // starts can never overlap later ones either.
            active.removeIf(other -> other.maxX() < span.minX() - 1e-6);
            for (Span other : active) {
                // Pairs with disjoint Z ranges cannot cross.
                if (other.maxZ() < span.minZ() - 1e-6 || other.minZ() > span.maxZ() + 1e-6) continue;
                intersect(other, span);
            }
            active.add(span);
        }
        return spans;
    }

    private static void intersect(Span first, Span second) {
        double firstX = first.b.x() - first.a.x(), firstZ = first.b.z() - first.a.z();
        double secondX = second.b.x() - second.a.x(), secondZ = second.b.z() - second.a.z();
        double startX = second.a.x() - first.a.x(), startZ = second.a.z() - first.a.z();
        // 2D cross products solve a.first + t*first = a.second + u*second; a zero denominator
        // means the spans are parallel, so no cut is made.
        double denominator = firstX * secondZ - firstZ * secondX;
        if (Math.abs(denominator) < 1e-9) return;
        // For example, first (0,0)->(10,0) and second (5,-5)->(5,5) give denominator 100 and both
        // parameters 0.5, meeting at (5,0).
        double firstParameter = (startX * secondZ - startZ * secondX) / denominator;
        double secondParameter = (startX * firstZ - startZ * firstX) / denominator;
        // The small tolerance keeps crossings exactly at span ends.
        if (firstParameter < -1e-7 || firstParameter > 1.0000001 || secondParameter < -1e-7 || secondParameter > 1.0000001) return;
        double firstHeight = first.a.y() + Math.max(0, Math.min(1, firstParameter))
                * (first.b.y() - first.a.y());
        double secondHeight = second.a.y() + Math.max(0, Math.min(1, secondParameter))
                * (second.b.y() - second.a.y());
        // Spans at clearly different heights pass over each other without joining
        if (Math.abs(firstHeight - secondHeight) > HEIGHT_TOLERANCE) return;
        // Adjacent segments of the same road meet at their shared point, which needs no cut.
        if (first.road == second.road && (first.a.equals(second.a) || first.a.equals(second.b)
                || first.b.equals(second.a) || first.b.equals(second.b))) return;
        // Heights that differ within the tolerance are averaged, so both roads get the same
        // junction point.
        double height = Math.abs(firstHeight - secondHeight) < 1e-6 ? firstHeight
                : (firstHeight + secondHeight) * 0.5;
        TrafficNetwork.Point junction = new TrafficNetwork.Point(
                first.a.x() + firstParameter * firstX, height,
                first.a.z() + firstParameter * firstZ);
        first.cut(Math.max(0, Math.min(1, firstParameter)), junction);
        second.cut(Math.max(0, Math.min(1, secondParameter)), junction);
    }
}
